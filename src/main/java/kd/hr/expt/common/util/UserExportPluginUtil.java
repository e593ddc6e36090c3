/*
 * Loads the export plugins of an export: the operation's plugin classes, the list's plugins that
 * are export plugins, and the default plugins that the export's entities need.
 */
package kd.hr.expt.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.hr.expt.business.DefaultExportPluginService;
import kd.hr.expt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.init.ExportStart;

public class UserExportPluginUtil {

    /**
     * Plugins in order: those named in opPlugins (comma-separated class names), the list's export
     * plugins, then the defaults for the entities. With an ExportStart the afterLoadUserPlugin
     * event is fired on them. A class that cannot be loaded throws.
     */
    public static List<HRExportPlugin> getHRExportPlugin(String opPlugins, ClassLoader classLoader,
            List<HRExportPlugin> listPlugins, String extParam, DynamicObject templateData, List<String> entityIds,
            ExportStart exportStart) {
        List<String> classNames = new ArrayList<>();
        if (StringUtils.isNotBlank(opPlugins)) {
            for (String name : StringUtils.split(opPlugins, ",")) {
                classNames.add(name.trim());
            }
        }
        List<HRExportPlugin> plugins = new ArrayList<>(newInstances(classNames, classLoader, true));
        if (listPlugins != null) {
            plugins.addAll(listPlugins);
        }
        plugins.addAll(newInstances(DefaultExportPluginService.getDefaultPlugins(entityIds, templateData), classLoader, true));
        if (exportStart != null) {
            exportStart.getExportContext().setUserPluginInstances(plugins);
            UserExportPluginEngine.fireUserPluginEvent(exportStart, "afterLoadUserPlugin",
                    new AfterLoadUserPluginEventArgs(exportStart.getExportContext()));
        }
        return plugins;
    }

    /**
     * The list's plugins that are export plugins; a list plugin of another kind is left out.
     */
    public static List<HRExportPlugin> getListPlugin(List<String> classNames) {
        return newInstances(classNames, null, false);
    }

    private static List<HRExportPlugin> newInstances(List<String> classNames, ClassLoader classLoader, boolean exportOnly) {
        ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
        List<HRExportPlugin> plugins = new ArrayList<>(classNames.size());
        for (String className : classNames) {
            if (StringUtils.isBlank(className)) {
                continue;
            }
            try {
                Class<?> cls = Class.forName(className.trim(), true, loader);
                if (HRExportPlugin.class.isAssignableFrom(cls)) {
                    plugins.add((HRExportPlugin) cls.getDeclaredConstructor().newInstance());
                } else if (exportOnly) {
                    throw new IllegalArgumentException(className + " is not an export plugin");
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load export plugin " + className, e);
            }
        }
        return plugins;
    }
}
