// Stand-in for the platform's query service over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {
    /** Keys of the matching records in order; top below 0 means all. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : Store.query(entity, filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(o.getPkValue());
        }
        return pks;
    }

    /** Rows holding the selected fields ("a.b" read through references) of the matching records. */
    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        String[] fields = select.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            rowType.getProperties().add(new FieldProp(fields[i], fields[i]));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject o : Store.query(entity, filters, orderBy)) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String f : fields) {
                row.set(f, Store.keyOf(o.get(f)));
            }
            rows.add(row);
        }
        return rows;
    }
}
