package com.evlerio.core.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Work run and posted on the main thread through its looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainThreadTest {
    private static Runnable add(final List<String> log, final String entry) {
        return new Runnable() {
            @Override
            public void run() {
                log.add(entry);
            }
        };
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runOnTheMainThreadIsAtOnceRunLaterQueuesInOrderBehindIt() {
        List<String> log = new ArrayList<String>();

        MainThread.runLater(add(log, "a"));
        MainThread.runLater(add(log, "b"));
        MainThread.run(add(log, "now"));
        assertEquals("[now]", log.toString());

        idleMain();
        assertEquals("[now, a, b]", log.toString());
    }

    @Test
    public void delayedRunWaitsForItsDelayAndCancelledRunNeverRuns() {
        List<String> log = new ArrayList<String>();
        Runnable cancelled = add(log, "cancelled");

        MainThread.runLater(add(log, "late"), 200);
        MainThread.runLater(cancelled, 100);
        MainThread.cancel(cancelled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("[]", log.toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[late]", log.toString());
    }

    @Test
    public void runFromAnotherThreadIsPostedToTheMainThread() throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        final AtomicReference<Thread> ranOn = new AtomicReference<Thread>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        ranOn.set(Thread.currentThread());
                        log.add("posted");
                    }
                });
                log.add("worker done");
            }
        });
        worker.start();
        worker.join();
        assertEquals("[worker done]", log.toString());

        idleMain();
        assertEquals("[worker done, posted]", log.toString());
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
    }

    @Test
    public void callFromAnotherThreadWaitsForTheResultComputedOnTheMainThread() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                result.set(MainThread.callUninterruptibly(new Callable<Thread>() {
                    @Override
                    public Thread call() {
                        return Thread.currentThread();
                    }
                }));
            }
        });
        worker.start();
        long end = System.currentTimeMillis() + 5000;
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            idleMain();
            worker.join(10);
        }

        assertSame(Looper.getMainLooper().getThread(), result.get());
    }

    @Test
    public void idleRunRunsOnceTheQueueIsIdleAndAgainWhileItAsks() {
        final List<String> log = new ArrayList<String>();
        MainThread.runLater(add(log, "queued"));
        MainThread.runOnIdle(new IdleRunnable() {
            @Override
            public boolean idleRun() {
                log.add("idle");
                return log.size() < 3;
            }
        });
        assertTrue(log.isEmpty());

        idleMain();
        MainThread.runLater(add(log, "x"));
        idleMain();
        MainThread.runLater(add(log, "y"));
        idleMain();

        assertEquals("[queued, idle, x, idle, y]", log.toString());
    }
}
