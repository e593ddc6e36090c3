/*
 * Keeps the statistics of one export: the time spent per step or worker (total and count), other
 * counters such as pluginExceptionCount, and a trace of other facts about the export.
 */
package kd.hr.expt.core.init;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ExportMonitor {
    private final Map<String, AtomicLong> expenses = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> otherTotalCounts = new ConcurrentHashMap<>();
    private final ExportTrace exportTrace = new ExportTrace();

    /**
     * Adds ms to the step's total; with once true the step is counted once whatever its calls.
     */
    public void addExpenseStatistics(String name, long ms, boolean once) {
        expenses.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(ms);
        AtomicLong count = counts.computeIfAbsent(name, k -> new AtomicLong());
        if (once) {
            count.set(1);
        } else {
            count.incrementAndGet();
        }
    }

    public void addExpenseStatistics(Class<?> cls, long ms, boolean once) {
        addExpenseStatistics(cls.getSimpleName(), ms, once);
    }

    public void addOtherTotalCount(String name, int count) {
        otherTotalCounts.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(count);
    }

    public ExportTrace getExportTrace() {
        return exportTrace;
    }

    @Override
    public String toString() {
        return "expenses=" + expenses + ", counts=" + counts + ", others=" + otherTotalCounts + ", trace=" + exportTrace.getOther();
    }

    public static class ExportTrace {
        private final Map<String, Object> other = new ConcurrentHashMap<>();

        public Map<String, Object> getOther() {
            return other;
        }
    }
}
