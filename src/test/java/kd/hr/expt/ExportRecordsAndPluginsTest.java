/*
 * Checks which records an export writes: list filters and select order, a caller's plugins given
 * through opPlugins, query entities, and list providers; it also checks which default plugins are
 * chosen for each entity. Most tests play only the first export of records_export.json with edited
 * params or list through playFirstExport.
 */
package kd.hr.expt;

import static kd.hr.expt.ExportByTemplateTest.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.expt.business.DefaultExportPluginService;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import standin.Store;

class ExportRecordsAndPluginsTest {
    /**
     * Header of every expected sheet; the rows follow it directly.
     */
    private static final String ROWS = "sheet: 员工\n工号\t姓名\t状态\n";

    /** A caller's plugin: keeps E003 and E004 and marks the names it exports. */
    public static class PickTwo implements HRExportPlugin {
        @Override
        public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
            // Copies the filters into a mutable list, adds a number in (E003, E004) filter and
            // sets them back, so the list's own filters still apply.
            List<QFilter> filters = new java.util.ArrayList<>(Arrays.asList(args.getqFilters()));
            filters.add(new QFilter("number", "in", new Object[]{"E003", "E004"}));
            args.setqFilters(filters.toArray(new QFilter[0]));
        }

        @Override
        public void afterQueryData(AfterQueryDataEventArgs args) {
            // Walks each result map down to its data objects by key and appends (改) to each name.
            args.getQueryDataList().forEach(item -> item.values().forEach(byPk -> byPk.values()
                    .forEach(o -> o.set("name", o.getString("name") + "(改)"))));
        }
    }

    /** Keeps the employees that have a contract: only the query entity knows them. */
    public static class WithContract implements HRExportPlugin {
        @Override
        public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
            // Replaces the filters instead of adding to them, so this single filter on the query
            // entity's field decides the keys.
            args.setqFilters(new QFilter[]{new QFilter("hrpi_contract.kind", "is not null", null)});
        }
    }

    public static class Failing implements HRExportPlugin {
        @Override
        public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
            // Thrown at the key query step; the export must end with the error tip and no file.
            throw new IllegalStateException("plugin failed");
        }
    }

    /** Plays the first export of records_export.json with changed confirm form params and list. */
    private static String playFirstExport(Consumer<JSONObject> params, Consumer<JSONObject> list) throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/records_export.json")));
        JSONArray steps = data.getJSONArray("steps");
        // params edits step 1's params and list edits the hrpi_emp list definition; only the first
        // six steps are kept, so one export runs.
        params.accept(steps.getJSONObject(1).getJSONObject("params"));
        list.accept(data.getJSONObject("lists").getJSONObject("hrpi_emp"));
        data.put("steps", new JSONArray(steps.subList(0, 6)));
        Path file = Files.createTempFile("records", ".json");
        Files.writeString(file, data.toJSONString());
        return play(file.toString());
    }

    @Test
    void filterAndSelectExportsFollowTheListFiltersAndOrder() throws Exception {
        String shown = play("examples/records_export.json");
        String[] downloads = shown.split("\\[download]");
        // Three downloads split the output into four parts; part 0 is the text before the first
        // download.
        assertEquals(4, downloads.length, shown);
        assertTrue(downloads[1].contains(ROWS + "E005\t钱七\t在职\nE004\t赵六\t在职\nE003\t王五\t在职\nE001\t张三\t在职\n[hies_exportprogress] progress"), shown);
        // The second export drops E004; the first and third list all four records in the same
        // order.
        assertTrue(downloads[2].contains(ROWS + "E005\t钱七\t在职\nE003\t王五\t在职\nE001\t张三\t在职\n[hies_exportprogress] progress"), shown);
        assertTrue(downloads[3].contains(ROWS + "E005\t钱七\t在职\nE004\t赵六\t在职\nE003\t王五\t在职\nE001\t张三\t在职\n"), shown);
    }

    @Test
    void callersPluginChangesTheRecordsAndTheirValues() throws Exception {
        String shown = playFirstExport(p -> p.put("opPlugins", PickTwo.class.getName()), list -> { });
        // Only E004 and E003 remain, in list order, each with the marked name.
        assertTrue(shown.contains(ROWS + "E004\t赵六(改)\t在职\nE003\t王五(改)\t在职\n[hies_exportprogress] progress"), shown);
    }

    @Test
    void queryEntityKeysComeThroughTheQueryEntityWithEitherProvider() throws Exception {
        Consumer<JSONObject> params = p -> {
            p.put("queryEntityId", "q_emp_contract");
            p.put("opPlugins", WithContract.class.getName());
        };
        // Only E005 and E003 have a contract, and the same rows must come whichever provider reads
        // the list.
        String expected = ROWS + "E005\t钱七\t在职\nE003\t王五\t在职\n[hies_exportprogress] progress";
        String shown = playFirstExport(params, list -> { });
        assertTrue(shown.contains(expected), shown);
        shown = playFirstExport(params, list -> list.put("provider", "kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider"));
        assertTrue(shown.contains(expected), shown);
    }

    @Test
    void nonStandardListProviderIsReadFromTheList() throws Exception {
        String shown = playFirstExport(p -> { }, list -> list.put("provider", "kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider"));
        assertTrue(shown.contains(ROWS + "E005\t钱七\t在职\nE004\t赵六\t在职\nE003\t王五\t在职\nE001\t张三\t在职\n"), shown);
    }

    @Test
    void failingPluginEndsTheExportWithTheErrorTip() throws Exception {
        String shown = playFirstExport(p -> p.put("opPlugins", Failing.class.getName()), list -> { });
        // A plugin failure shows the error tip with a traceId, and no download or file-coming tip
        // follows.
        assertTrue(shown.contains("任务处理异常！traceId:"), shown);
        assertFalse(shown.contains("[download]") || shown.contains("文件正在生成"), shown);
    }

    @Test
    void defaultPluginsOnlyForEntitiesThatNeedThem() {
        Store.settings = JSON.parseObject("{\"hisModelEntities\": [\"hrpi_a\"], \"hrPersonEntities\": [\"hrpi_b\"]}");
        // The order follows the plugins, not the input: the history model plugin for hrpi_a comes
        // before the person plugin for hrpi_b although hrpi_b is listed first, and hrpi_c adds
        // nothing.
        assertEquals(List.of("kd.hr.hies.formplugin.hismodel.HisModelComHRExptPlugin", "kd.hr.hies.formplugin.hrperson.HRPersonExptPlugin"),
                DefaultExportPluginService.getDefaultPlugins(List.of("hrpi_c", "hrpi_b", "hrpi_a"), null));
        // An entity in neither setting gives an empty list, not null.
        assertEquals(List.of(), DefaultExportPluginService.getDefaultPlugins(List.of("hrpi_c"), null));
    }
}
