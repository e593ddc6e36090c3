// Stand-in for the platform's filter container init event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterContainerInitEvent extends EventObject {
    public FilterContainerInitEvent(Object source) {
        super(source);
    }
}
