// Stand-in for the HR library's entity service helper: loads and queries one entity's records in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The records found, in the order of the keys; missing keys are skipped. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(entityName, pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.load(entityName, pk);
    }

    public boolean isExists(Object pk) {
        return Store.load(entityName, pk) != null;
    }

    /**
     * Rows of the selected fields ("a, b.c"; a referenced object gives its key) of the records that
     * pass the filters, in order; start and limit page the rows when limit is positive.
     */
    public DataSet queryMultiEntityDataSet(String select, QFilter[] filters, String orderBy, boolean distinct, int start, int limit) {
        if (Store.type(entityName) instanceof QueryEntityType) {
            return ((QueryEntityType) Store.type(entityName)).getQueryDataSet(select, filters, orderBy);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : Store.query(entityName, filters, orderBy)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : select.split(",")) {
                row.put(field.trim(), Store.keyOf(obj.get(field.trim())));
            }
            if (!distinct || !rows.contains(row)) {
                rows.add(row);
            }
        }
        if (limit > 0) {
            rows = rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()));
        }
        return new DataSet(rows);
    }
}
