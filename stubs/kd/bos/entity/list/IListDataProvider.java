// Stand-in for the platform's list data provider interface.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.option.ListUserOption;

public interface IListDataProvider {
    DynamicObjectCollection getData(int start, int limit);

    boolean isCustomListDataProvider();

    ListUserOption getListUserOption();

    /** A builder whose filters and order replace the list's for the next reads; null goes back to the list's. */
    void setQueryBuilder(QueryBuilder queryBuilder);
}
