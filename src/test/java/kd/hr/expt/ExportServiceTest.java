/*
 * Checks the export service by calling IExportService methods by name through
 * DispatchServiceHelper and by playing recorded scripts through ExportByTemplateTest.play, whose
 * text transcript the tests search. Three nested plugin classes are handed to the service by class
 * name, and each changes one event's arguments. The first two tests compare what the service
 * returns against what their plugin set. The last test rebuilds the example script around 200003
 * generated records and runs it once per execution model.
 */
package kd.hr.expt;

import static kd.hr.expt.ExportByTemplateTest.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hies.common.dto.Result;

class ExportServiceTest {

    /**
     * Changes every value the confirm event exposes, and the first test's expected map lists
     * exactly these six changes, so a setter changed here means changing that map too.
     */
    public static class RewriteTips implements HRExportPlugin {
        @Override
        public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
            // The entity description is read before the next call replaces it. With the two calls
            // swapped, the tips would begin with 全部员工 instead of 员工.
            args.setTips(args.getEntityNameDesc() + ": " + args.getTips());
            args.setEntityNameDesc("全部员工");
            args.setExtParams(args.getExtParams() + "&checked");
            args.setFormId("hrpi_staff");
            args.setQueryEntityId("q_staff");
            args.setCustomFileName("员工清单");
        }
    }

    public static class TwoFilters implements HRExportPlugin {
        @Override
        public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
            // Both filters are wrapped in an ArrayList so the list stays mutable; List.of alone
            // throws on any later add or clear.
            args.setqFilterList(new ArrayList<>(List.of(new QFilter("number", "like", "TPL%"), new QFilter("tmpltype", "=", "EXPT"))));
        }
    }

    /**
     * Caps each workbook at 100000 rows and picks serial mode unless extParams contains
     * "parallel". The large test passes "serial" or "parallel" as extParam to reach both branches,
     * and 200003 records then split as 100000, 100000 and 3.
     */
    public static class SplitRows implements HRExportPlugin {
        @Override
        public void afterInitContext(AfterInitContextArgs args) {
            args.setSplitExcelMaxRowCount(100000);
            args.setSerialModel(!args.getExtParams().contains("parallel"));
        }
    }

    private static long records(String shown) {
        // String.matches must match the whole line, so only lines holding just N, digits and a tab
        // count. These are the generated records' number cells (N1 to N200003), and header lines
        // are skipped.
        return shown.lines().filter(line -> line.matches("N\\d+\t")).count();
    }

    private static Result call(String method, Object arg) {
        // All service tests reach IExportService only through this dispatch, passing the method
        // name and one argument.
        return DispatchServiceHelper.invokeService("kd.hr.expt.servicehelper", "hrpi", "IExportService", method, arg);
    }

    @Test
    void confirmMessageComesBackAsThePluginsRewroteIt() {
        // listPlugins holds a class name, so the plugin must be loadable by name; RewriteTips is
        // public static with an implicit no-argument constructor for that.
        Result result = call("runConfirmPlugin", Map.of("formId", "hrpi_emp", "extParam", "scope=all", "displayName", "员工",
                "content", "确认导出？", "listPlugins", RewriteTips.class.getName()));
        // Traced from the plugin: content 确认导出？ becomes "员工: 确认导出？" because displayName 员工 was
        // prefixed before being replaced, and extParam scope=all gains "&checked".
        assertEquals(Map.of("content", "员工: 确认导出？", "displayName", "全部员工", "extParam", "scope=all&checked", "formId", "hrpi_staff",
                "queryEntityId", "q_staff", "customFileName", "员工清单"), result.getData());
    }

    @Test
    void templateListFiltersComeBackSerialized() {
        Result result = call("beforeShowTemplateSelectListEvent", Map.of("entityId", "hrpi_emp", "opPlugins", TwoFilters.class.getName()));
        // The returned data is the event arguments object itself, so its filter fields can be read
        // directly.
        BeforeShowTemplateSelectListEventArgs args = (BeforeShowTemplateSelectListEventArgs) result.getData();
        // Expected as one serialized string per filter, in the order the plugin set them, with the
        // live list left empty.
        assertEquals(List.of(new QFilter("number", "like", "TPL%").toSerializedString(), new QFilter("tmpltype", "=", "EXPT").toSerializedString()),
                args.getqFilterListStr());
        assertTrue(args.getqFilterList().isEmpty());
    }

    @Test
    void submittedTaskIsRecoveredAndUnknownTaskFails() throws Exception {
        String shown = play("examples/service_calls.json");
        // An unknown plugin class name is expected as a failed Result with code 999, not as a
        // thrown exception.
        assertTrue(shown.contains("[service] runConfirmPlugin -> {\"code\":\"999\",\"msg\":\"cannot load export plugin no.such.ExportPlugin\",\"success\":false}"), shown);
        // A split with limit -1 keeps trailing empty pieces, so three pieces means the two-row
        // workbook appears exactly twice in the transcript: once for the submitted task and once
        // for the recovered one.
        assertEquals(3, shown.split("工号\t姓名\nE001\t张三\nE002\t李四\n", -1).length, shown);
        // Recovering task 42, which the script does not hold, is expected to return code 404.
        assertTrue(shown.contains("recoveryTask -> {\"code\":\"404\",\"msg\":\"no export task 42\",\"success\":false}"), shown);
    }

    @Test
    @Timeout(300)
    void largeExportIsSplitIntoWorkbooksOfOneDownloadInEitherModel() throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/service_calls.json")));
        JSONArray records = new JSONArray();
        // 200003 = 2 × 100000 + 3, so with the SplitRows cap the rows fill three workbooks.
        for (int i = 1; i <= 200003; i++) {
            records.add(Map.of("id", i, "number", "N" + i));
        }
        data.getJSONObject("records").put("hrpi_emp", records);
        for (String model : new String[]{"serial", "parallel"}) {
            // tplInfo is JSON text nested inside JSON, hence the escaped quotes.
            JSONObject params = JSON.parseObject("{\"tplInfo\": \"{\\\"tplPkId\\\":8001}\", \"formId\": \"hrpi_emp\", \"exportFileName\": \"员工\"}");
            params.put("opPlugins", SplitRows.class.getName());
            params.put("extParam", model);
            // Steps are reset on each pass and the open step is put in front of untilDone. Without
            // the reset, the second pass would also replay the first pass's open.
            data.put("steps", JSON.parseArray("[{\"tick\": \"untilDone\"}]"));
            data.getJSONArray("steps").add(0, Map.of("open", "hies_exportprogress", "params", params));
            Path file = Files.createTempFile("large", ".json");
            Files.writeString(file, data.toJSONString());
            String shown = play(file.toString());
            // On failure only the last 2000 characters are shown, because the full transcript
            // holds over 200000 lines.
            assertTrue(shown.contains("[download] 员工.zip\nentry: 员工.xlsx\nsheet: 员工\n工号\t姓名\n"), shown.substring(Math.max(0, shown.length() - 2000)));
            // Workbooks after the first are named with (2) and (3). Their offsets cut the
            // transcript into one part per workbook.
            int second = shown.indexOf("entry: 员工(2).xlsx\nsheet: 员工\n工号\t姓名\n");
            int third = shown.indexOf("entry: 员工(3).xlsx\nsheet: 员工\n工号\t姓名\n");
            // If an entry is missing, indexOf gives -1 and substring throws, so a missing workbook
            // also fails here.
            assertEquals(List.of(100000L, 100000L, 3L), List.of(records(shown.substring(0, second)), records(shown.substring(second, third)),
                    records(shown.substring(third))), model);
            assertTrue(shown.contains("共导出 200003 条数据"), model);
            // Row order N1 to N200003 is asserted only for the serial model; for parallel, only
            // the counts per workbook are checked.
            if (model.equals("serial")) {
                assertEquals(IntStream.rangeClosed(1, 200003).mapToObj(i -> "N" + i).toList(),
                        shown.lines().filter(line -> line.matches("N\\d+\t")).map(String::trim).toList());
            }
        }
    }
}
