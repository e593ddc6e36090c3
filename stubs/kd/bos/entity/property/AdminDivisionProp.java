// Stand-in for the platform's administrative division property: the value is a division id.
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
    public AdminDivisionProp(String name, String displayName) {
        super(name, displayName);
    }
}
