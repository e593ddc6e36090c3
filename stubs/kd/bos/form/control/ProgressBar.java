// Stand-in for the platform's progress bar: while started, each tick of the page asks its listeners for progress.
package kd.bos.form.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    private volatile int percent;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public List<ProgresssListener> getListeners() {
        return listeners;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
