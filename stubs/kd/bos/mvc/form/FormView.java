// Stand-in for the platform's form view: one open form, recording what its user sees (through standin.Forms).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import standin.Forms;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final IFormView parent;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<Object> plugins = new ArrayList<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final PageCache pageCache = new PageCache();
    protected FormViewPluginProxy proxy = new FormViewPluginProxy(plugins);
    private volatile boolean closed;

    public FormView(FormShowParameter parameter, IFormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    public Collection<Control> getControls() {
        return controls.values();
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    public void addClickListeners(String... keys) {
        clickKeys.addAll(List.of(keys));
    }

    public boolean isClickListened(String key) {
        return clickKeys.contains(key);
    }

    public Object getValue(String field) {
        return values.get(field);
    }

    public void setValue(String field, Object value) {
        values.put(field, value);
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed() {
        closed = true;
    }

    @Override
    public void showTipNotification(String text) {
        Forms.record(this, "tip", text);
    }

    @Override
    public void showErrorNotification(String text) {
        Forms.record(this, "error", text);
    }

    @Override
    public void showSuccessNotification(String text) {
        Forms.record(this, "success", text);
    }

    @Override
    public void showMessage(String text) {
        Forms.record(this, "message", text);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, null, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, Object type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        Forms.record(this, "confirm", new Forms.Confirm(message, options, listener, buttonNames));
    }

    @Override
    public void close() {
        Forms.close(this);
    }

    @Override
    public void download(String url) {
        Forms.record(this, "download", url);
    }

    /** Notifications go straight to the view they were shown on, so nothing is left to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showForm(FormShowParameter child) {
        Forms.open(child, this);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(proxy) ? type.cast(proxy) : null;
    }
}
