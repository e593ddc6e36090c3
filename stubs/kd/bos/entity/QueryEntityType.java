// Stand-in for the platform's query entity: a main entity joined to other entities under aliases, read as flat rows.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryEntityType extends MainEntityType {
    private String entityAlias;
    private String mainEntity;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    /**
     * One row per main object and combination of joined objects (left joins): "id" and plain fields
     * read the main object, "alias.field" reads the object joined under that alias.
     */
    public DataSet getQueryDataSet(String select, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject main : Store.query(mainEntity, null, orderBy)) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            Map<String, DynamicObject> first = new LinkedHashMap<>();
            first.put("", main);
            combos.add(first);
            for (JoinEntity join : joinEntitys) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> combo : combos) {
                    Object key = Store.keyOf(main.get(join.getMainField()));
                    List<DynamicObject> matches = new ArrayList<>();
                    for (DynamicObject o : Store.list(join.getEntity())) {
                        if (key != null && key.equals(Store.keyOf(o.get(join.getJoinField())))) {
                            matches.add(o);
                        }
                    }
                    if (matches.isEmpty()) {
                        matches.add(null);
                    }
                    for (DynamicObject m : matches) {
                        Map<String, DynamicObject> c = new LinkedHashMap<>(combo);
                        c.put(join.getAlias(), m);
                        next.add(c);
                    }
                }
                combos = next;
            }
            for (Map<String, DynamicObject> combo : combos) {
                if (QFilter.testAll(filters, f -> read(combo, f))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String field : select.split(",")) {
                        row.put(field.trim(), Store.keyOf(read(combo, field.trim())));
                    }
                    rows.add(row);
                }
            }
        }
        return new DataSet(rows);
    }

    private Object read(Map<String, DynamicObject> combo, String field) {
        int dot = field.indexOf('.');
        if (dot > 0 && combo.containsKey(field.substring(0, dot))) {
            DynamicObject o = combo.get(field.substring(0, dot));
            return o == null ? null : o.get(field.substring(dot + 1));
        }
        String f = entityAlias != null && field.startsWith(entityAlias + ".") ? field.substring(entityAlias.length() + 1) : field;
        return combo.get("").get(f);
    }

    /** An entity joined under an alias where main.mainField equals joined.joinField. */
    public static class JoinEntity {
        private final String alias;
        private final String entity;
        private final String mainField;
        private final String joinField;

        public JoinEntity(String alias, String entity, String mainField, String joinField) {
            this.alias = alias;
            this.entity = entity;
            this.mainField = mainField;
            this.joinField = joinField;
        }

        public String getAlias() {
            return alias;
        }

        public String getEntity() {
            return entity;
        }

        public String getMainField() {
            return mainField;
        }

        public String getJoinField() {
            return joinField;
        }
    }
}
