/*
 * Write state of a template export: the column formats built from the template.
 */
package kd.hr.expt.common.dto;

import java.util.List;

import kd.hr.hies.business.export.ExportDataWriterFormat;

public abstract class WriteDataByTplContext extends WriteDataContext {
    private List<ExportDataWriterFormat> dataWriterFormats;

    public List<ExportDataWriterFormat> getDataWriterFormats() {
        return dataWriterFormats;
    }

    public void setDataWriterFormats(List<ExportDataWriterFormat> dataWriterFormats) {
        this.dataWriterFormats = dataWriterFormats;
    }
}
