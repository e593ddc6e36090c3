/*
 * Plays list exports from examples/list_export.json through ExportByTemplateTest.play and checks
 * the printed workbook: grouped headers, the sequence column, number formatting with and without
 * zeros shown, and a select export. Two tests edit the JSON in memory and play a temp copy of it.
 */
package kd.hr.expt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ExportByListTest {

    @Test
    void listExportWritesGroupedHeaderSequenceAndListFormatting() throws Exception {
        String shown = ExportByTemplateTest.play("examples/list_export.json");
        // The 薪酬 group spans 月薪 and 奖金, which takes two header rows; the sequence column counts 1
        // to 3 in list order; numbers get thousands separators with trailing decimal zeros
        // trimmed, for example 12,000.5 and 800.1.
        assertTrue(shown.contains("[download] 员工列表.xlsx\nsheet: 员工列表\n"
                + "序号\t工号\t姓名\t部门\t薪酬\t\t请假天数\t入职日期\n"
                + "\t\t\t\t月薪\t奖金\t\t\n"
                + "1\tE003\t王五\t研发部\t\t800.1\t\t2019-06-20\n"
                + "2\tE002\t李四\t人事部\t9,800\t1,500.25\t3\t2021-11-02\n"
                + "3\tE001\t张三\t研发部\t12,000.5\t0\t\t2020-03-15\n"), shown);
        assertTrue(shown.contains("导出完成，共导出 3 条数据"), shown);
    }

    @Test
    void listWithoutGroupOrSequenceKeepsOneHeaderRowAndTrailingZerosWhenShown() throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/list_export.json")));
        JSONObject list = data.getJSONObject("lists").getJSONObject("hrpi_staff");
        // Without columnGroups there is one header row, and removing the first column removes 序号;
        // with showZero on, two decimals are kept, so 800.1 becomes 800.10 and 9,800 becomes
        // 9,800.00.
        list.remove("columnGroups");
        list.getJSONArray("columns").remove(0);
        list.put("showZero", true);
        Path file = Files.createTempFile("list_export", ".json");
        Files.writeString(file, data.toJSONString(), StandardCharsets.UTF_8);
        String shown = ExportByTemplateTest.play(file.toString());
        assertTrue(shown.contains("sheet: 员工列表\n工号\t姓名\t部门\t月薪\t奖金\t请假天数\t入职日期\n"
                + "E003\t王五\t研发部\t\t800.10\t\t2019-06-20\n"
                + "E002\t李四\t人事部\t9,800.00\t1,500.25\t3\t2021-11-02\n"), shown);
    }

    @Test
    void selectedRowsByListComeInListOrderWithComboNames() throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/list_export.json")));
        JSONArray fields = data.getJSONObject("entities").getJSONObject("hrpi_staff").getJSONArray("fields");
        fields.remove(1); // an entity without a name field
        // Adds a combo field; every record gets R, then records[0] gets P, so the sheet must show
        // the item names Running and Planning, not the codes.
        fields.add(JSON.parseObject("{\"key\": \"state\", \"name\": \"状态\", \"type\": \"combo\", \"items\": {\"R\": \"Running\", \"P\": \"Planning\"}}"));
        data.getJSONObject("records").getJSONArray("hrpi_staff").forEach(r -> ((JSONObject) r).put("state", "R"));
        data.getJSONObject("records").getJSONArray("hrpi_staff").getJSONObject(0).put("state", "P");
        data.getJSONObject("lists").getJSONObject("hrpi_staff").put("columns", List.of("number", "state"));
        data.getJSONObject("lists").getJSONObject("hrpi_staff").remove("columnGroups");
        // Inserts a step selecting rows 1 and 3 at index 1, which moves the export step to index
        // 2, where exportType becomes Select.
        data.getJSONArray("steps").add(1, Map.of("select", List.of(1, 3)));
        data.getJSONArray("steps").getJSONObject(2).getJSONObject("params").put("exportType", "Select");
        Path file = Files.createTempFile("list_select", ".json");
        Files.writeString(file, data.toJSONString(), StandardCharsets.UTF_8);
        String shown = ExportByTemplateTest.play(file.toString());
        // Only E003 and E001 appear, in list order, and the sheet ends before the progress output;
        // records[0] is E001, which the list shows last.
        assertTrue(shown.contains("sheet: 员工列表\n工号\t状态\nE003\tRunning\nE001\tPlanning\n[hies_exportprogress]"), shown);
        assertTrue(shown.contains("导出完成，共导出 2 条数据"), shown);
    }
}
