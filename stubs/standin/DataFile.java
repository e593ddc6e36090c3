// Stand-in platform: reads a data file (entity metadata, records, other settings) into the Store.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.TimeProp;

public final class DataFile {
    private static final String ENTITY_OBJECT = "bos_entityobject";

    private DataFile() {
    }

    /** Clears the store and loads the platform's own entities, then the given file. */
    public static JSONObject load(Path file) throws IOException {
        Store.clear();
        try (InputStream in = DataFile.class.getResourceAsStream("/standin/platform.json")) {
            load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        JSONObject json = JSON.parseObject(Files.readString(file));
        load(json);
        return json;
    }

    public static void load(JSONObject json) {
        JSONObject entities = json.getJSONObject("entities");
        if (entities != null) {
            entities.forEach((name, def) -> defineEntity(name, (JSONObject) def));
            // Queries are defined in a second pass, so the main entity each one names is already a
            // type whatever its place in the file.
            entities.forEach((name, def) -> defineQuery(name, (JSONObject) def));
        }
        JSONObject records = json.getJSONObject("records");
        if (records != null) {
            List<Runnable> links = new ArrayList<>();
            records.forEach((entity, rows) -> {
                MainEntityType type = Store.type(entity);
                for (Object row : (JSONArray) rows) {
                    Store.put(entity, toObject(type, (JSONObject) row, links));
                }
            });
            // References are set only here, after every entity's records are stored, so a record
            // may point to one that comes later in the file.
            links.forEach(Runnable::run);
        }
        json.forEach((key, value) -> {
            if (!"entities".equals(key) && !"records".equals(key)) {
                Store.settings.put(key, value);
            }
        });
    }

    private static void defineEntity(String name, JSONObject def) {
        if (def.containsKey("query")) {
            return;
        }
        MainEntityType type = new MainEntityType(name.toLowerCase());
        type.setDisplayName(def.getString("name"));
        type.setAppId(def.getString("appId"));
        type.setMainOrg(def.getString("mainOrg"));
        addFields(type, def.getJSONArray("fields"));
        Store.TYPES.put(type.getName(), type);
        if (!ENTITY_OBJECT.equals(type.getName())) {
            // every entity is also a record of the entity list, whose id is its number
            DynamicObject obj = new DynamicObject(Store.type(ENTITY_OBJECT));
            obj.set("id", type.getName());
            obj.set("number", type.getName());
            obj.set("name", def.getString("name"));
            Store.put(ENTITY_OBJECT, obj);
        }
    }

    private static void defineQuery(String name, JSONObject def) {
        if (!def.containsKey("query")) {
            return;
        }
        QueryEntityType type = new QueryEntityType(name.toLowerCase());
        MainEntityType main = Store.type(def.getString("query"));
        type.setMainEntity(main.getName());
        type.setAppId(main.getAppId());
        type.setMainOrg(main.getMainOrg());
        type.setDisplayName(def.getString("name"));
        type.setEntityAlias(def.getString("alias") == null ? main.getName() : def.getString("alias"));
        type.getProperties().addAll(main.getProperties());
        JSONArray joins = def.getJSONArray("joins");
        for (int i = 0; joins != null && i < joins.size(); i++) {
            JSONObject j = joins.getJSONObject(i);
            type.getJoinEntitys().add(new QueryEntityType.JoinEntity(j.getString("alias"), j.getString("entity"),
                    j.getString("mainField"), j.getString("joinField")));
        }
        Store.TYPES.put(type.getName(), type);
    }

    private static void addFields(DynamicObjectType type, JSONArray fields) {
        type.getProperties().add(new FieldProp("id", "ID"));
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String key = f.getString("key");
            String caption = f.getString("name") == null ? key : f.getString("name");
            String kind = f.getString("type") == null ? "text" : f.getString("type");
            FieldProp prop;
            switch (kind) {
                case "decimal":
                case "amount":
                case "price":
                    DecimalProp d = "amount".equals(kind) ? new AmountProp(key, caption)
                            : "price".equals(kind) ? new PriceProp(key, caption) : new DecimalProp(key, caption);
                    d.setScale(f.getIntValue("scale"));
                    d.setControlPropName(f.getString("currency"));
                    prop = d;
                    break;
                case "date":
                    prop = new DateProp(key, caption);
                    break;
                case "datetime":
                    prop = new DateTimeProp(key, caption);
                    break;
                case "time":
                    prop = new TimeProp(key, caption);
                    break;
                case "admindivision":
                    prop = new AdminDivisionProp(key, caption);
                    break;
                case "basedata":
                    prop = new BasedataProp(key, caption, f.getString("entity"));
                    break;
                case "mulbasedata":
                    prop = new MulBasedataProp(key, caption, f.getString("entity"));
                    break;
                case "combo":
                    ComboProp combo = new ComboProp(key, caption);
                    f.getJSONObject("items").forEach((v, n) -> combo.getComboItems().add(new ValueMapItem(v, n.toString())));
                    prop = combo;
                    break;
                case "entry":
                    DynamicObjectType item = new DynamicObjectType(key.toLowerCase());
                    item.setParent(type);
                    addFields(item, f.getJSONArray("fields"));
                    prop = new EntryProp(key, caption, item);
                    break;
                default:
                    prop = new FieldProp(key, caption);
                    break;
            }
            prop.setZeroShow(f.getBooleanValue("zeroShow"));
            type.getProperties().add(prop);
        }
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject row, List<Runnable> links) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object raw = row.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                JSONArray items = (JSONArray) raw;
                for (int i = 0; items != null && i < items.size(); i++) {
                    rows.add(toObject(((EntryProp) p).getItemType(), items.getJSONObject(i), links));
                }
            } else if (raw != null) {
                obj.set(p.getName(), convert(p, raw, obj, links));
            }
        }
        return obj;
    }

    private static Object convert(IDataEntityProperty p, Object raw, DynamicObject owner, List<Runnable> links) {
        String text = raw.toString();
        try {
            if ("id".equals(p.getName())) {
                return Store.normalizeKey(raw);
            } else if (p instanceof MulBasedataProp) {
                MulBasedataDynamicObjectCollection refs = new MulBasedataDynamicObjectCollection();
                DynamicObjectType linkType = new DynamicObjectType(p.getName());
                linkType.getProperties().add(new FieldProp("pkid", "pkid"));
                linkType.getProperties().add(new FieldProp("fbasedataid", p.getDisplayName()));
                for (Object pk : (JSONArray) raw) {
                    DynamicObject link = new DynamicObject(linkType);
                    links.add(() -> link.set("fbasedataid", Store.load(((BasedataProp) p).getBaseEntityId(), pk)));
                    refs.add(link);
                }
                return refs;
            } else if (p instanceof BasedataProp) {
                // The field stays null for now; the queued action sets the loaded basedata object
                // once all records exist.
                links.add(() -> owner.set(p.getName(), Store.load(((BasedataProp) p).getBaseEntityId(), raw)));
                return null;
            } else if (p instanceof DecimalProp) {
                return new BigDecimal(text);
            } else if (p instanceof DateProp) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } else if (p instanceof DateTimeProp) {
                return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime());
            } else if (p instanceof TimeProp) {
                // A time is kept as seconds of the day: "08:30:00" gives 30600.
                return raw instanceof Number ? raw : LocalTime.parse(text).toSecondOfDay();
            } else if (raw instanceof Number || raw instanceof Boolean) {
                // A whole number that fits in an int becomes an Integer: 7 gives the Integer 7,
                // while 3000000000 stays a Long.
                return raw instanceof Long && (Long) raw <= Integer.MAX_VALUE ? (Object) ((Long) raw).intValue() : raw;
            } else if (raw instanceof Map || raw instanceof List) {
                return raw;
            }
            return text;
        } catch (ParseException e) {
            throw new IllegalArgumentException(p.getName() + ": " + text, e);
        }
    }
}
