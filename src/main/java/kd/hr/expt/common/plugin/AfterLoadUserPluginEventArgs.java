/*
 * Arguments of the event fired once the export's plugins are loaded.
 */
package kd.hr.expt.common.plugin;

import kd.hr.expt.common.dto.ExportContext;

public class AfterLoadUserPluginEventArgs extends ExportBaseEventArgs {
    private static final long serialVersionUID = 1L;

    public AfterLoadUserPluginEventArgs(ExportContext context) {
        super(context);
    }
}
