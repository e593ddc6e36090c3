// Stand-in for the HR library's callback of a global task: the task's callback class implements it.
package kd.hr.hies.common.task;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public interface IGlobalTaskCallBack {
    /** The task's result is in the cache; view is the form that registered it. */
    void callBack(IFormView view, TaskInfo task, Map<String, String> result);
}
