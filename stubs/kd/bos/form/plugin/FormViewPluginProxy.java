// Stand-in for the platform's plugin proxy of a form: the form's plugins, reachable through IFormView.getService.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {
    private final List<Object> plugIns;

    public FormViewPluginProxy(List<Object> plugIns) {
        this.plugIns = plugIns;
    }

    public List<Object> getPlugIns() {
        return plugIns;
    }
}
