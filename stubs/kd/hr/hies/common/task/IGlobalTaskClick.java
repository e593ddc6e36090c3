// Stand-in for the HR library's handler of a click on a global task: the task's click class implements it.
package kd.hr.hies.common.task;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public interface IGlobalTaskClick {
    /** The user clicked the task; view is the form that registered it. */
    void click(IFormView view, TaskInfo task);
}
