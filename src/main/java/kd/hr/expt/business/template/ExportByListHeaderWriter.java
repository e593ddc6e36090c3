/*
 * Writes the header of an export by list from the list's columns.
 */
package kd.hr.expt.business.template;

import kd.hr.expt.common.dto.WriteDataByListContext;

public class ExportByListHeaderWriter {
    private final WriteDataByListContext context;

    public ExportByListHeaderWriter(WriteDataByListContext context) {
        this.context = context;
    }

    public void createExcelHeader() {
        throw new UnsupportedOperationException("export by list of " + context.getFileName());
    }
}
