// Stand-in for the platform's multi-basedata value: link rows whose property 1 is the referenced object.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
}
