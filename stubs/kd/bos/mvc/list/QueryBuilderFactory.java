// Stand-in for the platform's list query builder factory.
package kd.bos.mvc.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public final class QueryBuilderFactory {
    private QueryBuilderFactory() {
    }

    /** A builder with the filters and order of the provider's list. */
    public static QueryBuilder createQueryBuilder(IListDataProvider provider, int start, int limit, boolean custom) {
        QueryBuilder qb = new QueryBuilder();
        if (provider instanceof ListDataProvider && ((ListDataProvider) provider).getBillList() != null) {
            FilterParameter fp = ((ListDataProvider) provider).getBillList().generalFilterParameter();
            qb.setFilters(fp.getQFilters().toArray(new QFilter[0]));
            qb.setOrderBys(fp.getOrderBy());
        }
        return qb;
    }
}
