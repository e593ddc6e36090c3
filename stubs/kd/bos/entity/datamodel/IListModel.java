// Stand-in for the platform's list model.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.list.IListDataProvider;

public interface IListModel {
    IListDataProvider getProvider();

    void setNeedKeyFields(boolean needKeyFields);

    void setListFields(List<ListField> listFields);
}
