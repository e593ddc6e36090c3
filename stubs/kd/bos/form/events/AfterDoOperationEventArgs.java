// Stand-in for the platform's after-operation event (no operations run here).
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
}
