package com.evlerio.core.sys;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work on a pool of background threads. Work put in a named queue runs one task after
 * another, in the order given; queues run side by side.
 */
public class PooledThread {
    private static final String DEFAULT_QUEUE = "";
    private static final AtomicInteger sThreadCount = new AtomicInteger(0);
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "pooled-" + sThreadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    };
    private static final ExecutorService sPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), sThreadFactory);
    private static final ScheduledExecutorService sTimer = Executors.newSingleThreadScheduledExecutor(sThreadFactory);
    private static final HashMap<String, SerialQueue> sQueues = new HashMap<String, SerialQueue>();

    private PooledThread() {
    }

    public static Future<?> run(Runnable runnable) {
        return sPool.submit(runnable);
    }

    public static <T> Future<T> call(Callable<T> callable) {
        return sPool.submit(callable);
    }

    public static Future<?> runLater(final Runnable runnable, long delayMillis) {
        final FutureTask<Void> task = new FutureTask<Void>(runnable, null);
        sTimer.schedule(new Runnable() {
            @Override
            public void run() {
                if (!task.isCancelled()) {
                    sPool.execute(task);
                }
            }
        }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        return task;
    }

    /**
     * Runs the task in the default queue.
     */
    public static Future<?> runInQueue(Runnable runnable) {
        return runInQueue(runnable, DEFAULT_QUEUE);
    }

    /**
     * Runs the task after the tasks given before to the same queue.
     */
    public static Future<?> runInQueue(Runnable runnable, String queueName) {
        FutureTask<Void> task = new FutureTask<Void>(runnable, null);
        queueOf(queueName).add(task);
        return task;
    }

    public static Future<?> runInQueueLater(Runnable runnable, final String queueName, long delayMillis) {
        final FutureTask<Void> task = new FutureTask<Void>(runnable, null);
        sTimer.schedule(new Runnable() {
            @Override
            public void run() {
                if (!task.isCancelled()) {
                    queueOf(queueName).add(task);
                }
            }
        }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        return task;
    }

    private static SerialQueue queueOf(String name) {
        String key = name == null ? DEFAULT_QUEUE : name;
        synchronized (sQueues) {
            SerialQueue queue = sQueues.get(key);
            if (queue == null) {
                queue = new SerialQueue();
                sQueues.put(key, queue);
            }
            return queue;
        }
    }

    private static final class SerialQueue implements Runnable {
        private final LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
        private boolean mRunning = false;

        void add(Runnable task) {
            synchronized (this) {
                mTasks.add(task);
                if (mRunning) {
                    return;
                }
                mRunning = true;
            }
            sPool.execute(this);
        }

        @Override
        public void run() {
            while (true) {
                Runnable task;
                synchronized (this) {
                    task = mTasks.poll();
                    if (task == null) {
                        mRunning = false;
                        return;
                    }
                }
                try {
                    task.run();
                } catch (Throwable t) {
                    // A failing task must not stop the tasks behind it.
                }
            }
        }
    }
}
