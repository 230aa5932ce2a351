package com.serotonin.bkgd;

import java.util.List;

/**
 * Processes the work items of a WorkItemQueue. Items are handed over one at a time when maxBatchSize returns 1, and in
 * batches of up to maxBatchSize items otherwise. Returning true means the items are done; returning false means the
 * same items are handed over again.
 */
public interface WorkItemProcessor<T> {
    int maxBatchSize();

    boolean process(T item);

    boolean process(List<T> items);
}
