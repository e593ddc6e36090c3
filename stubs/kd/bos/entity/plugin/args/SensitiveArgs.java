// Stand-in for the platform's desensitising event args: list plugins may turn desensitising off.
package kd.bos.entity.plugin.args;

public class SensitiveArgs {
    private final Object source;
    private boolean cancel;

    public SensitiveArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
