// Stand-in for the platform's filter-search click event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchClickEvent extends EventObject {
    public SearchClickEvent(Object source) {
        super(source);
    }
}
