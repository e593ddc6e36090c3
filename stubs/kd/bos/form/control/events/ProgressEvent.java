// Stand-in for the platform's progress tick event; the progress set on it moves the bar.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.form.control.ProgressBar;

public class ProgressEvent extends EventObject {
    public ProgressEvent(ProgressBar source) {
        super(source);
    }

    public void setProgress(int progress) {
        ((ProgressBar) getSource()).setPercent(progress);
    }
}
