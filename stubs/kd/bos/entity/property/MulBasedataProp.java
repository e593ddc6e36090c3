// Stand-in for the platform's multi-basedata property: the value holds link rows whose property 1 is the referenced object.
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName, baseEntityId);
    }
}
