/*
 * Exposes export operations as a service. New and recovered tasks go to the ExportTaskDispatcher
 * singleton, while two methods run user export plugins and return what they produced. Every method
 * except recoveryTask catches failures and returns a Result with success false, code 999 and the
 * exception message instead of throwing. Plugins come from an opPlugins string plus a
 * comma-separated listPlugins string, resolved through UserExportPluginUtil before events are
 * fired by name.
 */
package kd.hr.expt.mservice;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.common.util.UserExportPluginUtil;
import kd.hr.expt.core.init.ExportTaskDispatcher;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.common.dto.Result;

public class ExportServiceImpl implements IExportService {

    private static Log log = LogFactory.getLog(ExportServiceImpl.class);

    /**
     * 接收到导出任务
     */
    @Override
    public Result submitNewTask(Map<String, Object> params) {
        // Created before the call so a failure still has a Result to mark; on success it is
        // replaced by the dispatcher's Result. Throwable is caught, so errors as well as
        // exceptions are reported as code 999.
        Result result = new Result();
        try {
            result = ExportTaskDispatcher.getInstance().receivedNewTask(params);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setMsg(e.getMessage());
            result.setCode("999");
        }
        return result;
    }

    /**
     * 导出任务恢复
     */
    @Override
    public Result recoveryTask(Long taskPkid) {
        // No catch here: anything the dispatcher throws reaches the caller.
        return ExportTaskDispatcher.getInstance().recoveryTask(taskPkid);
    }

    @Override
    public Result runConfirmPlugin(Map<String,Object> mapParam) {
        Result result = new Result();
        // Starts as success; only the catch below sets it to false.
        result.setSuccess(true);
        try {
            String pageId = (String) mapParam.get("pageId");
            String formId = (String) mapParam.get("formId");
            String queryEntityId = (String) mapParam.get("queryEntityId");
            String extParam = (String) mapParam.get("extParam");
            String opPlugins = (String) mapParam.get("opPlugins");
            String listPlugins = (String) mapParam.get("listPlugins");

            // A blank listPlugins leaves an empty array, so an empty list is passed on.
            String[] splitPl = new String[0];
            if (StringUtils.isNotBlank(listPlugins)) {
                splitPl = StringUtils.split(listPlugins, ",");
            }   // 获取到插件

            // The form id is the only entity id given for plugin lookup.
            List<HRExportPlugin> hrExportPlugins =
                    UserExportPluginUtil.getHRExportPlugin(opPlugins, null,
                            UserExportPluginUtil.getListPlugin(Arrays.asList(splitPl)),
                            null, null,
                            Collections.singletonList(formId), null);
            BeforeShowConfirmMessageEventArgs args = new BeforeShowConfirmMessageEventArgs(extParam);
            args.setEntityNameDesc((String)mapParam.get("displayName"));
            args.setTips((String) mapParam.get("content"));
            args.setPageId(pageId);
            args.setFormId(formId);
            args.setQueryEntityId(queryEntityId);
            // The reply below is read from args after the event, not from mapParam, so values
            // plugins set for tips, display name, ext params, form, query entity or file name
            // reach the caller.
            UserExportPluginEngine.fireUserPluginEvent(hrExportPlugins, "beforeShowConfirmMessage", args);
            Map<String, String> data = Maps.newHashMapWithExpectedSize(2);
            data.put("content", args.getTips());
            data.put("displayName", args.getEntityNameDesc());

            data.put("extParam", args.getExtParams());
            data.put("formId", args.getFormId());
            data.put("queryEntityId", args.getQueryEntityId());
            // customFileName has no input in mapParam; its value comes from args after the plugins
            // run.
            data.put("customFileName", args.getCustomFileName());
            result.setData(data);
        } catch (Exception e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    @Override
    public Result beforeShowTemplateSelectListEvent(Map<String,Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            String extParam = (String) params.get("extParam");
            BeforeShowTemplateSelectListEventArgs args = new BeforeShowTemplateSelectListEventArgs(extParam);
            String opPlugins = (String) params.get("opPlugins");
            String listPlugins = (String) params.get("listPlugins");
            String[] splitPl = new String[0];
            String entityId = (String)params.get("entityId");
            if (StringUtils.isNotBlank(listPlugins)) {
                splitPl = StringUtils.split(listPlugins, ",");
            }   // 获取到插件
            List<HRExportPlugin> hrExportPlugins =
                    UserExportPluginUtil.getHRExportPlugin(opPlugins, null,
                            UserExportPluginUtil.getListPlugin(Arrays.asList(splitPl)),
                            null, null,
                            Collections.singletonList(entityId), null);
            UserExportPluginEngine.fireUserPluginEvent(hrExportPlugins, "beforeShowTemplateSelectList", args);
            // 将过滤条件序列化为字符串后清空原列表
            List<String> qfilterstr = new LinkedList<>();
            if (args.getqFilterList() != null) {
                args.getqFilterList().forEach(item -> qfilterstr.add(item.toSerializedString()));
                // The setter is found by this exact name at run time, so the compiler cannot check
                // it.
                ReflectUtil.invoke(args, "setqFilterListStr", new Object[]{qfilterstr});
                // After clearing, the returned args carry the filters only as serialized strings.
                args.getqFilterList().clear();
            }
            // The caller receives the whole args object, including anything else the plugins set
            // on it.
            result.setData(args);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }
}
