// Stand-in for the platform's combo property: stored values with their display names.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String displayName) {
        super(name, displayName);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
