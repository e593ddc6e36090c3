/*
 * Handles a click on the background task of an export: the global task names this class. A
 * finished export shows its result again (the notice and the download); a running one shows its
 * progress.
 */
package kd.hr.expt.business;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.task.IGlobalTaskClick;
import kd.hr.hies.common.util.MethodUtil;

public class ExportTaskClick implements IGlobalTaskClick {
    @Override
    @SuppressWarnings("unchecked")
    public void click(IFormView view, TaskInfo task) {
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, String> result = cache.get(MethodUtil.getTaskCachePath(task.getId(), ImportCacheKeyType.EXPORT, "result"), Map.class);
        if (result != null) {
            new ExportCallBack().callBack(view, task, result);
            return;
        }
        Map<String, Object> processing = cache.get(MethodUtil.getTaskCachePath(task.getId(), ImportCacheKeyType.EXPORT, "processing"), Map.class);
        Object progress = processing == null ? null : processing.get("progress");
        ExportCallBack.startPage(view).showTipNotification(ResManager.loadKDString("后台导出任务“%1$s”正在执行（%2$s%%）。",
                HiesExportRes.ExportTaskClick_1.resId(), "hrmp-hies-export", task.getName(), progress == null ? 0 : progress));
    }
}
