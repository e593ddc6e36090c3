// Stand-in for the platform's list view: a form view whose BillList shows one entity's records.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final BillList billList;
    private final List<DynamicObject> rows = new ArrayList<>();

    public ListView(FormShowParameter parameter, IFormView parent, String entityId) {
        super(parameter, parent);
        billList = new BillList("billlistap", entityId);
        addControl(billList);
        proxy = new AbstractListViewPluginProxy(getPlugins());
    }

    public BillList getBillList() {
        return billList;
    }

    /** The rows shown on the page. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    @Override
    public IListModel getListModel() {
        return billList.getListModel();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }
}
