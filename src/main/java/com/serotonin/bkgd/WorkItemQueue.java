package com.serotonin.bkgd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to process any kind of work items. Items can be processed in big batches or one item at a time. Item processing
 * is done on an ExecutorService. The worker relinquishes its thread when nothing is left.
 */
public class WorkItemQueue<T> {
    static final Log LOG = LogFactory.getLog(WorkItemQueue.class);

    final ExecutorService executorService;
    final WorkItemProcessor<T> processor;
    private int warningSize = Integer.MAX_VALUE;
    private int maximumSize = Integer.MAX_VALUE;
    WorkItemQueueListener<T> listener;
    final ConcurrentLinkedQueue<T> workItems = new ConcurrentLinkedQueue<T>();
    private boolean overWarningSize;
    Worker worker;

    private final int maxWaitBeforeRelease = 3000; // max 3 seconds
    long abortTime;
    volatile boolean stopped;
    volatile long itemsProcessed; // written by the worker alone
    final AtomicLong itemsDiscarded = new AtomicLong(); // also counted by adding threads

    public WorkItemQueue(ExecutorService executorService, WorkItemProcessor<T> processor) {
        this.executorService = executorService;
        this.processor = processor;
    }

    public int getWarningSize() {
        return warningSize;
    }

    public void setWarningSize(int warningSize) {
        this.warningSize = warningSize;
    }

    public int getMaximumSize() {
        return maximumSize;
    }

    public void setMaximumSize(int maximumSize) {
        this.maximumSize = maximumSize;
    }

    public WorkItemQueueListener<T> getListener() {
        return listener;
    }

    public void setListener(WorkItemQueueListener<T> listener) {
        this.listener = listener;
    }

    public void addWorkItem(T item) {
        if (stopped) {
            itemsDiscarded.incrementAndGet();
            if (listener != null)
                listener.workItemDiscarded(item, WorkItemQueueListener.DiscardReason.stopped);
        }
        else if (workItems.size() >= maximumSize) {
            itemsDiscarded.incrementAndGet();
            if (listener != null)
                listener.workItemDiscarded(item, WorkItemQueueListener.DiscardReason.full);
        }
        else {
            workItems.add(item);

            housekeeping();
        }
    }

    public int size() {
        return workItems.size();
    }

    public long getItemsProcessed() {
        return itemsProcessed;
    }

    public long getItemsDiscarded() {
        return itemsDiscarded.get();
    }

    public void terminate() {
        terminate(-1);
    }

    public void terminate(int maxProcessTime) {
        // A negative time means no deadline. For example, terminate(500) at time 1000 gives
        // abortTime 1500.
        if (maxProcessTime >= 0)
            abortTime = System.currentTimeMillis() + maxProcessTime;
        else
            abortTime = -1;
        stopped = true;
    }

    public void addWorkItems(Collection<T> items) {
        // A batch that would overflow goes through addWorkItem one item at a time, so items are
        // accepted until maximumSize is reached and the rest are reported as full.
        if (stopped || workItems.size() + items.size() > maximumSize)
            // Revert to one-at-a-time addition.
            for (T item : items)
                addWorkItem(item);
        else {
            workItems.addAll(items);
            housekeeping();
        }
    }

    private void housekeeping() {
        // See if worker can be started. The worker is kept in a local, as it may relinquish its thread and set the
        // field to null as soon as the lock is released.
        Worker w;
        synchronized (this) {
            w = worker;
            if (worker == null) {
                worker = w = new Worker();
                executorService.execute(worker);
            }
        }

        // Let the worker know that there may be something to do. If the worker is not working, this will do nothing.
        synchronized (w) {
            w.notify();
        }

        // Check queue size
        if (workItems.size() > warningSize) {
            // The listener is told only when the size crosses warningSize, not on every add.
            if (!overWarningSize) {
                overWarningSize = true;
                if (listener != null)
                    listener.warningSizeExceeded();
            }
        }
        else if (overWarningSize) {
            overWarningSize = false;
            if (listener != null)
                listener.warningSizeReturnToNormal();
        }
    }

    class Worker implements Runnable {

        public void run() {
            int max = processor.maxBatchSize();
            List<T> list = new ArrayList<T>();
            // After terminate(), a deadline of -1 keeps the loop going until the queue is empty
            // and the worker releases its thread; a positive deadline stops it at abortTime even
            // if items remain.
            while (!stopped || abortTime == -1 || System.currentTimeMillis() < abortTime) {
                // Sleep if there are no work items.
                if (list.isEmpty() && workItems.isEmpty()) {
                    synchronized (this) {
                        try {
                            // Wakes early on the notify from housekeeping; otherwise it gives up
                            // after maxWaitBeforeRelease milliseconds.
                            wait(maxWaitBeforeRelease);
                        }
                        catch (InterruptedException e) {
                            // Keep the interrupt for the processor and the executor.
                            Thread.currentThread().interrupt();
                        }
                    }

                    // This check shares the lock that housekeeping holds when it starts a worker,
                    // so an item added after the worker gives up finds worker null and gets a new
                    // one.
                    synchronized (WorkItemQueue.this) {
                        if (workItems.isEmpty()) {
                            // Relinquish the thread.
                            worker = null;
                            return;
                        }
                    }
                }

                // Get the next item(s) to process.
                if (list.isEmpty()) {
                    if (max == 1)
                        list.add(workItems.poll());
                    else {
                        int count = max;
                        // Takes at most max items per batch. With max 10 and 25 queued, batches
                        // are 10, 10 and 5.
                        while (count-- > 0 && !workItems.isEmpty())
                            list.add(workItems.poll());
                    }
                }

                try {
                    boolean ok;
                    if (max == 1)
                        ok = processor.process(list.get(0));
                    else
                        ok = processor.process(list);

                    // On false the batch stays in the list, so the next pass skips polling and
                    // retries the same items.
                    if (ok) {
                        itemsProcessed += list.size();
                        list.clear();
                    }
                }
                catch (Exception e) {
                    // Drop the failed items.
                    LOG.warn("", e);
                    // Items that threw are counted neither as processed nor as discarded.
                    list.clear();
                }
            }

            // We are stopped.
            itemsDiscarded.addAndGet(list.size() + workItems.size());

            // Items still queued or in an unfinished batch when the loop ends are reported as
            // discarded with reason stopped.
            if (listener != null) {
                while (!list.isEmpty())
                    listener.workItemDiscarded(list.remove(0), WorkItemQueueListener.DiscardReason.stopped);
                while (!workItems.isEmpty())
                    listener.workItemDiscarded(workItems.poll(), WorkItemQueueListener.DiscardReason.stopped);
            }
        }
    }
}
