// Stand-in for the platform's filter-search click listener.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent event);
}
