// Stand-in for the platform's entry property: a collection of rows of its own item type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectType;

public class EntryProp extends FieldProp {
    private final DynamicObjectType itemType;

    public EntryProp(String name, String displayName, DynamicObjectType itemType) {
        super(name, displayName);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
