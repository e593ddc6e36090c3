// Stand-in for the platform's list grid: its columns (ListField) and column groups (ListColumnGroup) in order.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ListGridView extends Control {
    private final List<Object> items = new ArrayList<>();

    public ListGridView(String key) {
        super(key);
    }

    public List<Object> getItems() {
        return items;
    }
}
