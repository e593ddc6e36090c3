// Stand-in for the platform's list column group: a caption over several columns, with the user's settings for it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListField;
import kd.bos.form.control.Control;

public class ListColumnGroup extends Control {
    private final String caption;
    private final List<ListField> items = new ArrayList<>();
    private final Map<String, Object> userConfigColumnSettings;

    public ListColumnGroup(String key, String caption, Map<String, Object> userConfigColumnSettings) {
        super(key);
        this.caption = caption;
        this.userConfigColumnSettings = userConfigColumnSettings;
    }

    public String getCaption() {
        return caption;
    }

    public List<ListField> getItems() {
        return items;
    }

    public Map<String, Object> getUserConfigColumnSettings() {
        return userConfigColumnSettings;
    }
}
