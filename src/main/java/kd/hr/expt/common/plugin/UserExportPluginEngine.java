/*
 * Dispatches named export events to the user plugins attached to an export. A static map ties each
 * event name to an action that walks the plugin list in order. Each action calls the matching
 * HRExportPlugin method with the argument object cast to that event's type. The two
 * fireUserPluginEvent overloads look up the action and time it: one reports to the export's
 * monitor, the other only logs.
 */
package kd.hr.expt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class UserExportPluginEngine {

    private static final Log log = LogFactory.getLog(UserExportPluginEngine.class);

    /**
     * Filled once in the instance initializer of an anonymous HashMap subclass and only read after
     * that. Keys are case-sensitive and must match the eventMethod that callers pass exactly,
     * including the capital A in AfterQueryRefBd. Each action casts params to one event type, so
     * passing the wrong class throws ClassCastException. Every plugin receives the same args
     * object, so one plugin's changes are visible to the plugins after it.
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, BiConsumer<List<HRExportPlugin>, AbstractEventArgs>> actionMappings = new HashMap<String, BiConsumer<List<HRExportPlugin>, AbstractEventArgs>>() {
        private static final long serialVersionUID = 7205964639915037565L;

        {
            put("afterLoadUserPlugin", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin
                    .afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params)));
            put("beforeShowConfirmMessage", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin
                    .beforeShowConfirmMessage((BeforeShowConfirmMessageEventArgs) params)));
            put("beforeShowTemplateSelectList", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin
                    .beforeShowTemplateSelectList((BeforeShowTemplateSelectListEventArgs) params)));
            put("beforeQueryPrimaryKeys", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin
                    .beforeQueryPrimaryKeys((BeforeQueryPrimaryKeysEventArgs) params)));
            put("afterQueryData", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin
                    .afterQueryData((AfterQueryDataEventArgs) params)));
            put("beforeCreateHeaderColumn", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin
                    .beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params)));
            // Casting through Object lets this compile even though BeforeQueryRefBdEventArgs
            // extends BaseBeforeQueryRefBdEventArgs rather than ExportBaseEventArgs. The type is
            // still checked at run time.
            put("beforeQueryRefBd", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin
                    .beforeQueryRefBd((BeforeQueryRefBdEventArgs) (Object) params)));

            put("AfterQueryRefBd", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin
                    .afterQueryRefBd((AfterQueryRefBdEventArgs) (Object) params)));
            put("beforeWriteData",(plugins,params)->plugins.forEach(userExportPlugin -> userExportPlugin
            		.beforeWriteData((BeforeWriteDataEventArgs) params)));
            // Unlike the other entries, params here must be an AfterInitContextDto. For each
            // plugin, a fresh AfterInitContextArgs is built from the context's current values, the
            // plugin runs, and every value is written back before the next plugin. Plugins
            // therefore form a chain in which each sees the changes made by those before it.
            // Because the setters validate their input, a missing or out-of-range
            // queryStandexpense or splitExcelMaxRowCount in the ext options throws KDBizException
            // before the first plugin runs.
            put("afterInitContext",(plugins, params) -> {
            	for (HRExportPlugin userExportPlugin : plugins) {
            		AfterInitContextDto dto = (AfterInitContextDto)params;
            		ExportContext exportContext = dto.getExportContext();
            		AfterInitContextArgs args = new AfterInitContextArgs(exportContext);
            		args.setSerialModel(exportContext.isSerialModel());
            		args.setQueyStandExpense((Integer)exportContext.getExtOption().get("queryStandexpense"));
            		args.setFilterToSelectByList((Boolean)exportContext.getExtOption().get("isFilterToSelectByList"));
            		args.setAllowUseTempTableBySelect((Boolean)exportContext.getExtOption().get("allowUseTempTableBySelect"));
            		args.setSplitExcelMaxRowCount((Integer)exportContext.getExtOption().get("splitExcelMaxRowCount"));
            		args.setCusQueryMaxThread(exportContext.getCusQueryMaxThread());
            		userExportPlugin.afterInitContext(args);
            		exportContext.setSerialModel(args.isSerialModel());
            		exportContext.getExtOption().put("queryStandexpense", args.getQueyStandExpense());
            		exportContext.getExtOption().put("isFilterToSelectByList",args.getFilterToSelectByList());
            		exportContext.getExtOption().put("allowUseTempTableBySelect",args.getAllowUseTempTableBySelect());
            		exportContext.getExtOption().put("splitExcelMaxRowCount",args.getSplitExcelMaxRowCount());
            		exportContext.setCusQueryMaxThread(args.getCusQueryMaxThread());
            	}
            });
        }
    };

    /**
     * Returns at once when the export has no plugins. An eventMethod that is not in the map makes
     * get return null, and the call throws NullPointerException. Any failure, including one thrown
     * by a plugin, adds 1 to pluginExceptionCount and is rethrown unchanged. The finally block
     * still runs, so a call taking longer than 100 ms (for example 150 ms) is recorded under the
     * event name, while one taking 100 ms or less is not.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void fireUserPluginEvent(ExportStart exportStart, String eventMethod, AbstractEventArgs params) {
        List<HRExportPlugin> userPluginInstances = exportStart.getExportContext().getUserPluginInstances();
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        try {
            actionMappings.get(eventMethod).accept(userPluginInstances, params);
        } catch (Throwable e) {
            exportStart.getMonitor().addOtherTotalCount("pluginExceptionCount", 1);
            throw e;
        } finally {
            long expense = System.currentTimeMillis() - start;
            if (expense > 100) {
                exportStart.getMonitor().addExpenseStatistics(eventMethod, expense,false);
            }
        }
    }

    /**
     * Same dispatch for callers that hold a plugin list but no ExportStart. Nothing goes to a
     * monitor, exceptions propagate without being counted, and only calls taking over 100 ms are
     * logged.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void fireUserPluginEvent(List<HRExportPlugin> userPluginInstances, String eventMethod, AbstractEventArgs params) {
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        actionMappings.get(eventMethod).accept(userPluginInstances, params);

        long expense = System.currentTimeMillis() - start;
        if (expense > 100) {
            log.info("fireUserPluginEvent_expense:" + expense);
        }
    }


}
