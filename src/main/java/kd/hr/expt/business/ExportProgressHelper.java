/*
 * Shows the texts of the export progress form: the file being exported, the progress while it
 * runs, and the totals when it is done.
 */
package kd.hr.expt.business;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.hr.expt.common.enu.HiesExportRes;

public class ExportProgressHelper {
    /**
     * The keys of the two Label controls on the progress form. setText skips a key whose control
     * the view does not have, so a form that lacks either label still runs without error.
     */
    private static final String KEY_FILE_NAME = "exportfilename";
    private static final String KEY_PROGRESS_TEXT = "progresstext";

    /**
     * Fills the file name label and puts a preparing text in the progress label. progressText and
     * completeText later overwrite that same progress label.
     */
    public static void initText(IFormView view, String exportFileName) {
        setText(view, KEY_FILE_NAME, exportFileName);
        setText(view, KEY_PROGRESS_TEXT, ResManager.loadKDString("正在准备导出数据…",
                HiesExportRes.ExportProgressHelper_1.resId(), "hrmp-hies-export"));
    }

    /**
     * progress is the third format argument though it is the last parameter, and %% prints a
     * literal percent sign. For example, 50, 200, "1 min" and 25 give "已导出 50/200 条数据（25%），预计剩余 1
     * min".
     */
    public static void progressText(IFormView view, String curExecuteNum, String totalNum, String remainingTime, int progress) {
        setText(view, KEY_PROGRESS_TEXT, ResManager.loadKDString("已导出 %1$s/%2$s 条数据（%3$s%%），预计剩余 %4$s",
                HiesExportRes.ExportProgressHelper_2.resId(), "hrmp-hies-export", curExecuteNum, totalNum, progress, remainingTime));
    }

    public static void completeText(IFormView view, String totalNum, String totalCostTime) {
        setText(view, KEY_PROGRESS_TEXT, ResManager.loadKDString("导出完成，共导出 %1$s 条数据，耗时 %2$s",
                HiesExportRes.ExportProgressHelper_3.resId(), "hrmp-hies-export", totalNum, totalCostTime));
    }

    /**
     * getControl gives null when the view has no control with that key, and then nothing is
     * written.
     */
    private static void setText(IFormView view, String key, String text) {
        Label label = view.getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }
}
