// Stand-in for the platform's standard list data provider: pages of the list's records from the in-memory store.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ListDataProvider implements IListDataProvider {
    private BillList billList;
    private QueryBuilder queryBuilder;

    public void setBillList(BillList billList) {
        this.billList = billList;
    }

    public BillList getBillList() {
        return billList;
    }

    @Override
    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** Rows start..start+limit of the list's records under its filters and order (or the query builder's), as copies. */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        FilterParameter fp = billList.generalFilterParameter();
        List<DynamicObject> all = queryBuilder != null ? Store.query(billList.getEntityId(), queryBuilder.getFilters(), queryBuilder.getOrderBys())
                : Store.query(billList.getEntityId(), fp.getQFilters().toArray(new QFilter[0]), fp.getOrderBy());
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = Math.max(start, 0); i < all.size() && i - start < limit; i++) {
            DynamicObject row = all.get(i);
            DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
            row.getDynamicObjectType().getProperties().forEach(p -> copy.set(p.getName(), row.get(p.getName())));
            page.add(copy);
        }
        return page;
    }

    @Override
    public boolean isCustomListDataProvider() {
        return false;
    }

    @Override
    public ListUserOption getListUserOption() {
        return billList.getListUserOption();
    }
}
