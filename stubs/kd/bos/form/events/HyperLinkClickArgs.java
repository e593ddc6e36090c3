// Stand-in for the platform's list hyperlink click event.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs {
    private final EventObject hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(EventObject hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public EventObject getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
