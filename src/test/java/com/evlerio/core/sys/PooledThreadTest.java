package com.evlerio.core.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work run on the pool: named queues run their tasks one after another in order, side by side
 * with other queues and the pool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PooledThreadTest {

    @Test
    public void queueRunsItsTasksOneAtATimeInTheOrderGiven() throws Exception {
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger maxRunning = new AtomicInteger();
        Future<?> last = null;
        for (int i = 0; i < 20; ++i) {
            final int n = i;
            last = PooledThread.runInQueue(new Runnable() {
                @Override
                public void run() {
                    maxRunning.set(Math.max(maxRunning.get(), running.incrementAndGet()));
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    order.add(n);
                    running.decrementAndGet();
                }
            }, "order");
        }
        last.get(10, TimeUnit.SECONDS);

        assertEquals(1, maxRunning.get());
        for (int i = 0; i < 20; ++i) {
            assertEquals(i, (int) order.get(i));
        }
    }

    @Test
    public void blockedQueueHoldsNeitherOtherQueuesNorThePool() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        Runnable block = new Runnable() {
            @Override
            public void run() {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        Runnable nothing = new Runnable() {
            @Override
            public void run() {
            }
        };
        PooledThread.runInQueue(block, "blocked");
        Future<?> behind = PooledThread.runInQueue(nothing, "blocked");
        try {
            PooledThread.runInQueue(nothing, "free").get(5, TimeUnit.SECONDS);
            PooledThread.run(nothing).get(5, TimeUnit.SECONDS);
            assertFalse(behind.isDone());
        } finally {
            release.countDown();
        }
        behind.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void failingTaskDoesNotStopTheTasksBehindIt() throws Exception {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("fails");
            }
        }, "failing");
        final AtomicInteger ran = new AtomicInteger();
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                ran.incrementAndGet();
            }
        }, "failing").get(5, TimeUnit.SECONDS);

        assertEquals(1, ran.get());
    }

    @Test
    public void delayedQueueTaskWaitsItsDelayAndCancelledOneNeverRuns() throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        long start = System.nanoTime();
        Future<?> late = PooledThread.runInQueueLater(new Runnable() {
            @Override
            public void run() {
                log.add("late");
            }
        }, "later", 200);
        Future<?> cancelled = PooledThread.runInQueueLater(new Runnable() {
            @Override
            public void run() {
                log.add("cancelled");
            }
        }, "later", 50);
        cancelled.cancel(false);

        late.get(5, TimeUnit.SECONDS);
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 200);
        assertEquals("[late]", log.toString());
    }
}
