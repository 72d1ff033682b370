/*
 * Polls the server for one trade's payment state and exposes the outcome as a Future. A caller's
 * get starts the session with open and blocks on mLock. Meanwhile the session thread loops in
 * onSessionTry, querying PaymentService and pausing on this object's monitor between queries,
 * until the state leaves NOTPAY or cancel is called. Reaching a final state or failing the session
 * sets mPollingStopped and wakes the getter. The getter then rethrows a recorded IOException,
 * reports a timeout, or returns mStatus.
 */
package com.evlerio.reader.ui.personal.purchase;

import android.util.Log;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;
import com.evlerio.reader.domain.account.Account;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 轮询订单接口。
 */
public class PaymentStatePollingSession extends WebSession implements Future<PaymentService.PaymentState>{
	private static WebSessionConfig SESSION_CONFIG = new WebSessionConfig.Builder().queueName("PaymentStatePollingSession").build();

	/**
	 * Guards mPollingStopped and mWaitingThread for get callers; the polling pause uses this
	 * object's monitor instead, so cancel can wake each side separately.
	 */
	private final Object mLock = new Object();

	private final String mTradeNo;
	private final long mPollingIntervalMillis;
	private final Account mAccount;

	private volatile boolean isCancelled;
	/**
	 * Written by the session thread and read by get callers; NOTPAY is the only state that counts
	 * as not done.
	 */
	private volatile PaymentService.PaymentState mStatus = PaymentService.PaymentState.NOTPAY;
	private Exception mExp;
	private volatile Thread mWaitingThread;
	private volatile boolean mPollingStopped;

	public PaymentStatePollingSession(Account account, String tradeNo, long pollingIntervalMillis, int tryCount){
		super(SESSION_CONFIG);
		this.mAccount = account;
		this.mTradeNo = tradeNo;
		this.mPollingIntervalMillis = pollingIntervalMillis;
		setMaxRetryCount(tryCount);
	}

	@Override
	protected void onSessionTry() throws Exception {
		while(!isCancelled){
			PaymentService service = new PaymentService(this, mAccount);
			mStatus = service.queryPaymentState(mTradeNo);
			if(isDone()){
				stopPolling(true);
				break;
			}
			synchronized (this){
				// Timed pause between queries; cancel(true) notifies this monitor to end it early,
				// after which the loop sees isCancelled and exits.
				wait(mPollingIntervalMillis);
			}
		}
	}

	@Override
	protected boolean onSessionException(Exception exp, int triedCount) {
		if (super.onSessionException(exp, triedCount)) {
			return true;
		}

		boolean fail = false;
		if(exp instanceof IOException){
			mExp = exp;
			fail = true;
		}
		// Returns true for non-IO exceptions while not cancelled; an IOException is kept in mExp
		// so that get rethrows it wrapped in ExecutionException.
		return !(isCancelled || fail);
	}

	@Override
	protected void onSessionSucceeded() {
	}

	@Override
	protected void onSessionFailed() {
		Log.v("pay", "onSessionFailed", mExp);
		stopPolling(false);
	}

	private void stopPolling(boolean success){
		synchronized (mLock){
			mPollingStopped = true;
			mLock.notifyAll();
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		Log.v("pay", "cancel polling");
		isCancelled = true;
		synchronized (this){
			if(mayInterruptIfRunning){
				notifyAll();
			}
		}
		synchronized (mLock){
			if(mWaitingThread != null){
				// Interrupting a thread blocked in internalGet makes its mLock.wait throw
				// InterruptedException, since a cancelled loop exits without calling stopPolling.
				mWaitingThread.interrupt();
			}
		}
		return isCancelled;
	}

	@Override
	public boolean isCancelled() {
		return isCancelled;
	}

	@Override
	public boolean isDone() {
		return mStatus != PaymentService.PaymentState.NOTPAY;
	}

	@Override
	public PaymentService.PaymentState get() throws ExecutionException, InterruptedException {
		try {
			internalGet(-1, null);
		} catch (TimeoutException e) {
		}
		return mStatus;
	}

	@Override
	public PaymentService.PaymentState get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
		internalGet(timeout, unit);
		return mStatus;
	}

	private void internalGet(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
		open();
		synchronized (mLock){
			mWaitingThread = Thread.currentThread();
			try{
				if(unit == null){
					while(!mPollingStopped){
						mLock.wait();
					}
				}else if(!mPollingStopped){
					// A single bounded wait; a timeout that converts to 0 ms makes Object.wait
					// wait without limit.
					mLock.wait(unit.toMillis(timeout));
				}
			}finally{
				mWaitingThread = null;
			}
		}
		Exception exp = mExp;
		if(exp != null){
			throw new ExecutionException(exp);
		}
		// Not cancelled and still NOTPAY after the wait means the deadline passed; the untimed
		// get() discards this exception and returns mStatus.
		if(!isCancelled && !isDone()){
			throw new TimeoutException();
		}
	}
}
