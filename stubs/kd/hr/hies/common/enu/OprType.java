// Stand-in for the HR library's operation type of a task (the export kind only).
package kd.hr.hies.common.enu;

public enum OprType {
    EXPORT("export");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
