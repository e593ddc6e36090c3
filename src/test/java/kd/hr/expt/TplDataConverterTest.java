/*
 * Checks ExportTplDataConverter in two ways. One replays se_export.json after changing its first
 * template record through playChanged. The other calls the converter's static methods directly, on
 * records that DataFile.load and Store.load read from the same example. Played tests assert on the
 * transcript text. Direct tests assert on the row maps, the row-to-key map and the field maps the
 * converter fills or trims.
 */
package kd.hr.expt;

import static kd.hr.expt.ExportByTemplateTest.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.hr.expt.core.convert.ExportTplDataConverter;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.LocalTplPaser;
import kd.hr.impt.business.template.ExportTplDataConvertParam;
import standin.DataFile;
import standin.Store;

class TplDataConverterTest {

    /** Plays se_export.json with its template changed. */
    private static String playChanged(Consumer<JSONObject> change) throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/se_export.json")));
        // Only the first template record is handed to the change; it is then written to a temp
        // file, because play takes a path.
        change.accept(data.getJSONObject("records").getJSONArray("hies_diaetplconf").getJSONObject(0));
        Path file = Files.createTempFile("export", ".json");
        Files.writeString(file, data.toJSONString());
        return play(file.toString());
    }

    private static JSONObject treeRow(JSONObject tpl, String fieldnumber) {
        JSONArray rows = tpl.getJSONArray("tpltreeentryentity");
        // get() throws NoSuchElementException when the example has no such field, so a renamed
        // field fails loudly here.
        return rows.stream().map(JSONObject.class::cast).filter(r -> fieldnumber.equals(r.getString("fieldnumber"))).findFirst().get();
    }

    @Test
    void fillParentCopiesTheRecordCellsIntoItsEntryRows() throws Exception {
        String shown = playChanged(tpl -> tpl.put("isfillparent", true));
        // With isfillparent, each education entry row repeats the employee's cells in front of its
        // own, instead of leaving them empty.
        assertTrue(shown.contains("E001\t张三\t30\t12,000.50\t1994-03-15\t是\tD01##研发部\t男\t清华大学\t硕士\t2019-07-01\n"), shown);
    }

    @Test
    void displayFormatTakesTheFieldScaleAndDropsTrailingZerosWhenAsked() throws Exception {
        String shown = playChanged(tpl -> {
            treeRow(tpl, "salary").put("displayformat", "#,##0.0000");
            treeRow(tpl, "salary").put("nodisplayscalezero", true);
            treeRow(tpl, "age").put("displayformat", "000");
        });
        // Pattern 000 pads age 30 to 030. Salary 12,000.50 under #,##0.0000 with trailing zeros
        // dropped shows as 12,000.5.
        assertTrue(shown.contains("E001\t张三\t030\t12,000.5\t"), shown);
        // 9,800 loses all its zeros, including the decimal point.
        assertTrue(shown.contains("E002\t李四\t026\t9,800\t"), shown);
    }

    @Test
    void anotherModuleConvertsRecordsWithTheTemplateFormats() throws Exception {
        DataFile.load(Path.of("examples/se_export.json"));
        DynamicObject tpl = Store.load("hies_diaetplconf", 1001L);
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            ExportDataWriterFormat format = new ExportDataWriterFormat("hrpi_employee", true, false);
            // Columns are given indexes 0 and 1. Dept is written by its number attribute, so the
            // expected values are D02 and D01, not department names.
            format.getFields().put("name", LocalTplPaser.newField(Store.type("hrpi_employee").getProperty("name"), "name", 0, null, null, "姓名"));
            format.getFields().put("dept", LocalTplPaser.newField(Store.type("hrpi_employee").getProperty("dept"), "dept", 1, "number", null, "部门"));
            DynamicObject[] records = {Store.load("hrpi_employee", 2L), Store.load("hrpi_employee", 3L)};
            // Currency format at scale 2; the null arguments are passed as such.
            ExportTplDataConvertParam param = new ExportTplDataConvertParam(records, format, new ExportSheetStyle(wb, tpl), tpl,
                    null, null, false, new FormatObject(new CurrencyFormatObject(2)));
            param.setEntityData(true);
            List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
            Map<Integer, Map<String, Object>> rowPkIds = new HashMap<>();
            // Fills one map per record, keyed by column index with the cell under "val", and fills
            // rowPkIds keyed by sheet row. The expected keys 1 and 2 map employees 2 and 3 (李四 and
            // 王五).
            ExportTplDataConverter.convertForReflect(param, rows, rowPkIds, new HashMap<>());
            assertEquals(List.of("李四", "D02", "王五", "D01"), List.of(rows.get(0).get(0).get("val"), rows.get(0).get(1).get("val"),
                    rows.get(1).get(0).get("val"), rows.get(1).get(1).get("val")));
            assertEquals(Map.of(1, Map.of("hrpi_employee", 2L), 2, Map.of("hrpi_employee", 3L)), rowPkIds);
        }
    }

    @Test
    void filterFillFieldKeepsOnlyTheFieldsFilledByCondition() throws Exception {
        DataFile.load(Path.of("examples/se_export.json"));
        DynamicObject tpl = Store.load("hies_diaetplconf", 1001L);
        // Marks the name and school tree rows as imported and fetched by condition; the filter
        // below is expected to keep fields like these.
        tpl.getDynamicObjectCollection("tpltreeentryentity").stream()
                .filter(row -> "name".equals(row.getString("fieldnumber")) || "school".equals(row.getString("fieldnumber")))
                .forEach(row -> {
                    row.set("isimport", true);
                    row.set("iscondgetdata", true);
                });
        ExportDataWriterFormat main = new ExportDataWriterFormat("hrpi_employee", true, false);
        for (String key : new String[]{"name", "number", "remark_tag", "name.zh_CN", "title.zh_CN"}) {
            Map<String, Object> field = new HashMap<>();
            // Gives each key an input type: remark_tag is large text, the dotted keys are
            // multilingual, and the rest are varchar.
            field.put("InputType", key.endsWith("_tag") ? "largetext" : key.contains(".") ? "multilang" : "varchar");
            main.getFields().put(key, field);
        }
        ExportDataWriterFormat entry = new ExportDataWriterFormat("eduentry", false, true);
        for (String key : new String[]{"school", "school.name", "degree"}) {
            entry.getFields().put(key, new HashMap<>());
        }
        // The entry format hangs under main, so a single call with List.of(main) must also trim
        // the entry's fields.
        main.getNext().add(entry);
        ExportTplDataConverter.filterFillField(List.of(main), tpl);
        // Expected kept: name, number and name.zh_CN; dropped: remark_tag and title.zh_CN. The
        // list comparison relies on getFields keeping insertion order.
        assertEquals(List.of("name", "number", "name.zh_CN"), new ArrayList<>(main.getFields().keySet()));
        // In the entry, school and school.name stay and degree, which was not marked, is dropped.
        assertEquals(List.of("school", "school.name"), new ArrayList<>(entry.getFields().keySet()));
    }
}
