// Stand-in for the HR library's password rules.
package kd.hr.hies.business;

public final class CheckPwdHelper {
    private CheckPwdHelper() {
    }

    /** At least six characters, with upper and lower case letters, digits and a special character. */
    public static boolean checkPwdLegal(String pwd) {
        return pwd != null && pwd.length() >= 6 && pwd.matches(".*[A-Z].*") && pwd.matches(".*[a-z].*")
                && pwd.matches(".*\\d.*") && pwd.matches(".*[^A-Za-z0-9].*");
    }

    public static boolean isContainChinese(String pwd) {
        return pwd != null && pwd.matches(".*[\\u4e00-\\u9fa5].*");
    }

    /** Exactly six printable ASCII characters. */
    public static boolean check6BitPwdRule(String pwd) {
        return pwd != null && pwd.matches("[\\x21-\\x7e]{6}");
    }
}
