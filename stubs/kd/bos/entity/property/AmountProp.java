// Stand-in for the platform's Amount property: a decimal whose scale comes from its currency field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public AmountProp(String name, String displayName) {
        super(name, displayName);
    }
}
