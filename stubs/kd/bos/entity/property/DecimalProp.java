// Stand-in for the platform's decimal property: a scale and, for amounts and prices, the currency field that controls it.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private int scale = 2;
    private String controlPropName;

    public DecimalProp(String name, String displayName) {
        super(name, displayName);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
