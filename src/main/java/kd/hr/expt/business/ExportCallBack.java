/*
 * Called back when the background task of an export ends: the global task names this class. It
 * tells the user on the page the export was started from how the export ended and downloads its
 * file.
 */
package kd.hr.expt.business;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.hies.common.task.IGlobalTaskCallBack;
import kd.hr.hies.common.util.ExcelUtil;

public class ExportCallBack implements IGlobalTaskCallBack {
    @Override
    public void callBack(IFormView view, TaskInfo task, Map<String, String> result) {
        IFormView page = startPage(view);
        if ("true".equals(result.get("sysTerminator"))) {
            page.showErrorNotification(ResManager.loadKDString("后台导出任务“%s”处理异常，请联系管理员。",
                    HiesExportRes.ExportCallBack_1.resId(), "hrmp-hies-export", task.getName()));
            return;
        }
        page.showSuccessNotification(ResManager.loadKDString("后台导出任务“%1$s”已完成，共导出 %2$s 条数据，耗时 %3$s。",
                HiesExportRes.ExportCallBack_2.resId(), "hrmp-hies-export", task.getName(), result.get("totalBillCount"),
                result.get("totalCostStr")));
        String filePatch = result.get("filePatch");
        if (StringUtils.isNotBlank(filePatch)) {
            String entityNumber = (String) view.getFormShowParameter().getCustomParam("formId");
            page.download(ExcelUtil.getDownloadUrl(filePatch, entityNumber, "4730fc9f000004ae"));
        }
    }

    /**
     * The page the export was started from: the first of the forms that led to the view.
     */
    static IFormView startPage(IFormView view) {
        IFormView page = view;
        while (page.getParentView() != null) {
            page = page.getParentView();
        }
        return page;
    }
}
