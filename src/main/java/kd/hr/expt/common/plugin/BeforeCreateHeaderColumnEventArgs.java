/*
 * Arguments of the event fired before the header columns are written: the columns by key with their captions, which a plugin may change, reorder or remove.
 */
package kd.hr.expt.common.plugin;

import kd.hr.expt.common.dto.ExportContext;
import java.util.List;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeCreateHeaderColumnEventArgs extends ExportBaseEventArgs {
    private static final long serialVersionUID = 1L;

    private transient List<KeyValue> headerColumns;

    public BeforeCreateHeaderColumnEventArgs(ExportContext context, List<KeyValue> headerColumns) {
        super(context);
        this.headerColumns = headerColumns;
    }

    public List<KeyValue> getHeaderColumns() {
        return headerColumns;
    }
}
