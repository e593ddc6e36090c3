/*
 * Arguments of the event fired before converted rows are written to the workbook.
 */
package kd.hr.expt.common.plugin;

import kd.hr.expt.common.dto.ExportContext;

public class BeforeWriteDataEventArgs extends ExportBaseEventArgs {
    private static final long serialVersionUID = 1L;

    public BeforeWriteDataEventArgs(ExportContext context) {
        super(context);
    }
}
