// Stand-in for the platform's bill list control: one entity's records shown with columns, filters, order and a selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final String entityId;
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();
    private final ListUserOption listUserOption = new ListUserOption();
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    private volatile ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private volatile boolean selectedAll;
    private volatile Object focusRowPkId;
    private IListDataProvider provider;
    private final IListModel listModel = new IListModel() {
        @Override
        public IListDataProvider getProvider() {
            return provider;
        }

        /** Rows always carry their key, and the list always queries its own columns. */
        @Override
        public void setNeedKeyFields(boolean needKeyFields) {
        }

        @Override
        public void setListFields(List<ListField> listFields) {
        }
    };

    public BillList(String key, String entityId) {
        super(key);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    /** All columns, hidden ones included. */
    public List<IListColumn> getColumns() {
        return columns;
    }

    /** The visible columns. */
    public List<ListField> getListFields() {
        return columns.stream().filter(c -> c.getVisible() != 0).map(c -> (ListField) c).collect(Collectors.toList());
    }

    public List<Control> getItems() {
        return items;
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public IListModel getListModel() {
        return listModel;
    }

    public void setProvider(IListDataProvider provider) {
        this.provider = provider;
    }

    public void setFilter(List<QFilter> filters, String orderBy) {
        this.filters = new ArrayList<>(filters);
        this.orderBy = orderBy;
    }

    public FilterParameter generalFilterParameter() {
        return new FilterParameter(new ArrayList<>(filters), orderBy);
    }

    public QueryResult queryBatchData(int start, int limit) {
        return new QueryResult(provider.getData(start, limit));
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    public List<AfterBindDataListener> getAfterBindDataListeners() {
        return afterBindDataListeners;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
    }

    public boolean isSelectedAll() {
        return selectedAll;
    }

    public void setSelectedAll(boolean selectedAll) {
        this.selectedAll = selectedAll;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }
}
