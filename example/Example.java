import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.serotonin.bkgd.WorkItemProcessor;
import com.serotonin.bkgd.WorkItemQueue;
import com.serotonin.bkgd.WorkItemQueueListener;

/**
 * Queues the words given on the command line and prints them in batches of up to 3, slowly. The queue holds at most 5 words
 * and warns past 3, so with more words than that some are discarded as full.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ExecutorService executor = Executors.newCachedThreadPool();
        WorkItemQueue<String> queue = new WorkItemQueue<String>(executor, new WorkItemProcessor<String>() {
            public int maxBatchSize() {
                return 3;
            }

            public boolean process(String item) {
                return process(Arrays.asList(item));
            }

            public boolean process(List<String> items) {
                System.out.println("batch: " + items);
                try {
                    Thread.sleep(100); // slow work, so that the queue fills up
                }
                catch (InterruptedException e) {
                    // no op.
                }
                return true;
            }
        });
        queue.setListener(new WorkItemQueueListener<String>() {
            public void workItemDiscarded(String item, DiscardReason reason) {
                System.out.println("discarded: " + item + " (" + reason + ")");
            }

            public void warningSizeExceeded() {
                System.out.println("warning: more than " + queue.getWarningSize() + " words queued");
            }

            public void warningSizeReturnToNormal() {
                System.out.println("warning over");
            }
        });
        queue.setMaximumSize(5);
        queue.setWarningSize(3);

        queue.addWorkItems(Arrays.asList(args));
        queue.terminate();
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.MINUTES);

        System.out.println("processed: " + queue.getItemsProcessed() + ", discarded: " + queue.getItemsDiscarded());
    }
}
