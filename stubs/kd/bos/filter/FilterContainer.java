// Stand-in for the platform's filter container of a list; the list's filters themselves live on its BillList.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();

    public FilterContainer(String key) {
        super(key);
    }

    /** The panel's saved schemes are not shown here, so their form and sharing are not kept. */
    public void setBillFormId(String billFormId) {
    }

    public void setNeedShareScheme(boolean needShareScheme) {
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        // the search button is never clicked here
    }

    /** Builds the filter panel: fires the init listeners. */
    public void fireInit() {
        initListeners.forEach(l -> l.filterContainerInit(new FilterContainerInitEvent(this)));
    }

    /** Brings the panel's filters to the list; they are already there, so nothing is left to do. */
    public void refresh() {
    }
}
