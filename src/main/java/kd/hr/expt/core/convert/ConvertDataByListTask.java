/*
 * Turns one page of list rows into sheet rows of an export by list.
 */
package kd.hr.expt.core.convert;

import java.util.concurrent.Callable;

import kd.hr.expt.common.dto.ListExportBillData;
import kd.hr.expt.common.dto.WriteDataByListContext;

public class ConvertDataByListTask implements Callable<Object> {
    private final ListExportBillData data;
    private final WriteDataByListContext context;
    private final ConvertDataDispatcher dispatcher;

    public ConvertDataByListTask(ListExportBillData data, WriteDataByListContext context, ConvertDataDispatcher dispatcher) {
        this.data = data;
        this.context = context;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() throws Exception {
        try {
            throw new UnsupportedOperationException("export by list of " + data.getEntityId() + " to " + context.getFileName());
        } finally {
            if (dispatcher.getExportStart().getExportContext().isSerialModel()) {
                dispatcher.getSerialModelSemaphore().release();
            }
            dispatcher.getChildThreadSemaphore().release();
        }
    }
}
