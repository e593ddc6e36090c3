// Stand-in for the platform's Price property: a decimal whose scale comes from its currency field.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    public PriceProp(String name, String displayName) {
        super(name, displayName);
    }
}
