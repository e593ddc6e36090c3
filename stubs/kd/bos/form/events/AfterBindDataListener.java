// Stand-in for the platform's after-bind-data listener of a control.
package kd.bos.form.events;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent event);
}
