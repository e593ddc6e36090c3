/*
 * Writes the header of an export by list from the list's visible columns, in order: their keys and
 * captions, after the beforeCreateHeaderColumn event, become fieldCaptions. A "seq"/"fseq" column
 * (or the context's sequence flags) turns on the first, numbering column; columns whose fields show
 * zeros make zeroShow. With a visible column group the header takes two rows, a group's caption
 * above its columns. The write row index stays at the last header row; data rows follow it.
 */
package kd.hr.expt.business.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListGridView;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExportByListHeaderWriter {
    /**
     * The shared write context. createExcelHeader reads the sheet, the styles and the seq flags
     * from it, and stores in it the captions, the seq switch and the zero-show keys.
     */
    private final WriteDataByListContext context;

    public ExportByListHeaderWriter(WriteDataByListContext context) {
        this.context = context;
    }

    public void createExcelHeader() {
        ExportContext exportContext = context.getExportStart().getExportContext();
        BillList billList = exportContext.getBillList();
        // This starts from the context's flags. A seq or fseq list field can also turn it on, and
        // its caption then replaces the default "序号".
        boolean showSeq = context.isExistSeq() || context.isExistFSeq();
        String seqCaption = ResManager.loadKDString("序号", "ExportByListHeaderWriter_1", "hrmp-hies-export");
        List<KeyValue> headerColumns = new ArrayList<>();
        for (ListField field : billList.getListFields()) {
            // seq and fseq are matched case-insensitively and never become data columns, only the
            // numbering column at index 0. If the list has both, the caption of the later field is
            // kept.
            if ("seq".equalsIgnoreCase(field.getKey()) || "fseq".equalsIgnoreCase(field.getKey())) {
                showSeq = true;
                seqCaption = field.getCaption();
            } else {
                headerColumns.add(new KeyValue(field.getKey(), field.getCaption()));
            }
        }
        // The plugin gets the headerColumns list itself. Any change it makes to that list shows in
        // the zero-show check, in the stored captions and in the written header.
        UserExportPluginEngine.fireUserPluginEvent(context.getExportStart(), "beforeCreateHeaderColumn",
                new BeforeCreateHeaderColumnEventArgs(exportContext, headerColumns));
        Set<String> zeroShow = new HashSet<>();
        for (KeyValue column : headerColumns) {
            // propOf gives null for an unknown key, or for a dotted key that goes through a
            // non-basedata property. That column then stays out of zeroShow.
            IDataEntityProperty prop = propOf(exportContext.getMainEntityType(), column.getKey());
            if (prop instanceof FieldProp && ((FieldProp) prop).isZeroShow()) {
                zeroShow.add(column.getKey());
            }
        }
        context.setFieldCaptions(headerColumns);
        context.setShowSeq(showSeq);
        context.setZeroShow(zeroShow);

        Map<String, ListColumnGroup> groups = new HashMap<>();
        // Two header rows are used as soon as any group is visible, even if none of its columns is
        // among headerColumns.
        boolean twoRows = visibleGroups(billList, groups);
        Sheet sheet = context.getSheet();
        Row top = sheet.createRow(0);
        Row bottom = twoRows ? sheet.createRow(1) : null;
        // With the numbering column at index 0, every data column moves one to the right.
        int offset = showSeq ? 1 : 0;
        if (showSeq) {
            setCaptions(top, bottom, 0, seqCaption, "");
        }
        ListColumnGroup run = null;
        int runStart = 0;
        // The loop runs once past the last column (i == size, group null) so that the last run of
        // grouped columns is closed and merged. Example without seq: a and b in group G, c in
        // none. i=0 opens G at col 0. At i=2 the group changes to null, so row 0, cols 0 to 1 are
        // merged. c spans both rows.
        for (int i = 0; i <= headerColumns.size(); i++) {
            int col = i + offset;
            ListColumnGroup group = i < headerColumns.size() ? groups.get(headerColumns.get(i).getKey()) : null;
            // Groups are compared by identity. If a group's columns are split by another column,
            // each piece becomes its own run, with its own merged region and its own group
            // caption.
            if (group != run) {
                // A run of a single column needs no merge. col - 1 > runStart means the run covers
                // at least two cells.
                if (run != null && col - 1 > runStart) {
                    sheet.addMergedRegion(new CellRangeAddress(0, 0, runStart, col - 1));
                }
                run = group;
                runStart = col;
            }
            if (i < headerColumns.size()) {
                String caption = String.valueOf(headerColumns.get(i).getValue());
                if (group == null) {
                    setCaptions(top, bottom, col, caption, "");
                } else {
                    // Only the first column of a run writes the group caption on the top row. The
                    // other top cells are left empty inside the merged region.
                    setCaptions(top, bottom, col, col == runStart ? group.getCaption() : "", caption);
                }
            }
        }
    }

    /**
     * The groups by column key; true when a group shows (no user settings, or "visible" 11).
     */
    private static boolean visibleGroups(BillList billList, Map<String, ListColumnGroup> groups) {
        boolean has = false;
        for (Control control : billList.getItems()) {
            // Only the control keyed "gridview" is searched for column groups.
            if (!"gridview".equals(control.getKey())) {
                continue;
            }
            for (Object item : ((ListGridView) control).getItems()) {
                if (item instanceof ListColumnGroup) {
                    ListColumnGroup group = (ListColumnGroup) item;
                    Map<String, Object> settings = group.getUserConfigColumnSettings();
                    // A group with no user settings always shows. Otherwise "visible" must equal
                    // Integer 11, so a Long or String 11 does not match.
                    if (settings == null || Integer.valueOf(11).equals(settings.get("visible"))) {
                        has = true;
                        // A field key found in two visible groups keeps the group put last.
                        group.getItems().forEach(field -> groups.put(field.getKey(), group));
                    }
                }
            }
        }
        return has;
    }

    /**
     * A column outside any group (bottom blank) spans both header rows.
     */
    private void setCaptions(Row top, Row bottom, int col, String topCaption, String bottomCaption) {
        setCell(top, col, topCaption);
        if (bottom != null) {
            setCell(bottom, col, bottomCaption);
            // An empty bottom caption merges rows 0 to 1 in this column. This holds for the seq
            // column and for every ungrouped column.
            if (bottomCaption.isEmpty()) {
                top.getSheet().addMergedRegion(new CellRangeAddress(0, 1, col, col));
            }
        }
    }

    private void setCell(Row row, int col, String text) {
        Cell cell = row.createCell(col);
        cell.setCellValue(text);
        cell.setCellStyle(context.getStyles().getHeadStyle());
    }

    /**
     * The property a column shows: "dept.name" is the name of the basedata dept refers to.
     */
    public static IDataEntityProperty propOf(DynamicObjectType type, String key) {
        // The limit of 2 splits "a.b.c" into "a" and "b.c". The recursion then resolves one level
        // per call.
        String[] split = key.split("\\.", 2);
        IDataEntityProperty prop = type.getProperty(split[0]);
        if (split.length > 1) {
            return prop instanceof BasedataProp
                    ? propOf(EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()), split[1]) : null;
        }
        return prop;
    }
}
