/*
 * Runs one work item through repeated attempts on a thread pool the caller supplies, saving the
 * item to its store and notifying listeners at each state change. start() asks the item to enter
 * its started state and, if no runnable is pending, submits one that loops over the subclass's
 * execute(i). Each result is sorted into success, failure, pause, retry or stop. pause() and
 * cancel() change the item's state under the same monitor and interrupt the worker thread the
 * runnable records, so the loop sees the change at its next locked check. Listener lists are
 * copied under the lock and called outside it.
 */
package com.evlerio.reader.common.async.work;

import android.content.Context;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.common.async.work.IAsyncWorkProgressListener.CheckErrorResult;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 异步任务。
 * <p/>
 * <p>
 * 一个异步任务由一个任务条目、一个持久化接口、一个任务运行线程池构成。
 * </p>
 * 
 * <p>
 * 工作流程：
 * <ol>
 * <li>执行一次任务。</li>
 * <li>根据执行结果决定成功、失败、暂停或重试；重试次数不超过任务条目的最大重试次数。</li>
 * </ol>
 * </p>
 * 
 * @param <TItem>
 *            {@link AsyncWork}所管理的任务条目类型。任务条目可以通过
 *            {@link AsyncWork#getWorkItem()}获取。
 */
public abstract class AsyncWork<TItem extends AsyncWorkItem> implements IAsyncWork<TItem> {
    /**
     * Holds the application context rather than the context passed in, so long-running work does
     * not keep the caller's context alive.
     */
    private final Context mApplicationContext;
    /**
     * Every transition goes through this item's own methods (start, execute, succeed, fail, pause,
     * cancel), and their return values decide what this class does next. Most state checks and
     * changes here run inside synchronized (this).
     */
    private final TItem mWorkItem;

    /** 进度监视器列表。 */
    private final List<IAsyncWorkProgressListener<TItem>> mProgressListeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();

    /** 执行的线程池。 */
    private ThreadPoolExecutor mExecutor;

    /** 执行的线程。 */
    private Thread mOwningThread;

    /** 任务运行实体。 */
    private Runnable mTaskRunnable;

    /** 任务条目持久化。 */
    private final IAsyncWorkPersistent<TItem> mPersistent;

    /**
     * 默认的最大重试次数，5。
     */
    public static final int DEFAULT_MAX_RETRY_TIMES = 5;

    /**
     * 构建{@link AsyncWork}。
     * 
     * @param context
     *            用于异步工作的上下文。
     * @param workItem
     *            任务条目。
     * @param persistent
     *            任务条目持久化。
     */
    public AsyncWork(Context context, TItem workItem, IAsyncWorkPersistent<TItem> persistent) {
        super();
        // A null context fails here with a NullPointerException.
        mApplicationContext = context.getApplicationContext();
        mWorkItem = workItem;
        mPersistent = persistent;
    }

    /**
     * Merges listener verdicts. Ignored is neutral, Failed absorbs everything after it, and Passed
     * stays Passed unless a Failed arrives. For example Ignored, Passed, Ignored gives Passed, and
     * Passed, Failed, Passed gives Failed. A null accumulated result falls into the last branch
     * and yields Failed.
     */
    public static CheckErrorResult accumulate(CheckErrorResult result, CheckErrorResult newResult) {
        if (result == CheckErrorResult.Ignored) {
            return newResult;
        } else if (result == CheckErrorResult.Passed) {
            if (newResult == CheckErrorResult.Failed) {
                return CheckErrorResult.Failed;
            } else {
                return CheckErrorResult.Passed;
            }
        } else {
            return CheckErrorResult.Failed;
        }
    }

    /**
     * Saves as soon as the id changes, so the id is stored even if the loop stops before its next
     * save.
     */
    protected void updateCloudId(String cloudId) {
        mWorkItem.updateCloudId(cloudId);
        // 务必要写入磁盘！
        saveWork();
    }

    /**
     * 获取应用程序上下文，对此的访问是线程安全的。
     * 
     * @return 应用程序上下文。
     */
    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * 获取任务条目。直接使用其内置的方法来管理。
     * 
     * @return 任务条目。
     */
    @Override
    public TItem getWorkItem() {
        return mWorkItem;
    }

    /**
     * 添加进度监视器。
     * <p/>
     * <p>
     * 如果希望在异步任务状态改变的时候获取回调，可以添加进度监视器；相应的，如果不希望再获取回调是，可通过
     * {@link AsyncWork#removeProgressListener(IAsyncWorkProgressListener)}
     * 删除这个监视器。
     * </p>
     * <p/>
     * <p>
     * 监视器在函数结束后将自动触发监视器来刷新状态。
     * </p>
     * 
     * @param listener
     *            进度监视器。
     */
    @Override
    public void addProgressListener(IAsyncWorkProgressListener<TItem> listener) {
        // Null or duplicate listeners are not added and get no replay.
        boolean added = false;
        synchronized (this) {
            if (listener != null) {
                if (!mProgressListeners.contains(listener)) {
                    mProgressListeners.add(listener);
                    added = true;
                }
            }
        }
        // Runs outside the lock and immediately replays the current state, so a listener added
        // mid-run catches up without waiting for the next transition.
        if (added) {
            triggerProgressListener(listener);
        }
    }

    /**
     * 触发进度监视器。
     * 
     * @param listener
     *            进度监视器。
     */
    @Override
    public void triggerProgressListener(IAsyncWorkProgressListener<TItem> listener) {
        // A null listener is ignored.
        if (listener == null) {
            return;
        }
        // Replays by raw status. 1 and 2 get their transition callback followed by onProgress, 3
        // and 4 get onProgress then onPaused, and 5, 6 and 7 get only one terminal callback. Any
        // other value gets no callback.
        int workStatus = mWorkItem.getWorkStatus();
        if (workStatus == 1) {
            listener.onStarted(mWorkItem);
            listener.onProgress(mWorkItem);
        } else if (workStatus == 2) {
            listener.onExecuting(mWorkItem);
            listener.onProgress(mWorkItem);
        } else if (workStatus == 4 || workStatus == 3) {
            listener.onProgress(mWorkItem);
            listener.onPaused(mWorkItem);
        } else if (workStatus == 6) {
            listener.onFailed(mWorkItem);
        } else if (workStatus == 5) {
            listener.onSucceeded(mWorkItem);
        } else if (workStatus == 7) {
            listener.onCanceled(mWorkItem);
        }
    }

    /**
     * 移除进度监视器。
     * <p/>
     * <p>
     * 如果原来添加进度监视器，但是后来期望移除的，可使用此方法。
     * </p>
     * 
     * @param listener
     *            进度监视器。
     */
    @Override
    public void removeProgressListener(IAsyncWorkProgressListener<TItem> listener) {
        synchronized (this) {
            if (listener != null) {
                // A notification that has already copied the list may still call this listener
                // once after removal.
                mProgressListeners.remove(listener);
            }
        }
    }

    /**
     * 开始任务。
     * <p/>
     * <p>
     * 创建任务运行实体，并将其放入线程池。
     * </p>
     * <p/>
     * <p>
     * 对于这个方法上，可以保证每个时刻至多只能执行一次，而不用担心多线程可能带来的影响。
     * </p>
     * 
     * @param executor
     *            执行的线程池。
     */
    @Override
    public final void start(ThreadPoolExecutor executor) {
        boolean started = false;
        synchronized (this) {
            // 如果没有成功启动，直接放弃任务。
            if (mWorkItem.start()) {
                started = true;
                // If a runnable already exists, no second one is submitted. The running loop's
                // final check sees isStarted() and keeps looping instead of exiting.
                if (mTaskRunnable == null) {
                    // 任务开始实体
                    mTaskRunnable = new Runnable() {
                        @Override
                        public void run() {
                            synchronized (AsyncWork.this) {
                                // Recorded so that pause() and cancel() can interrupt this thread.
                                mOwningThread = Thread.currentThread();
                            }
                            try {
                                doThing();
                            } finally {
                                synchronized (AsyncWork.this) {
                                    mOwningThread = null;
                                    // Cleared only if this runnable is still the current one.
                                    // After the loop breaks, a new start() may already have
                                    // installed a fresh runnable, and that one must not be wiped.
                                    // This path also cleans up when doThing() throws.
                                    if (mTaskRunnable == this) {
                                        mTaskRunnable = null;
                                        mExecutor = null;
                                    }
                                }
                            }
                        }

                        private void doThing() {
                            {
                                boolean sleep;
                                synchronized (AsyncWork.this) {
                                    // Waits 300 ms before the first attempt if the item is still
                                    // started or executing. An interrupt from pause() or cancel()
                                    // cuts the sleep short and is swallowed, because the state
                                    // check below handles it.
                                    sleep = mWorkItem.isStarted() || mWorkItem.isExecuting();
                                }
                                if (sleep) {
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                            }
                            // 每次循环运行一次任务。
                            for (int i = 0; ; i++) {
                                // 记录日志。
                                Debugger.get().printLine(LogLevel.INFO, "micloud-task",
                                    "execute AsyncWork for the " + i + " time(s)");
                                // 是否应该执行。
                                boolean shouldExecute;
                                // 是否可能进行连接工作。
                                boolean mightExecute;
                                synchronized (AsyncWork.this) {
                                    // mightExecute alone decides whether execute(i) runs.
                                    // shouldExecute also needs mWorkItem.execute() to return true,
                                    // and it only controls the onExecuting callback.
                                    mightExecute = mWorkItem.isStarted() || mWorkItem.isExecuting();
                                    shouldExecute = mightExecute && mWorkItem.execute();
                                }
                                // 执行
                                if (shouldExecute) {
                                    onExecuting();
                                }
                                AsyncWorkItem.WorkExecutionResult executionResult = null;
                                if (mightExecute) {
                                    // Called outside the lock so pause() and cancel() can take the
                                    // monitor and interrupt the thread while an attempt is in
                                    // progress.
                                    executionResult = execute(i);
                                }
                                // Saved after every pass, even when no attempt ran.
                                saveWork();
                                // 是否连接成功。
                                boolean succeeded = false;
                                // 是否连接失败。
                                boolean failed = false;
                                // 是否暂停。
                                boolean paused = false;
                                // 是否结束。
                                boolean finished = false;
                                synchronized (AsyncWork.this) {
                                    // 执行后任务是否仍在运行。
                                    boolean running = mWorkItem.isStarted() || mWorkItem.isExecuting();
                                    // A null result means no attempt was made. The loop ends
                                    // unless the item was started again in the meantime, as the
                                    // running flag recomputed above shows.
                                    if (executionResult == null) {
                                        if (running) {
                                            finished = false;
                                        } else {
                                            finished = true;
                                        }
                                    } else if (mWorkItem.isCanceled()) {
                                        // 已经取消
                                        finished = true;
                                    } else if (executionResult.isOk()) {
                                        // 成功。
                                        mWorkItem.succeed(executionResult);
                                        succeeded = true;
                                        finished = true;
                                    } else if (executionResult.isUserCanceled()) {
                                        // 用户取消。
                                        if (running) {
                                            // A user cancel while still running is recorded as a
                                            // failure with a result from createForUserCancel. If
                                            // the item has already left the running states, its
                                            // state is left as it is.
                                            mWorkItem.fail(AsyncWorkItem.WorkExecutionResult
                                                .createForUserCancel(-2,
                                                    true, false));
                                            failed = true;
                                        }
                                        finished = true;
                                    } else {
                                        // Recoverable errors only retry while the item is still
                                        // running. For example, with getMaxRetryTimes() returning
                                        // 5, passing recoverable results at i = 0 to 4 leave
                                        // finished false and the loop repeats, and at i = 5 the
                                        // subclass decides between pause and fail, for six
                                        // attempts in total.
                                        if (executionResult.mRecoverable) {
                                            // 可恢复的错误
                                            if (running) {
                                                boolean check;
                                                if (executionResult.mAutoRetriable) {
                                                    // 可直接重试。
                                                    check = true;
                                                } else {
                                                    // 检查是否可以重试。
                                                    check = onCheckError(executionResult) == CheckErrorResult.Passed;
                                                }
                                                if (check) {
                                                    if (i >= getWorkItem().getMaxRetryTimes()) {
                                                        // 如果已经超过最大重试次数，
                                                        // 由子类决定暂停或失败，默认失败。
                                                        int checkResult = processRetriableFailAfterMaxRetryTimes(executionResult);
                                                        // Only 3 and 6 are accepted, matching the contract
                                                        // of processRetriableFailAfterMaxRetryTimes.
                                                        if (checkResult == 3) {
                                                            // 暂停
                                                            mWorkItem.pause(false);
                                                            paused = true;
                                                        } else if (checkResult == 6) {
                                                            // 失败
                                                            mWorkItem.fail(executionResult);
                                                            failed = true;
                                                        } else {
                                                            // Leaves doThing() while still holding the monitor.
                                                            // The finally block in run() then clears the thread
                                                            // and the runnable, and the item keeps whatever
                                                            // state it had.
                                                            throw new IllegalStateException();
                                                        }
                                                        finished = true;
                                                    }
                                                } else {
                                                    // 不可以重试
                                                    // 记录为失败。
                                                    mWorkItem.fail(executionResult);
                                                    failed = true;
                                                    finished = true;
                                                }
                                            } else {
                                                // Another thread paused or cancelled the item during
                                                // the attempt, so the loop stops without changing
                                                // the item's state.
                                                finished = true;
                                            }
                                        } else {
                                            // 不可恢复的错误
                                            // 记录为失败。
                                            mWorkItem.fail(executionResult);
                                            failed = true;
                                            finished = true;
                                        }
                                    }
                                }
                                // Saving and notifying happen outside the lock, and at most one of
                                // the three branches fires per pass. A retry pass fires none of
                                // them.
                                if (succeeded) {
                                    saveWork();
                                    onSucceeded();
                                } else if (failed) {
                                    saveWork();
                                    onFailed();
                                } else if (paused) {
                                    saveWork();
                                    onPaused();
                                }
                                synchronized (AsyncWork.this) {
                                    // Stops after the attempt with i equal to the max retry times,
                                    // or after a finished attempt, unless the item has been started
                                    // again in the meantime. Clearing
                                    // mTaskRunnable lets a later start() submit a new runnable.
                                    if ((i >= getWorkItem().getMaxRetryTimes() || finished) && !mWorkItem.isStarted()) {
                                        mTaskRunnable = null;
                                        mExecutor = null;
                                        break;
                                    }
                                }
                            }
                        }
                    };
                    // Set before submitting. Submission happens while start() still holds the
                    // monitor, so the runnable's first synchronized block waits until start()
                    // returns from its lock.
                    mExecutor = executor;
                    mExecutor.execute(mTaskRunnable);
                }
            }
        }
        // 触发启动监视器。
        if (started) {
            // Runs whenever the item accepted start(), including when an existing loop was reused
            // and no runnable was submitted.
            saveWork();
            onStarted();
        }
    }

    /**
     * 执行一次异步工作。
     * 
     * @param connectCount
     *            第几次执行工作（从 0 开始）。
     * @return 工作执行结果。
     */
    protected abstract AsyncWorkItem.WorkExecutionResult execute(int connectCount);

    /**
     * 更新进度信息。
     * 
     * @param workDone
     *            已完成量。
     * @param workTotal
     *            总量。
     */
    protected void updateProgress(long workDone, long workTotal) {
        // The item is updated without the lock. Listeners get onProgress from whichever thread
        // calls this, usually the worker inside execute().
        mWorkItem.updateProgress(workDone, workTotal);
        // 通知监视器。
        List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
        synchronized (this) {
            listeners.addAll(mProgressListeners);
        }
        for (IAsyncWorkProgressListener<TItem> listener : listeners) {
            listener.onProgress(getWorkItem());
        }
    }

    /**
     * 暂停异步任务。
     * <p/>
     * <p>
     * 如果执行此函数由未暂停变为暂停，则会通过 {@link IAsyncWorkProgressListener#onPaused}
     * 获得一次进度回调。
     * </p>
     */
    @Override
    public void pause(boolean resume) {
        boolean paused = false;
        boolean firstPaused = false;
        synchronized (this) {
            boolean wasPaused = this.mWorkItem.isPaused();
            // The item is saved whenever pause() succeeds, but onPaused fires only on a change
            // from not paused to paused. The interrupt cuts short the worker's startup sleep or
            // any blocking in execute().
            if (this.mWorkItem.pause(resume)) {
                paused = true;
                if (!wasPaused) {
                    firstPaused = true;
                }
                if (mOwningThread != null) {
                    mOwningThread.interrupt();
                }
            }
        }
        if (paused) {
            saveWork();
        }
        if (firstPaused) {
            onPaused();
        }
    }

    /**
     * 取消异步任务。
     * <p/>
     * <p>
     * 如果已经取消，则拒绝再次取消。
     * </p>
     * <p/>
     * <p>
     * 如果执行此函数取消，则会通过 {@link IAsyncWorkProgressListener#onCanceled}
     * 获得一次取消回调。
     * </p>
     */
    @Override
    public void cancel() {
        boolean canceled = false;
        boolean firstCanceled = false;
        synchronized (this) {
            boolean wasCanceled = this.mWorkItem.isCanceled();
            // Succeeds only once. A second call finds the item already cancelled and does nothing,
            // so there is no second save or callback.
            if (!wasCanceled && this.mWorkItem.cancel()) {
                canceled = true;
                firstCanceled = true;
                if (mOwningThread != null) {
                    mOwningThread.interrupt();
                }
            }
        }
        if (canceled) {
            saveWork();
        }
        if (firstCanceled) {
            onCanceled();
        }
    }

    /**
     * 触发开始回调。
     */
    protected void onStarted() {
        // Each notifier copies the list under the lock and calls outside it. A listener can add or
        // remove listeners from its callback without disturbing the iteration, and slow callbacks
        // do not hold the monitor. This one runs on the thread that called start().
        List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
        synchronized (this) {
            listeners.addAll(mProgressListeners);
        }
        for (IAsyncWorkProgressListener<TItem> listener : listeners) {
            listener.onStarted(getWorkItem());
        }
    }

    /**
     * 触发进行中回调。
     */
    protected void onExecuting() {
        // Fires on the worker thread, only when the item's execute() accepted the transition.
        List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
        synchronized (this) {
            listeners.addAll(mProgressListeners);
        }
        for (IAsyncWorkProgressListener<TItem> listener : listeners) {
            listener.onExecuting(getWorkItem());
        }
    }

    /**
     * 触发暂停回调。
     */
    protected void onPaused() {
        // Fires from the worker when the retry limit leads to a pause, or from the thread calling
        // pause().
        List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
        synchronized (this) {
            listeners.addAll(mProgressListeners);
        }
        for (IAsyncWorkProgressListener<TItem> listener : listeners) {
            listener.onPaused(getWorkItem());
        }
    }

    /**
     * 触发成功回调。
     */
    protected void onSucceeded() {
        // Fires only from the worker loop, after the item has recorded success and been saved.
        List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
        synchronized (this) {
            listeners.addAll(mProgressListeners);
        }
        for (IAsyncWorkProgressListener<TItem> listener : listeners) {
            listener.onSucceeded(getWorkItem());
        }
    }

    /**
     * 触发取消回调。
     */
    protected void onCanceled() {
        // Fires on the thread that called cancel(), not the worker. The worker only stops looping.
        List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
        synchronized (this) {
            listeners.addAll(mProgressListeners);
        }
        for (IAsyncWorkProgressListener<TItem> listener : listeners) {
            listener.onCanceled(getWorkItem());
        }
    }

    /**
     * 当异步任务碰到错误时，汇总各监视器的检查结果。
     */
    protected CheckErrorResult onCheckError(AsyncWorkItem.WorkExecutionResult executionResult) {
        List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
        synchronized (this) {
            listeners.addAll(mProgressListeners);
        }
        // Starting from Ignored means a run with no listeners yields Ignored, which the retry
        // check treats as not Passed.
        CheckErrorResult ret = CheckErrorResult.Ignored;
        for (IAsyncWorkProgressListener<TItem> listener : listeners) {
            ret = accumulate(ret, listener.onCheckError(getWorkItem(), executionResult));
        }
        return ret;
    }

    /**
     * 发生可重试错误，且已经达到最大尝试次数时调用。
     *
     * @return 返回 6 表示失败；返回 3 表示暂停。
     */
    protected int processRetriableFailAfterMaxRetryTimes(AsyncWorkItem.WorkExecutionResult executionResult) {
        // The default of 6 turns an exhausted retriable error into a failure. An override may
        // return 3 to pause instead, and any other value makes the worker throw
        // IllegalStateException.
        return 6;
    }

    /**
     * 触发失败回调。
     */
    protected void onFailed() {
        // Fires from the worker loop after a failure is recorded and saved.
        List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
        synchronized (this) {
            listeners.addAll(mProgressListeners);
        }
        for (IAsyncWorkProgressListener<TItem> listener : listeners) {
            listener.onFailed(getWorkItem());
        }
    }

    /**
     * 写回磁盘。
     */
    protected void saveWork() {
        // The item is synced first and then handed to the store. It is called without the lock,
        // from both the worker and caller threads.
        mWorkItem.syncDataObject();
        mPersistent.updateItem(mWorkItem);
    }
}
