/*
 * Common base of the export's workers. A worker takes items from its in-queue, hands work to a
 * child pool capped by its thread count, and puts results on its out-queue. It runs until the
 * export stops or its isEnd flag is set: a worker whose upstream worker has ended and whose
 * in-queue is empty sets it itself. end() waits for the child tasks, and only then does the next
 * worker see this one as ended.
 */
package kd.hr.expt.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.hr.expt.core.init.ExportStart;

public abstract class ExportWorker implements Callable<Object> {
    private final String name;
    protected ExportStart exportStart;
    private final BlockingQueue<Object> inQueue;
    private final BlockingQueue<Object> outQueue;
    private final ExecutorService childPool;
    private final Semaphore childThreadSemaphore;
    private final AtomicInteger childThreadMonitor = new AtomicInteger();
    protected volatile boolean isEnd = false;
    private volatile boolean ended = false;

    /**
     * With useChildThreads false the worker does its work in its own thread and has no child pool.
     */
    protected ExportWorker(String name, ExportStart exportStart, BlockingQueue<Object> inQueue,
            BlockingQueue<Object> outQueue, boolean useChildThreads, int maxThread) {
        this.name = name;
        this.exportStart = exportStart;
        this.inQueue = inQueue;
        this.outQueue = outQueue;
        int threads = Math.max(1, maxThread);
        this.childThreadSemaphore = new Semaphore(threads);
        this.childPool = useChildThreads ? Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, name + "-child");
            t.setDaemon(true);
            return t;
        }) : null;
    }

    public String getName() {
        return name;
    }

    public ExportStart getExportStart() {
        return exportStart;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }

    public boolean isEnded() {
        return ended;
    }

    public void interruptMainThread() {
        exportStart.interrupt();
    }

    /**
     * Takes a permit of the child semaphore, which the task releases when it ends, then runs the
     * task in the child pool; waits for a permit while the export runs.
     */
    public void submitWithTimeOut(Callable<?> task) throws InterruptedException {
        while (!childThreadSemaphore.tryAcquire(200, TimeUnit.MILLISECONDS)) {
            if (exportStart.isStoped()) {
                return;
            }
        }
        childPool.submit(task);
    }

    /**
     * Up to max queued items, waiting briefly for the first; an empty list when none came.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getBatchData(int max) throws InterruptedException {
        List<T> batch = new ArrayList<>();
        Object first = inQueue.poll(100, TimeUnit.MILLISECONDS);
        if (first == null) {
            ExportWorker upstream = exportStart.getUpstream(this);
            if (upstream == null || upstream.isEnded()) {
                // the upstream may have queued its last items between the poll and the check
                first = inQueue.poll();
                if (first == null) {
                    isEnd = true;
                    return batch;
                }
            } else {
                return batch;
            }
        }
        batch.add((T) first);
        inQueue.drainTo((java.util.Collection<Object>) batch, max - 1);
        return batch;
    }

    /**
     * Tries to queue the item up to retryCount times, a second each; once the export stops the
     * item is dropped.
     */
    public void putToOutQueue(Object item, int retryCount) {
        try {
            for (int i = 0; i < retryCount; i++) {
                if (exportStart.isStoped() || outQueue.offer(item, 1, TimeUnit.SECONDS)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        throw new IllegalStateException(name + ": the out queue stays full");
    }

    public BlockingQueue<Object> getInQueue() {
        return inQueue;
    }

    public BlockingQueue<Object> getOutQueue() {
        return outQueue;
    }

    /**
     * Stops the loop, waits for the running child tasks, and marks the worker ended.
     */
    public void end() {
        isEnd = true;
        if (childPool != null) {
            childPool.shutdown();
            try {
                while (!childPool.awaitTermination(200, TimeUnit.MILLISECONDS) && !exportStart.isStoped()) {
                    continue;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ended = true;
    }
}
