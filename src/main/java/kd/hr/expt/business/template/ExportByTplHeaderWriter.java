/*
 * Builds the column formats of a template export from the template's field tree and writes the
 * header. Each root row of the tree (pid 0) is an entity, named by its number; its child
 * rows are its fields, and a child row naming an entry of the entity holds that entry's fields.
 * Columns are numbered in tree order: the entity's fields, then its entries' fields; entities of a
 * MESS template continue the numbering side by side, those of a MEMS template start again on
 * their own sheets. An import template has four header rows above the start row its sheet was
 * given: the entity, the field keys, the captions and the display format of basedata. An export
 * template has one row of captions at its sheet's start row, which then moves below it.
 */
package kd.hr.expt.business.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataByTplContext;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hies.business.export.ExportDataWriterFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExportByTplHeaderWriter {
    private final WriteDataByTplContext context;
    private final ExportContext exportContext;
    private final DynamicObject tpl;
    /**
     * Set by addFields while the formats are built and read after that loop, so the admin division
     * names are loaded only after every field has been seen.
     */
    private boolean hasAdminDivision = false;

    public ExportByTplHeaderWriter(WriteDataByTplContext context) {
        this.context = context;
        this.exportContext = context.getExportStart().getExportContext();
        this.tpl = exportContext.getTpl();
    }

    /**
     * Steps in order: build every format from the tree, fill the user format and the admin
     * division map, then write the headers. Writing comes last because each header needs its
     * finished ColumnSeq numbers.
     */
    public void createExcelHeader() {
        List<DynamicObject> rows = tpl.getDynamicObjectCollection("tpltreeentryentity");
        boolean mems = context instanceof WriteDataByMEMSContext;
        List<ExportDataWriterFormat> formats = new ArrayList<>();
        // An array of one element, so that the recursive addFields calls share and advance a
        // single counter.
        int[] columnSeq = {0};
        for (DynamicObject root : rows) {
            // Only root rows start a format. Child rows are found by addFields through their pid.
            if (root.getLong("pid") != 0L) {
                continue;
            }
            String entityName = root.getString("fieldnumber");
            // The second argument is true only for the first root. The third is false here and
            // true for the entry formats made in addFields.
            ExportDataWriterFormat format = new ExportDataWriterFormat(entityName, formats.isEmpty(), false);
            if (mems) {
                // Example with root A of three fields and root B of two: under MEMS, B takes
                // columns 0 to 1 on its own sheet; otherwise B continues at columns 3 to 4.
                columnSeq[0] = 0;
            }
            addFields(format, entityTypeOf(entityName), root.getLong("id"), rows, columnSeq);
            formats.add(format);
        }
        context.setDataWriterFormats(formats);
        // Both values are set only when the context lacks them, so a value given beforehand is
        // kept.
        if (context.getUserFormat() == null) {
            context.setUserFormat(InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId()));
        }
        if (context.getAdminDivisionMap() == null) {
            // Without any AdminDivisionProp column the query is skipped and an empty map is
            // stored.
            context.setAdminDivisionMap(hasAdminDivision ? loadAdminDivisions() : new HashMap<>());
        }
        for (ExportDataWriterFormat format : formats) {
            writeHeader(format);
        }
    }

    /**
     * Two passes: first this parent's fields in tree order, then its entries. An entity's fields
     * are therefore numbered before any entry fields. Example: rows name, entry E (x, y), code
     * give name 0, code 1, x 2, y 3.
     */
    private void addFields(ExportDataWriterFormat format, DynamicObjectType type, long parentId, List<DynamicObject> rows, int[] columnSeq) {
        List<DynamicObject> entries = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (row.getLong("pid") != parentId) {
                continue;
            }
            String key = row.getString("fieldnumber");
            // Only the part before the first dot is looked up, so "dept.name" resolves to the dept
            // property.
            IDataEntityProperty prop = type.getProperty(key.split("\\.")[0]);
            // An entry row is not a column itself. Its child rows become the columns of a nested
            // format.
            if (prop instanceof EntryProp) {
                entries.add(row);
                continue;
            }
            Map<String, Object> field = new HashMap<>(8);
            field.put("Prop", prop);
            field.put("ColumnSeq", columnSeq[0]++);
            // A key the entity does not know still gets a column, with an empty PropType and the
            // key as its last-resort caption.
            field.put("PropType", prop == null ? "" : prop.getClass().getSimpleName());
            field.put("InputType", inputType(key, prop));
            field.put("imptattr", row.getString("imptattr"));
            String baseDataFormat = row.getString("basedataformat");
            field.put("baseDataFormat", StringUtils.isBlank(baseDataFormat) ? "name" : baseDataFormat);
            String caption = row.getString("fieldname");
            // The caption comes from the row's fieldname, else from the property's display name,
            // else from the key.
            field.put("Caption", StringUtils.isNotBlank(caption) ? caption : prop == null ? key : prop.getDisplayName());
            hasAdminDivision |= prop instanceof AdminDivisionProp;
            // A repeated key replaces the earlier field in the map, while columnSeq has still
            // advanced for both.
            format.getFields().put(key, field);
        }
        for (DynamicObject entryRow : entries) {
            // Entries are looked up by the full fieldnumber, without splitting it.
            EntryProp entry = (EntryProp) type.getProperty(entryRow.getString("fieldnumber"));
            ExportDataWriterFormat entryFormat = new ExportDataWriterFormat(entry.getName(), false, true);
            // The entry format carries the root's main entity name, and nested entries inherit it
            // in turn.
            entryFormat.setMainEntityName(format.getMainEntityName());
            addFields(entryFormat, entry.getItemType(), entryRow.getLong("id"), rows, columnSeq);
            format.getNext().add(entryFormat);
        }
    }

    /**
     * A dotted key of an export template reads a field of the referenced basedata, which decides
     * the input type.
     */
    private String inputType(String key, IDataEntityProperty prop) {
        String[] split = key.split("\\.");
        // "id" is matched first and case-insensitively, before any property check. A null prop
        // falls through every check to "varchar".
        if ("id".equalsIgnoreCase(key)) {
            return "id";
        }
        // This applies only to EXPT templates. There, "dept.name" takes the type of name in dept's
        // base entity, so a text name gives "varchar". In other templates a dotted basedata key
        // stays "basedata". Only the second segment is read.
        if (split.length > 1 && prop instanceof BasedataProp && "EXPT".equalsIgnoreCase(tpl.getString("tmpltype"))) {
            prop = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()).getProperty(split[1]);
        }
        if (prop instanceof BasedataProp) {
            return "basedata";
        } else if (prop instanceof ComboProp) {
            return "dropdownList";
        } else if (prop instanceof DateProp) {
            return "date";
        } else if (prop instanceof DateTimeProp) {
            return "datetime";
        } else if (prop instanceof TimeProp) {
            return "time";
        }
        return "varchar";
    }

    /**
     * The main entity is the template's entity; another root names a related entity by its
     * number.
     */
    private DynamicObjectType entityTypeOf(String name) {
        // Each relation's rentity.id is compared with the root's fieldnumber. When none matches,
        // including for the main root, the template's own entity is used.
        for (DynamicObject relation : tpl.getDynamicObjectCollection("entityrelation")) {
            if (name.equalsIgnoreCase(relation.getString("rentity.id"))) {
                return EntityMetadataCache.getDataEntityType(relation.getString("rentity.id"));
            }
        }
        return EntityMetadataCache.getDataEntityType(tpl.getString("entity.id"));
    }

    private Map<Long, String> loadAdminDivisions() {
        Map<Long, String> names = new HashMap<>();
        // Reads the id and name of every bd_admindivision row with no filter. A repeated id keeps
        // the last name read.
        QueryServiceHelper.query("ExportByTplHeaderWriter", "bd_admindivision", "id,name", null, null, -1)
                .forEach(row -> names.put(row.getLong("id"), row.getString("name")));
        return names;
    }

    private void writeHeader(ExportDataWriterFormat format) {
        List<Map.Entry<String, Map<String, Object>>> columns = new ArrayList<>();
        // Columns are gathered depth-first (a format's fields, then each entry in turn), which is
        // the same order they were numbered in.
        collectColumns(format, columns);
        List<KeyValue> headerColumns = new ArrayList<>(columns.size());
        columns.forEach(column -> headerColumns.add(new KeyValue(column.getKey(), column.getValue().get("Caption"))));
        // The captions are then looked up by key. A plugin can rename a column, but removing a
        // KeyValue keeps the column with its own caption, and an added key has no effect.
        UserExportPluginEngine.fireUserPluginEvent(context.getExportStart(), "beforeCreateHeaderColumn",
                new BeforeCreateHeaderColumnEventArgs(exportContext, headerColumns));
        Map<String, Object> captions = new HashMap<>();
        headerColumns.forEach(kv -> captions.put(kv.getKey(), kv.getValue()));

        Sheet sheet = sheetOf(format);
        boolean impt = "IMPT".equalsIgnoreCase(tpl.getString("tmpltype"));
        // For an import template the first row is 0, or 1 when the styles report a merged column
        // for the entity. For an export template nextStartRow supplies it and also advances the
        // index.
        int firstRow = impt ? (context.getStyles().isExistMergeCol(format.getEnityName()) ? 1 : 0) : nextStartRow(format);
        for (Map.Entry<String, Map<String, Object>> column : columns) {
            int col = (int) column.getValue().get("ColumnSeq");
            Object caption = captions.getOrDefault(column.getKey(), column.getValue().get("Caption"));
            if (impt) {
                // Only the format whose columns include 0 writes its entity name. Under MESS that
                // is the first root only.
                setHeaderCell(sheet, firstRow, col, col == 0 ? format.getEnityName() : "");
                setHeaderCell(sheet, firstRow + 1, col, column.getKey());
                setHeaderCell(sheet, firstRow + 2, col, String.valueOf(caption));
                setHeaderCell(sheet, firstRow + 3, col, importHint(column.getKey(), column.getValue()));
            } else {
                setHeaderCell(sheet, firstRow, col, String.valueOf(caption));
            }
        }
    }

    /**
     * The start row of the format's sheet, which moves one row down past the caption row.
     */
    private int nextStartRow(ExportDataWriterFormat format) {
        // Under MESS the main format takes the current row and advances the index, and each other
        // format steps back one to share that caption row. Example: with index 5, main writes row
        // 5 and the index becomes 6; the next root reads 6 and writes row 5. This relies on the
        // main format advancing first.
        int row;
        if (context instanceof WriteDataByMEMSContext) {
            WriteDataByMEMSContext memsContext = (WriteDataByMEMSContext) context;
            String sheetName = memsContext.getEntitySheetMap().get(format.getEnityName());
            row = memsContext.getSheetCurrentWriteRowIndexMap().get(sheetName);
            memsContext.getSheetCurrentWriteRowIndexMap().put(sheetName, row + 1);
        } else if (context instanceof WriteDataByMESSContext) {
            WriteDataByMESSContext messContext = (WriteDataByMESSContext) context;
            row = messContext.getCurrentWriteRowIndex();
            if (format.isMainEntity()) {
                messContext.setCurrentWriteRowIndex(row + 1);
            } else {
                row--;
            }
        } else {
            WriteDataBySEContext seContext = (WriteDataBySEContext) context;
            row = seContext.getCurrentWriteRowIndex();
            seContext.setCurrentWriteRowIndex(row + 1);
        }
        return row;
    }

    /**
     * How an import reads a basedata column: its imptattr, or the sub-field a dotted key names.
     */
    private static String importHint(String key, Map<String, Object> field) {
        // Non-basedata columns get an empty hint. For basedata, a blank imptattr falls back to the
        // text after the first dot: "dept.number" gives "number", and "dept" gives "dept" because
        // indexOf returns -1.
        String imptattr = (String) field.get("imptattr");
        if (!"basedata".equals(field.get("InputType"))) {
            return "";
        }
        return StringUtils.isNotBlank(imptattr) ? imptattr : key.substring(key.indexOf('.') + 1);
    }

    private static void collectColumns(ExportDataWriterFormat format, List<Map.Entry<String, Map<String, Object>>> columns) {
        columns.addAll(format.getFields().entrySet());
        format.getNext().forEach(next -> collectColumns(next, columns));
    }

    /**
     * Under MEMS the entity name maps to a sheet name, and that sheet name maps to the sheet.
     */
    private Sheet sheetOf(ExportDataWriterFormat format) {
        if (context instanceof WriteDataByMEMSContext) {
            WriteDataByMEMSContext memsContext = (WriteDataByMEMSContext) context;
            return memsContext.getSheetMap().get(memsContext.getEntitySheetMap().get(format.getEnityName()));
        } else if (context instanceof WriteDataByMESSContext) {
            return ((WriteDataByMESSContext) context).getSheet();
        }
        return ((WriteDataBySEContext) context).getSheet();
    }

    private void setHeaderCell(Sheet sheet, int rowIndex, int col, String text) {
        // The row is created only when it is missing, so cells already written to it by other
        // formats on the same sheet row are kept.
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        Cell cell = row.createCell(col);
        cell.setCellValue(text);
        cell.setCellStyle(context.getStyles().getHeadStyle());
    }
}
