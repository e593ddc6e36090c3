/*
 * Plays form scripts for the template picker, password dialog, progress form and confirm forms,
 * then checks the printed events. Some tests cut a script's steps, add steps, and play a temp
 * copy. The last test also calls ExportCallBack directly and reads the final entry of
 * Forms.EVENTS.
 */
package kd.hr.expt;

import static kd.hr.expt.ExportByTemplateTest.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.expt.business.ExportCallBack;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import standin.Forms;

class ExportFormsTest {
    private static final String RULE_TIP = "[hies_entitypwd] tip: 不符合密码规则";

    /**
     * Splitting with limit -1 keeps trailing empty parts, so the count is pieces minus one: "a|b|"
     * with "|" gives 3 pieces, so 2; Pattern.quote makes the part literal.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void templatePickerShowsPermittedTemplatesNewestFirstAndOpensTheNextForm() throws Exception {
        String shown = play("examples/forms_picker.json");
        assertTrue(shown.contains("[form opened] hies_expttplselect \"按导入模板导出\""), shown);
        assertTrue(shown.contains("[form opened] hies_expttplselect \"按导出模板导出\""), shown);
        assertTrue(shown.contains("[hies_expttplselect] row: 编码\t名称\t修改时间\n"), shown);
        // Checks newest first: TPL_NEW, then the full template, then TPL_OLD; newest > 0 also
        // fails when TPL_NEW is missing, since indexOf gives -1.
        int newest = shown.indexOf("row: TPL_NEW");
        int full = shown.indexOf("row: hrpi_emp\t全量模板");
        assertTrue(newest > 0 && newest < full && full < shown.indexOf("row: TPL_OLD"), shown);
        assertTrue(shown.contains("[hies_expttplselect] tip: 请先选择模板。"), shown);
        assertTrue(shown.contains("[form opened] hies_diaetplconf \"Export template\" {} pk 6001 VIEW"), shown);
        assertTrue(shown.contains("[hies_expttplselect] error: 请检查，数据已被删除。"), shown);
        assertTrue(shown.contains("[form opened] hies_entitypwd"), shown);
        // From the TPL_DEPT row on, no password dialog opens; that template goes straight to the
        // progress form and exports.
        String lone = shown.substring(shown.indexOf("row: TPL_DEPT"));
        assertFalse(lone.contains("hies_entitypwd"), lone);
        assertTrue(lone.contains("[form opened] hies_exportprogress") && lone.contains("sheet: 部门\n名称\n研发部\n"), lone);
    }

    @Test
    void passwordDialogKeepsBadPasswordsAndExportsWithAGoodOne() throws Exception {
        String shown = play("examples/forms_picker.json");
        // Only the text from the dialog opening up to the TPL_DEPT row is checked, so these checks
        // cover this one dialog's run.
        String dialog = shown.substring(shown.indexOf("[form opened] hies_entitypwd"), shown.indexOf("row: TPL_DEPT"));
        assertTrue(dialog.contains("[hies_entitypwd] tip: 密码不能为空。\n"), dialog);
        // Exactly one rule tip, and it comes before the progress form, so the rejected password
        // did not start an export.
        assertEquals(1, count(dialog, RULE_TIP), dialog);
        assertTrue(dialog.indexOf(RULE_TIP) < dialog.indexOf("[form opened] hies_exportprogress"), dialog);
        // The password shows JSON-escaped inside a printed string param.
        assertTrue(dialog.contains("\\\"entityPwd\\\":\\\"Ab1#cd\\\""), dialog);
        assertTrue(dialog.contains("[hies_entitypwd] closed\n"), dialog);
        assertTrue(dialog.contains(".xlsx (opened with the password)\nsheet: 员工\n工号\t姓名\nE001\t张三\nE002\t李四\n"), dialog);
    }

    @Test
    void progressFormCancelsMovesToBackgroundAndDownloadsAgain() throws Exception {
        String shown = play("examples/forms_progress.json");
        assertTrue(shown.contains("[hies_exportprogress] confirm: 确认要终止导出任务？ OKCancel\n"), shown);
        // Two stop notices, with the repeated stop rejected by a tip in between.
        assertEquals(2, count(shown, "[hies_expttplselect] success: 已通知系统终止导出。"), shown);
        assertTrue(shown.contains("[hies_exportprogress] tip: 任务已终止，无法多次终止。"), shown);
        assertTrue(shown.contains("confirm: 正在准备导出数据，确认终止吗？ OKCancel {2=终止, 6=转入后台}"), shown);
        // No file downloads before the script's tobackgroud step.
        assertFalse(shown.substring(0, shown.indexOf("\"tobackgroud\"")).contains("[download]"), shown);
        assertTrue(shown.contains("[hies_exportprogress] confirm: 确认要把导出转为后台执行？"), shown);
        assertTrue(shown.contains("[hrpi_emp] success: 后台导出任务“花名册_"), shown);
        assertEquals(2, count(shown, "已完成，共导出 3 条数据"), shown);
        // Four downloads in the script print the same three-row sheet.
        assertEquals(4, count(shown, "sheet: 员工\n工号\t姓名\nE001\t张三\nE002\t李四\nE003\t王五\n"), shown);
        assertTrue(shown.contains("[form opened] hies_taskhistory \"hies_taskhistory\" {\"oprType\":\"export\",\"oprFormId\":\"hrpi_emp\"}"), shown);
        // The script ends with the close click closing the progress form.
        assertTrue(shown.endsWith("{\"click\":\"close\"}\n[hies_exportprogress] closed\n"), shown);
    }

    /** Holds the export a second, so that the file name is clicked while it runs. */
    public static class Slow implements HRExportPlugin {
        /**
         * Sleeps on the key query step; if interrupted, it restores the interrupt flag and
         * returns.
         */
        @Override
        public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    void fileNameClickedWhileTheExportRunsSaysTheFileIsComing() throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/forms_progress.json")));
        // Keeps the first four steps, sets Slow as the op plugin of step 1, then adds a file name
        // click and a wait until the export is done.
        JSONArray steps = new JSONArray(data.getJSONArray("steps").subList(0, 4));
        steps.getJSONObject(1).getJSONObject("params").put("opPlugins", Slow.class.getName());
        steps.add(JSON.parseObject("{\"click\": \"exportfilename\"}"));
        steps.add(JSON.parseObject("{\"tick\": \"untilDone\"}"));
        data.put("steps", steps);
        Path file = Files.createTempFile("forms", ".json");
        Files.writeString(file, data.toJSONString());
        String shown = play(file.toString());
        // The click lands while Slow holds the export, so the tip is printed instead of a
        // download.
        assertTrue(shown.contains("{\"click\":\"exportfilename\"}\n[hies_exportprogress] tip: 文件正在生成，生成成功后将会自动下载。\n"), shown);
        assertTrue(shown.contains("sheet: 员工\n工号\t姓名\nE001\t张三\nE002\t李四\nE003\t王五\n"), shown);
    }

    @Test
    void confirmFormsOpenThePickerWithThePermittedTemplates() throws Exception {
        String shown = play("examples/forms_confirm.json");
        // The single-entity picker lists two templates with an empty modified time column before
        // step 4 starts.
        assertTrue(shown.contains("[hies_expttplselect] row: EMP_A\t员工\t\n[hies_expttplselect] row: EMP_CONTRACT\t员工合同\t\n== step 4"), shown);
        // The multi-entity picker lists each template with every entity it covers, joined by
        // commas.
        assertTrue(shown.contains("[hies_multiexpttplseleexpt] row: EMP_A\t员工\t员工\n"
                + "[hies_multiexpttplseleexpt] row: EMP_CONTRACT\t员工合同\t员工,劳动合同,学历\n"
                + "[hies_multiexpttplseleexpt] row: hrpi_edu\t全量模板\t学历\n== step 8"), shown);
        assertTrue(shown.contains("[hies_multiexpttplselect] row: hrpi_edu\t全量模板\t学历\n[hies_multiexpttplselect] row: CONTRACT\t合同\t合同\n"), shown);
        assertTrue(shown.contains("[form opened] hies_multiexportprogress"), shown);
        assertTrue(shown.contains("sheet: 员工\n工号\t姓名\nE001\t张三\nE002\t李四\n"), shown);
    }

    @Test
    void passwordRulesAndAFailedBackgroundExport() throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/forms_picker.json")));
        JSONArray steps = new JSONArray(data.getJSONArray("steps").subList(0, 15));
        // Each password is set and then confirmed with btnok after the first 15 steps.
        for (String pwd : new String[]{"   ", "Ab1#cde", "Ab1#中d", "ab1#cd", "Abc#de"}) {
            steps.add(JSON.parseObject("{\"set\": \"entitypwd\"}").fluentPut("value", pwd));
            steps.add(JSON.parseObject("{\"click\": \"btnok\"}"));
        }
        data.put("steps", steps);
        Path file = Files.createTempFile("forms", ".json");
        Files.writeString(file, data.toJSONString());
        String shown = play(file.toString());
        // Across the script, the empty tip shows twice and the rule tip four times, and the
        // progress form never opens.
        assertEquals(2, count(shown, "tip: 密码不能为空。"), shown);
        assertEquals(4, count(shown, RULE_TIP), shown);
        assertFalse(shown.contains("hies_exportprogress"), shown);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("hies_exportprogress");
        TaskInfo task = new TaskInfo();
        task.setName("花名册");
        // Calls the callback directly with a progress-form view, a task named 花名册, and
        // sysTerminator "true"; the last recorded form event must be the error that names the
        // task.
        new ExportCallBack().callBack(new FormView(p, null), task, Map.of("sysTerminator", "true"));
        Forms.Event last = Forms.EVENTS.get(Forms.EVENTS.size() - 1);
        assertEquals("error", last.kind());
        assertEquals("后台导出任务“花名册”处理异常，请联系管理员。", last.payload());
    }
}
