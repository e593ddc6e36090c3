// Stand-in for the platform's before-operation event (no operations run here).
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
}
