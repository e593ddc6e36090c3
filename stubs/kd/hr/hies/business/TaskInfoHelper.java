// Stand-in for the HR library's task helpers: opens the task history form of an operation type.
package kd.hr.hies.business;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public final class TaskInfoHelper {
    private TaskInfoHelper() {
    }

    public static void showHistory(IFormView view, String oprType, String oprFormId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("hies_taskhistory");
        param.setCustomParam("oprType", oprType);
        param.setCustomParam("oprFormId", oprFormId);
        view.showForm(param);
    }
}
