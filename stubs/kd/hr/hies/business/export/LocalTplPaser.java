/*
 * Stand-in for the HR library's custom template reader. Layout it expects of the attachment:
 * - MEMS templates: a sheet per entity, named by the entity's id, name or alias (the main entity's
 *   mainentityalias, a relation's rentityalias); other sheets (descriptions) are left as they are.
 *   Other templates: the first sheet holds all entities' columns (MESS: side by side, in the
 *   template's entity order).
 * - On each such sheet the header's last row holds, per column, a field of the template tree
 *   (tpltreeentryentity): its fieldnumber (e.g. "name", "dept.number") or its caption (fieldname).
 *   Rows above it (titles, captions) are kept; blank or unknown cells make empty columns.
 * - The main entity's fields come first, then each entry's fields (as for generated headers).
 * Data is written from the row below the header. A field is an entry's when its first key segment
 * is a field of that entry (one entry level).
 */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TimeProp;

public final class LocalTplPaser {
    private LocalTplPaser() {
    }

    public static List<ExportDataWriterFormat> getLocalTplDataWriterFormat(SXSSFWorkbook wb, DynamicObject tpl,
            Map<String, String> entityToSheet, Map<String, Integer> sheetStartRowIndex, HashBasedTable<String, String, String> basedataImpttr,
            Map<String, SXSSFSheet> sheetMap, Map<String, Integer> sheetColumCount) {
        // entity id, name and alias of the main entity, then of each related entity
        List<String[]> entities = new ArrayList<>();
        entities.add(new String[] {tpl.getString("entity.id"), tpl.getString("entity.name"), tpl.getString("mainentityalias")});
        for (DynamicObject rel : tpl.getDynamicObjectCollection("entityrelation")) {
            entities.add(new String[] {rel.getString("rentity.id"), rel.getString("rentity.name"), rel.getString("rentityalias")});
        }
        boolean mems = "MEMS".equalsIgnoreCase(tpl.getString("entitytype"));
        Map<String, ExportDataWriterFormat> formats = new LinkedHashMap<>();
        for (int i = 0; i < wb.getNumberOfSheets() && (mems || i == 0); i++) {
            XSSFSheet sheet = wb.getXSSFWorkbook().getSheetAt(i);
            List<String[]> candidates = mems ? new ArrayList<>() : entities;
            for (String[] e : mems ? entities : new ArrayList<String[]>()) {
                for (String name : e) {
                    if (sheet.getSheetName().equalsIgnoreCase(name) && candidates.isEmpty()) {
                        candidates.add(e);
                    }
                }
            }
            Row header = sheet.getRow(sheet.getLastRowNum());
            if (candidates.isEmpty() || header == null) {
                continue;
            }
            int current = 0;
            for (Cell cell : header) {
                String text = cell.toString().trim();
                for (int e = current; e < candidates.size() && !text.isEmpty(); e++) {
                    DynamicObject row = treeRow(tpl, candidates.get(e)[0], text);
                    if (row != null) {
                        current = e;
                        addField(formats, candidates.get(e)[0], entities.get(0)[0], row, cell.getColumnIndex(), basedataImpttr);
                        entityToSheet.put(candidates.get(e)[0], sheet.getSheetName());
                        break;
                    }
                }
            }
            sheetMap.put(sheet.getSheetName(), wb.getSheet(sheet.getSheetName()));
            sheetStartRowIndex.put(sheet.getSheetName(), header.getRowNum() + 1);
            sheetColumCount.put(sheet.getSheetName(), (int) header.getLastCellNum());
        }
        return new ArrayList<>(formats.values());
    }

    private static DynamicObject treeRow(DynamicObject tpl, String entityId, String text) {
        for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
            if (row.getLong("pid") != 0L && entityId.equalsIgnoreCase(row.getString("childentity"))
                    && (text.equalsIgnoreCase(row.getString("fieldnumber")) || text.equals(row.getString("fieldname")))) {
                return row;
            }
        }
        return null;
    }

    private static void addField(Map<String, ExportDataWriterFormat> formats, String entityId, String mainId, DynamicObject row, int col,
            HashBasedTable<String, String, String> basedataImpttr) {
        String key = row.getString("fieldnumber");
        String root = key.split("\\.")[0];
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        ExportDataWriterFormat format = formats.computeIfAbsent(entityId, k -> new ExportDataWriterFormat(k, k.equalsIgnoreCase(mainId), false));
        IDataEntityProperty prop = type.getProperty(root);
        for (IDataEntityProperty p : type.getProperties()) {
            if (prop == null && p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(root) != null) {
                prop = ((EntryProp) p).getItemType().getProperty(root);
                format = entryFormat(format, p.getName());
            }
        }
        String imptattr = basedataImpttr.get(entityId, key);
        String caption = row.getString("fieldname");
        format.getFields().put(key, newField(prop, key, col, row.getString("basedataformat"),
                imptattr == null ? row.getString("imptattr") : imptattr, caption == null && prop != null ? prop.getDisplayName() : caption));
    }

    private static ExportDataWriterFormat entryFormat(ExportDataWriterFormat parent, String entry) {
        for (ExportDataWriterFormat f : parent.getNext()) {
            if (f.getEnityName().equalsIgnoreCase(entry)) {
                return f;
            }
        }
        ExportDataWriterFormat f = new ExportDataWriterFormat(entry, false, true);
        f.setMainEntityName(parent.getEnityName());
        parent.getNext().add(f);
        return f;
    }

    /** A field map of a data writer format: Prop, ColumnSeq, PropType, InputType, baseDataFormat, imptattr, Caption. */
    public static Map<String, Object> newField(IDataEntityProperty prop, String key, int col, String baseDataFormat, String imptattr, String caption) {
        Map<String, Object> field = new HashMap<>();
        field.put("Prop", prop);
        field.put("ColumnSeq", col);
        field.put("PropType", prop == null ? null : prop.getClass().getSimpleName());
        field.put("InputType", inputType(prop, key));
        field.put("baseDataFormat", baseDataFormat);
        field.put("imptattr", imptattr);
        field.put("Caption", caption == null ? key : caption);
        return field;
    }

    /** id, pid, dropdownList, time, date, datetime, basedata or varchar, from the key and property type. */
    public static String inputType(IDataEntityProperty prop, String key) {
        if ("id".equalsIgnoreCase(key) || "pid".equalsIgnoreCase(key)) {
            return key.toLowerCase();
        }
        return prop instanceof ComboProp ? "dropdownList" : prop instanceof TimeProp ? "time" : prop instanceof DateProp ? "date"
                : prop instanceof DateTimeProp ? "datetime" : prop instanceof BasedataProp ? "basedata" : "varchar";
    }
}
