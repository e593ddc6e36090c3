// Stand-in host: the start. Loads a data file into the stand-in platform and plays its steps as a user would.
/*
 * Usage: standin.Example <data-file.json>
 * The data file's "steps" array is carried out in order; after each step the program prints what the user
 * would see: forms opened (form id, caption, custom parameters), list rows, notifications, confirm boxes,
 * label texts, progress, closed forms, and each download with the rows of its workbook sheets.
 * Steps act on the current view: the newest open form that the step opened, else the one before.
 *   {"open": "<form id>", "params": {...}, "appId": "..."}   open a form; its parent is the current view
 *   {"openList": "<entity>"}                 open an entity's list page (see Forms for the "lists" section)
 *                                            either may give the page its id ("pageId"), as a page's own button
 *                                            passes it to the forms it opens (e.g. the progress form of an export by list)
 *   {"select": [pk, ...]} or {"select": "all"}   select rows of the current list
 *   {"set": "<field>", "value": v}           set a field's value ("entitypwd" also opens encrypted downloads)
 *   {"click": "<control key>"}               click a control
 *   {"answer": "Yes" | "No" | "Cancel" | "OK"}   answer the latest open confirm box
 *   {"tick": "untilDone"} or {"tick": n}     tick the progress bar every 200 ms until the export is finished
 *                                            (page cache "isfinished"), the form closed or 60 s passed; or n times
 *   {"close": true}                          close the current form as the user would
 *   {"hyperlink": pk}, {"rowClick": pk}      click a row's hyperlink / a row of the current list
 *   {"useView": "<form id>"}                 make the newest view of that form current (a closed one for the next step
 *                                            only: a click that reaches the form before it has gone)
 *   {"delete": "<entity>", "pk": pk}         someone else deletes a record
 *   {"task": "click" | "wait"}               click the newest global (background) task, or wait (60 s at most) until it ended
 *   {"service": "<method>", "appId": "...", "args": [...]}   call IExportService through the service dispatch
 *                                            (an arg "$task" is the task of the newest progress form)
 *   {"await": "$task"}                       wait for that task's result and print its download
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public final class Example {
    private static final Map<String, String> SHOWN = new HashMap<>();
    private static FormView current;
    private static String password;
    private static int printed;

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        play(Path.of(args[0]));
        System.exit(0);
    }

    /** Loads the data file and plays its steps, printing what the user sees. */
    public static void play(Path file) throws Exception {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Forms.VIEWS.clear();
        Forms.EVENTS.clear();
        SHOWN.clear();
        current = null;
        password = null;
        printed = 0;
        RequestContext.set(null);
        JSONArray steps = DataFile.load(file).getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println("== step " + (i + 1) + ": " + step.toJSONString());
            int before = Forms.VIEWS.size();
            try {
                run(step);
            } catch (Exception e) {
                System.out.println("[error] " + e);
                e.printStackTrace();
            }
            List<FormView> fresh = Forms.VIEWS.subList(before, Forms.VIEWS.size()).stream().filter(v -> !v.isClosed()).toList();
            if (!fresh.isEmpty()) {
                current = fresh.get(fresh.size() - 1);
            } else if (current != null && current.isClosed() && !step.containsKey("useView")) {
                current = Forms.VIEWS.stream().filter(v -> !v.isClosed()).reduce((a, b) -> b).orElse(null);
            }
            report();
        }
    }

    private static void run(JSONObject s) throws Exception {
        if (s.containsKey("open") || s.containsKey("openList")) {
            FormShowParameter p = s.containsKey("open") ? new FormShowParameter() : new ListShowParameter();
            p.setFormId(s.containsKey("open") ? s.getString("open") : s.getString("openList"));
            p.setAppId(s.getString("appId"));
            p.setPageId(s.getString("pageId"));
            if (s.getJSONObject("params") != null) {
                p.getCustomParams().putAll(s.getJSONObject("params"));
            }
            Forms.open(p, s.containsKey("open") ? current : null);
        } else if (s.containsKey("select")) {
            Object pks = s.get("select");
            Forms.select((ListView) current, pks instanceof List ? (List<?>) pks : List.of(), "all".equals(pks));
        } else if (s.containsKey("set")) {
            if ("entitypwd".equals(s.getString("set"))) {
                password = s.getString("value");
            }
            Forms.setValue(current, s.getString("set"), s.get("value"));
        } else if (s.containsKey("click")) {
            Forms.click(current, s.getString("click"));
        } else if (s.containsKey("answer")) {
            MessageBoxResult r = MessageBoxResult.valueOf(s.getString("answer"));
            if (!Forms.answer(current, r) && !Forms.answer(null, r)) {
                System.out.println("(no open confirm box)");
            }
        } else if (s.containsKey("tick")) {
            long end = System.currentTimeMillis() + 60000;
            boolean untilDone = "untilDone".equals(s.getString("tick"));
            for (int n = untilDone ? Integer.MAX_VALUE : s.getIntValue("tick"); n > 0 && Forms.tick(current); n--) {
                if (untilDone && ("true".equals(current.getPageCache().get("isfinished")) || System.currentTimeMillis() > end)) {
                    break;
                }
                Thread.sleep(200);
            }
        } else if (s.containsKey("close")) {
            Forms.close(current);
        } else if (s.containsKey("hyperlink")) {
            Forms.hyperlink((ListView) current, s.get("hyperlink"));
        } else if (s.containsKey("rowClick")) {
            Forms.rowClick((ListView) current, s.get("rowClick"));
        } else if (s.containsKey("useView")) {
            current = Forms.VIEWS.stream().filter(v -> v.getFormId().equals(s.getString("useView"))).reduce((a, b) -> b).orElse(current);
        } else if (s.containsKey("await")) {
            String path = MethodUtil.getTaskCachePath(lastTaskId(), "export", "result");
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
                Map<String, String> result = HRAppCache.get("hies").get(path, Map.class);
                if (result != null) {
                    System.out.println("[task " + lastTaskId() + "] " + result.keySet());
                    if (StringUtils.isNotBlank(result.get("filePatch"))) {
                        download(ExcelUtil.getDownloadUrl(result.get("filePatch"), null, null));
                    }
                    break;
                }
            }
        } else if (s.containsKey("delete")) {
            Store.DATA.get(s.getString("delete")).remove(Store.normalizeKey(s.get("pk")));
        } else if (s.containsKey("task")) {
            TaskInfo task = IEGlobalTaskUtil.TASKS.get(IEGlobalTaskUtil.TASKS.size() - 1);
            if ("click".equals(s.getString("task"))) {
                IEGlobalTaskUtil.click(task);
            }
            for (long end = System.currentTimeMillis() + 60000; "wait".equals(s.getString("task")) && !"done".equals(task.getStatus())
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
        } else if (s.containsKey("service")) {
            JSONArray a = s.getJSONArray("args");
            Object[] args = a == null ? new Object[0] : a.stream().map(x -> x instanceof Integer ? (Object) ((Integer) x).longValue()
                    : "$task".equals(x) ? Long.valueOf(lastTaskId()) : x).toArray();
            Object result = DispatchServiceHelper.invokeService("kd.hr.expt.servicehelper", s.getString("appId"), "IExportService",
                    s.getString("service"), args);
            System.out.println("[service] " + s.getString("service") + " -> " + JSON.toJSONString(result));
        }
    }

    /** Prints what happened since the last report, then the labels and progress that changed. */
    @SuppressWarnings("unchecked")
    private static void report() throws Exception {
        for (; printed < Forms.EVENTS.size(); printed++) {
            Forms.Event e = Forms.EVENTS.get(printed);
            String at = "[" + e.view().getFormId() + "] ";
            switch (e.kind()) {
                case "opened" -> System.out.println("[form opened] " + e.view().getFormId() + " \""
                        + e.view().getFormShowParameter().getCaption() + "\" " + e.payload());
                case "rows" -> ((List<List<String>>) e.payload()).forEach(r -> System.out.println(at + "row: " + String.join("\t", r)));
                case "confirm" -> {
                    Forms.Confirm c = (Forms.Confirm) e.payload();
                    System.out.println(at + "confirm: " + c.message() + " " + c.options() + (c.buttons() == null ? "" : " " + c.buttons()));
                }
                case "download" -> download((String) e.payload());
                case "closed" -> System.out.println(at + "closed");
                default -> System.out.println(at + e.kind() + ": " + e.payload());
            }
        }
        for (FormView v : Forms.VIEWS) {
            for (Control c : v.getControls()) {
                String text = c instanceof Label ? ((Label) c).getText()
                        : c instanceof ProgressBar ? String.valueOf(((ProgressBar) c).getPercent()) : null;
                String key = v.getPageId() + "/" + c.getKey();
                if (text != null && !text.equals(SHOWN.put(key, text))) {
                    System.out.println("[" + v.getFormId() + "] " + (c instanceof Label ? "label " : "progress ") + c.getKey() + ": " + text);
                }
            }
        }
    }

    /** The task of the newest progress form. */
    private static String lastTaskId() {
        return Forms.VIEWS.stream().map(v -> v.getPageCache().get("export_taskPKid")).filter(id -> id != null).reduce((a, b) -> b).orElse(null);
    }

    private static void download(String url) throws Exception {
        String file = null;
        for (String part : url.substring(url.indexOf('?') + 1).split("&")) {
            if (part.startsWith("file=")) {
                file = URLDecoder.decode(part.substring(5), StandardCharsets.UTF_8);
            }
        }
        Path path = Path.of(file);
        byte[] head = Files.readAllBytes(path);
        // an encrypted workbook is an OLE2 container, not a zip
        boolean locked = head.length > 1 && (head[0] & 0xff) == 0xD0 && (head[1] & 0xff) == 0xCF;
        System.out.println("[download] " + path.getFileName() + (locked ? " (opened with the password)" : ""));
        if (file.endsWith(".zip")) {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(path))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    System.out.println("entry: " + entry.getName());
                    printWorkbook(new ByteArrayInputStream(zip.readAllBytes()));
                }
            }
        } else {
            try (InputStream in = Files.newInputStream(path)) {
                printWorkbook(in);
            }
        }
    }

    private static void printWorkbook(InputStream in) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(in, password)) {
            for (Sheet sheet : wb) {
                System.out.println("sheet: " + sheet.getSheetName());
                for (Row row : sheet) {
                    StringJoiner cells = new StringJoiner("\t");
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        cells.add(formatter.formatCellValue(row.getCell(c)));
                    }
                    System.out.println(cells);
                }
            }
        }
    }
}
