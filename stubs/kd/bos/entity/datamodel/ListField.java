// Stand-in for the platform's list field: one list column, its caption and the entity property it shows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.IListColumn;

public class ListField implements IListColumn {
    private final String key;
    private String caption;
    private int visible = 1;
    private IDataEntityProperty srcFieldProp;

    public ListField(String key) {
        this.key = key;
        this.caption = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getListFieldKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }
}
