// Stand-in for the platform's time property: the value is the seconds since midnight.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    public TimeProp(String name, String displayName) {
        super(name, displayName);
    }
}
