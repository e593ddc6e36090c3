/*
 * Event arguments given to plugins before F7 reference data is queried. It extends
 * BaseBeforeQueryRefBdEventArgs rather than ExportBaseEventArgs, so it keeps its own pluginContext
 * field. That field stays null until setPluginContext is called.
 */
package kd.hr.expt.common.plugin;

import java.util.concurrent.ConcurrentHashMap;

import kd.hr.expt.common.dto.ExptPluginContext;
import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.sdk.annotation.SdkPublic;

/***
 * 查询f7基础资料前事件参数
 */
@SdkPublic(scriptName = "查询F7基础资料前事件参数")
public class BeforeQueryRefBdEventArgs extends BaseBeforeQueryRefBdEventArgs {

    private static final long serialVersionUID = 5814540681032916849L;

    public BeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    private ExptPluginContext pluginContext;

    public ExptPluginContext getPluginContext() {
        return pluginContext;
    }

    public void setPluginContext(ExptPluginContext pluginContext) {
        this.pluginContext = pluginContext;
    }
}
