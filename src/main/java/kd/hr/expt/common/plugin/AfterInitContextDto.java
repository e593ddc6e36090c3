/*
 * Carries the export context to the afterInitContext event, which hands each plugin its own AfterInitContextArgs.
 */
package kd.hr.expt.common.plugin;

import kd.hr.expt.common.dto.ExportContext;

public class AfterInitContextDto extends ExportBaseEventArgs {
    private static final long serialVersionUID = 1L;

    private final transient ExportContext exportContext;

    public AfterInitContextDto(ExportContext exportContext) {
        super(exportContext);
        this.exportContext = exportContext;
    }

    public ExportContext getExportContext() {
        return exportContext;
    }
}
