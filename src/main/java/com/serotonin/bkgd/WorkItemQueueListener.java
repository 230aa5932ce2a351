package com.serotonin.bkgd;

/**
 * Told by a WorkItemQueue when it discards an item, and when its size goes over its warning size and back.
 */
public interface WorkItemQueueListener<T> {
    enum DiscardReason {
        stopped, full
    }

    void workItemDiscarded(T item, DiscardReason reason);

    void warningSizeExceeded();

    void warningSizeReturnToNormal();
}
