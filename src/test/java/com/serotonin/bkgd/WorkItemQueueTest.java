/*
 * Exercises a WorkItemQueue by acting as both its processor and its listener, so every handed-over
 * item or batch lands in seen and every listener call lands in events. The processor blocks on a
 * one-shot gate. A test can therefore hold the single worker thread on item 0 while it fills the
 * queue, then release it with countDown. Answers queued ahead of time script each process call as
 * false, an exception, or true by default. Results are checked by polling the queue's counters
 * with await, since the work runs on another thread.
 */
package com.serotonin.bkgd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs a WorkItemQueue on a one-thread executor, with this test as its processor and listener. The processor records
 * what it is handed, waits at the gate, and then gives the next of the answers (true when there are none left).
 */
public class WorkItemQueueTest implements WorkItemProcessor<Integer>, WorkItemQueueListener<Integer> {
    /**
     * With a single thread, nothing else submitted to this executor runs while the worker holds
     * it, which releasesThreadWhenIdleAndRestartsOnAdd relies on.
     */
    final ExecutorService executor = Executors.newFixedThreadPool(1);
    final WorkItemQueue<Integer> queue = new WorkItemQueue<Integer>(executor, this);
    /**
     * Synchronized because the worker thread appends while the test thread reads and compares.
     */
    final List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Polled once per process call; when it is empty, poll gives null, which handle treats as
     * true.
     */
    final Queue<Object> answers = new ConcurrentLinkedQueue<Object>();
    /**
     * With a count of one, a single countDown opens it for good, so tests that need no holding
     * open it first.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Read through maxBatchSize on each call; the default of 1 makes items arrive one at a time
     * through process(T).
     */
    int batchSize = 1;

    @Before
    public void setUp() {
        queue.setListener(this);
    }

    @After
    public void tearDown() {
        // Opens the gate before shutdownNow so a worker still waiting is released; an interrupt
        // from shutdownNow instead makes handle return false.
        gate.countDown();
        executor.shutdownNow();
    }

    @Test
    public void processesOneAtATime() throws Exception {
        gate.countDown();
        for (int i = 1; i <= 3; i++)
            queue.addWorkItem(i);
        await(() -> queue.getItemsProcessed() == 3);
        assertEquals(Arrays.asList(1, 2, 3), seen);
    }

    @Test
    public void processesInBatches() throws Exception {
        gate.countDown();
        batchSize = 10;
        queue.addWorkItems(range(0, 25));
        await(() -> queue.getItemsProcessed() == 25);
        // With batchSize 10, the 25 items are expected as batches of 10, 10 and 5.
        assertEquals(Arrays.asList(range(0, 10), range(10, 20), range(20, 25)), seen);
    }

    @Test
    public void retriesOnFalseAndDropsOnException() throws Exception {
        gate.countDown();
        // Item 1 first gets false and is handed over again, giving seen 1, 1. The retry gets the
        // exception, and items 2 and 3 then get true. So only 2 items count as processed, and the
        // item that threw is not counted as discarded.
        answers.addAll(Arrays.asList(false, new IllegalStateException("test")));
        queue.addWorkItems(range(1, 4));
        await(() -> queue.getItemsProcessed() == 2);
        assertEquals(Arrays.asList(1, 1, 2, 3), seen);
        assertEquals(0, queue.getItemsDiscarded());
    }

    @Test
    public void discardsWhenFull() throws Exception {
        // While item 0 is held at the gate, the test expects items 1 to 3 to fill the three
        // places, so items 4 and 5 are discarded as full.
        queue.setMaximumSize(3);
        startHeld();
        queue.addWorkItems(range(1, 5));
        queue.addWorkItem(5);
        assertEquals(Arrays.asList("4:full", "5:full"), events);
        assertEquals(2, queue.getItemsDiscarded());
        gate.countDown();
        await(() -> queue.getItemsProcessed() == 4);
        assertEquals(Arrays.asList(0, 1, 2, 3), seen);
    }

    @Test
    public void warnsOnceWhenBacklogBuildsAndOnceWhenItClears() throws Exception {
        // Adding items 1 to 4 while item 0 is held takes the size past 2, yet a single "exceeded"
        // is expected rather than one per item.
        queue.setWarningSize(2);
        startHeld();
        for (int i = 1; i <= 4; i++)
            queue.addWorkItem(i);
        assertEquals(Arrays.asList("exceeded"), events);
        gate.countDown();
        // The "normal" event is checked only after two more items are added to the drained queue.
        await(() -> queue.size() == 0);
        queue.addWorkItem(5);
        queue.addWorkItem(6);
        assertEquals(Arrays.asList("exceeded", "normal"), events);
    }

    @Test
    public void terminateFinishesQueuedItems() throws Exception {
        startHeld();
        queue.addWorkItem(1);
        queue.terminate();
        // Added after terminate, so it is expected to be discarded as stopped, while the already
        // queued item 1 is still processed along with item 0.
        queue.addWorkItem(2);
        assertEquals(Arrays.asList("2:stopped"), events);
        gate.countDown();
        await(() -> queue.getItemsProcessed() == 2);
        assertEquals(1, queue.getItemsDiscarded());
    }

    @Test
    public void terminateWithDeadlineDiscardsWhatIsLeft() throws Exception {
        startHeld();
        queue.addWorkItems(range(1, 3));
        // With a zero deadline, the test expects items 1 and 2 to be discarded as stopped once
        // item 0 is released, leaving only item 0 processed.
        queue.terminate(0);
        gate.countDown();
        await(() -> events.size() == 2);
        assertEquals(Arrays.asList("1:stopped", "2:stopped"), events);
        assertEquals(1, queue.getItemsProcessed());
        assertEquals(2, queue.getItemsDiscarded());
    }

    @Test
    public void releasesThreadWhenIdleAndRestartsOnAdd() throws Exception {
        gate.countDown();
        queue.addWorkItem(1);
        // The executor has one thread: this task runs only once the idle worker has given it up.
        executor.submit(() -> {}).get(5, TimeUnit.SECONDS);
        queue.addWorkItem(2);
        await(() -> queue.getItemsProcessed() == 2);
        assertEquals(Arrays.asList(1, 2), seen);
    }

    @Test
    public void addsWhenTheWorkerReleasesItsThreadBeforeTheAddReturns() {
        gate.countDown();
        // Runs the worker on the adding thread, so it is idle for 3 seconds and gone before addWorkItem goes on.
        ExecutorService direct = new AbstractExecutorService() {
            public void execute(Runnable command) {
                command.run();
            }

            public void shutdown() {
            }

            public List<Runnable> shutdownNow() {
                return Collections.emptyList();
            }

            public boolean isShutdown() {
                return false;
            }

            public boolean isTerminated() {
                return false;
            }

            public boolean awaitTermination(long timeout, TimeUnit unit) {
                return true;
            }
        };
        // No await is needed here, because the item is processed on this thread before addWorkItem
        // returns.
        new WorkItemQueue<Integer>(direct, this).addWorkItem(1);
        assertEquals(Arrays.asList(1), seen);
    }

    /** Adds item 0 and waits until the worker holds it at the gate. */
    private void startHeld() throws Exception {
        queue.addWorkItem(0);
        await(() -> seen.size() == 1);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Each await gives up after 5 seconds and fails the test with "timed out" instead of
        // hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static List<Integer> range(int from, int to) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = from; i < to; i++)
            list.add(i);
        return list;
    }

    public int maxBatchSize() {
        return batchSize;
    }

    public boolean process(Integer item) {
        return handle(item);
    }

    public boolean process(List<Integer> items) {
        // Copies the batch so the recorded list stays as it was handed over, even if the list
        // passed in is changed later.
        return handle(new ArrayList<Integer>(items));
    }

    private boolean handle(Object work) {
        seen.add(work);
        try {
            // Blocks the worker thread until a test opens the gate; an interrupt returns false
            // instead.
            gate.await();
        }
        catch (InterruptedException e) {
            return false;
        }
        Object answer = answers.poll();
        // A queued exception is thrown out of process to show how the queue handles a failing
        // processor.
        if (answer instanceof RuntimeException)
            throw (RuntimeException) answer;
        // Null means no scripted answer is left, so the item counts as done.
        return answer == null || (Boolean) answer;
    }

    public void workItemDiscarded(Integer item, DiscardReason reason) {
        // Recorded as item and reason joined by a colon, e.g. "4:full", the form the tests compare
        // against.
        events.add(item + ":" + reason);
    }

    public void warningSizeExceeded() {
        events.add("exceeded");
    }

    public void warningSizeReturnToNormal() {
        events.add("normal");
    }
}
