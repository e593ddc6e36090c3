/*
 * Base arguments for export plugin events, adding an export-specific plugin context on top of
 * AbstractEventArgs.
 */
package kd.hr.expt.common.plugin;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ExptPluginContext;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class ExportBaseEventArgs extends AbstractEventArgs {

	private static final long serialVersionUID = 7456074154607349492L;
	
	private ExptPluginContext pluginContext;
	public ExptPluginContext getPluginContext() {
		return pluginContext;
	}
	public void setPluginContext(ExptPluginContext pluginContext) {
		this.pluginContext = pluginContext;
	}

	public ExportBaseEventArgs() {
		super();
	}

	public ExportBaseEventArgs(String extParams) {
		super(extParams);
	}

	public ExportBaseEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
		super(extParams, customParams);
	}

	/**
	 * Only this constructor creates a pluginContext; the other constructors leave it null.
	 * extParam is read from the context's ext options and cast to String, so a value of any other
	 * type throws ClassCastException. The task id is always copied. The template's importtype,
	 * number and enablepersonid, along with a second setCustomParams call, are applied only when a
	 * template object is present.
	 */
	public ExportBaseEventArgs(ExportContext exportContext){
		super((String)exportContext.getExtOption().get("extParam"), exportContext.getCustomParams());
		pluginContext = new ExptPluginContext();
		pluginContext.setTaskPkId(exportContext.getTaskPkId());
		DynamicObject tplDy = exportContext.getTpl();
		if(tplDy!=null) {
			String importtype = tplDy.getString("importtype");
			pluginContext.setImporttype(importtype);
			pluginContext.setTplNumber(tplDy.getString("number"));
			pluginContext.setEnablePersonid(tplDy.getBoolean("enablepersonid"));
			this.setCustomParams(exportContext.getCustomParams());
		}
	}
}
