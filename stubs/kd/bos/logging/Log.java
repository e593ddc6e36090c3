// Stand-in for the platform's logger: warnings and errors go to standard error, info only with -Dstandin.log=true.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        if (Boolean.getBoolean("standin.log")) {
            System.err.println("INFO " + name + " " + msg);
        }
    }

    public void info(String msg, Object... args) {
        info(format(msg, args));
    }

    /**
     * Warnings print only when standin.log is true, like info, unlike the platform's logger, which
     * has no such switch.
     */
    public void warn(String msg, Object... args) {
        if (Boolean.getBoolean("standin.log")) {
            System.err.println("WARN " + name + " " + format(msg, args));
        }
    }

    public void error(String msg) {
        System.err.println("ERROR " + name + " " + msg);
    }

    public void error(Throwable e) {
        error(String.valueOf(e));
    }

    public void error(String msg, Throwable e) {
        error(msg + ": " + e);
    }

    private static String format(String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }
}
