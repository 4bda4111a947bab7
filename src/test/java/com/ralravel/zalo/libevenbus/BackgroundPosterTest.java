/*
 * Checks that a BackgroundPoster hands every subscriber call to the EventBus executor and that a
 * single pool task delivers the queued events one after another. The test first queues twenty
 * events from another thread and then twenty from its own. It expects all forty to arrive in that
 * order on one worker thread, submitted as one task. It then checks that the task stays alive for
 * a while when idle and then ends, that an interrupt ends it at once with a warning under the
 * "Event" tag, and that each later enqueue submits a fresh task.
 */
package com.ralravel.zalo.libevenbus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPosterTest {
    /**
     * Blocking queue of "event@threadName" entries, so the test thread can wait for deliveries
     * made on the pool thread.
     */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    /**
     * Subscriber method looked up by reflection below; for "interrupt" it sets the delivering
     * thread's interrupt flag before recording, so the poster's next wait sees it.
     */
    public void onEvent(String event) {
        if (event.equals("interrupt")) {
            Thread.currentThread().interrupt();
        }
        received.add(event + "@" + Thread.currentThread().getName());
    }

    private String take() throws InterruptedException {
        // Returns null after five seconds with nothing delivered, which makes the caller's later
        // string call throw and the test fail.
        return received.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Polls every 20 ms until the pool has completed the given task count or the deadline passes,
     * then asserts the exact count so a timeout fails.
     */
    private static void awaitCompleted(ThreadPoolExecutor pool, long tasks, long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (pool.getCompletedTaskCount() < tasks && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(tasks, pool.getCompletedTaskCount());
    }

    @Test
    public void eventsAreDeliveredInOrderByOneTaskThatEndsWhenIdleOrInterrupted() throws Exception {
        EventBus bus = new EventBus();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) bus.getExecutorService();
        final BackgroundPoster poster = new BackgroundPoster(bus);
        final Subscription subscription = new Subscription(this, getClass().getMethod("onEvent", String.class));
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 20; i++) {
                    poster.enqueue(subscription, "b" + i);
                }
            }
        });
        other.start();
        // Joining guarantees all twenty "b" events are queued before any "a" event, which fixes
        // the expected order b0..b19, a0..a19.
        other.join();
        for (int i = 0; i < 20; i++) {
            poster.enqueue(subscription, "a" + i);
        }
        String first = take();
        // The "@thread" suffix of the first delivery; every other delivery must carry the same
        // one, proving a single worker thread.
        String thread = first.substring(first.indexOf('@'));
        List<String> expected = new ArrayList<String>();
        List<String> events = new ArrayList<String>();
        for (int i = 0; i < 40; i++) {
            expected.add((i < 20 ? "b" + i : "a" + (i - 20)) + thread);
            events.add(i == 0 ? first : take());
        }
        assertEquals(expected, events);
        // Forty enqueues while the task was busy submitted only one task.
        assertEquals(1, pool.getTaskCount());

        // Idle for a second: the task ends, and the next event starts a new one.
        long idleFrom = System.currentTimeMillis();
        awaitCompleted(pool, 1, 3000);
        // Ending no sooner than 500 ms after going idle shows the task waits for more events
        // instead of quitting on an empty queue.
        assertTrue(System.currentTimeMillis() - idleFrom >= 500);
        poster.enqueue(subscription, "c");
        assertTrue(take().startsWith("c@"));
        assertEquals(2, pool.getTaskCount());

        // An interrupt ends the task at once and is logged; the next event starts a new task.
        poster.enqueue(subscription, "interrupt");
        take();
        long tasks = pool.getTaskCount();
        // Reuses the current task count with only 500 ms to spare, so the interrupted task must
        // end promptly.
        awaitCompleted(pool, tasks, 500);
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("Event").get(0);
        assertTrue(warning.msg.endsWith(" was interruppted"));
        assertTrue(warning.throwable instanceof InterruptedException);
        poster.enqueue(subscription, "after");
        assertTrue(take().startsWith("after@"));
        assertEquals(tasks + 1, pool.getTaskCount());
    }
}
