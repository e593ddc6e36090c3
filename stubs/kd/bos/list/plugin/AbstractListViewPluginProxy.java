// Stand-in for the platform's plugin proxy of a list: fires list events on the list's plugins.
package kd.bos.list.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.plugin.FormViewPluginProxy;

public class AbstractListViewPluginProxy extends FormViewPluginProxy {
    public AbstractListViewPluginProxy(List<Object> plugIns) {
        super(plugIns);
    }

    /** Calls beforeDesensitive(SensitiveArgs) on each plugin that declares it. */
    public void fireBeforeDesensitive(SensitiveArgs args) {
        for (Object plugIn : getPlugIns()) {
            try {
                Method m = plugIn.getClass().getMethod("beforeDesensitive", SensitiveArgs.class);
                m.invoke(plugIn, args);
            } catch (NoSuchMethodException e) {
                continue;
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
