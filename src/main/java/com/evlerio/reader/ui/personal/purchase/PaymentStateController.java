/*
 * Runs the QR-code payment screen as one visible layer at a time inside a single FrameLayout,
 * switching between QR, network-error, failure and success layers. tryStartQrPurchase shows the
 * error layer when Wi-Fi is off and the QR layer otherwise. Attaching the QR layer fetches a code
 * through the configured IPaymentMethod, then waits for the order state on a pooled thread until a
 * result arrives or the QR times out. Every layer change goes through safeSetLayer, which moves to
 * the main thread when needed, so the background wait can switch layers. Retry and refresh buttons
 * re-enter the flow, and reset takes down the current layer and clears the method and tip.
 */
package com.evlerio.reader.ui.personal.purchase;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.ui.personal.charge.BookCoinSource;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PaymentStateController extends Controller {

    /**
     * Recharge arguments, passed unchanged to getPaymentQrCode on every QR request.
     */
    private final int mBalance;
    private final String mCode;
    private final String mTransId;
    private final String mChannel;

    private final Controller mErrorLayer;
    private final Controller mFailureLayer;
    private final Controller mSuccessLayer;

    /**
     * Must be set before the QR layer attaches because start() calls it directly. reset sets it
     * back to null.
     */
    private IPaymentMethod mPaymentMethod;

    private final PaymentQrLayer mQrLayer;
    /**
     * The layer currently in mContentView, or null; safeSetLayer replaces it on the main thread.
     */
    private Controller mCurrLayer;
    private final FrameLayout mContentView;
    private final NetworkMonitor mNetworkMonitor;

    public PaymentStateController(ManagedContextBase context, int balance, String code, String transId, String channel) {
        super(context);
        mBalance = balance;
        mCode = code;
        mTransId = transId;
        mChannel = channel;

        // Each layer's content view is added to and removed from this container, so only the
        // current layer is on screen.
        mContentView = new FrameLayout(getContext());
        mContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(mContentView);

        mNetworkMonitor = NetworkMonitor.get();
        mQrLayer = new PaymentQrLayer(context);
        mErrorLayer = new NetworkNotConnectedLayer(context);
        mFailureLayer = new PaymentFailureLayer(context);
        mSuccessLayer = new PaymentSuccessLayer(context);
    }

    public void setPaymentMethod(IPaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public void setTipMsg(String tipMsg) {
        mQrLayer.setTipMsg(tipMsg);
    }

    /**
     * 此函数必须要在调用 setPaymentMethod 、setTipMsg 后执行
     */
    public void tryStartQrPurchase() {
        // Wi-Fi specifically is checked, not any connection. Without it the error layer appears,
        // and its retry button calls back here.
        if (!mNetworkMonitor.isWifiConnected()) {
            safeSetLayer(mErrorLayer);
            return;
        }
        safeSetLayer(mQrLayer);
    }

    /**
     * Clears the tip and drops the payment method, so setPaymentMethod must be called again before
     * the next start. Then the current layer is taken off screen.
     */
    public void reset() {
        mQrLayer.setTipMsg(null);
        mPaymentMethod = null;
        removeLayer(mCurrLayer);
        mCurrLayer = null;
    }

    private class PaymentQrLayer extends Controller {
        private final ImageView mQrImage;
        private final TextView mTips;
        private final View mRefresh;
        /**
         * mPollId is a generation counter: each detach increments it, so a waiting thread started
         * earlier sees a mismatch. Both fields are guarded by this layer's monitor.
         */
        private Future<PaymentService.PaymentState> mFuture;
        private int mPollId;

        public PaymentQrLayer(ManagedContextBase context) {
            super(context, R.layout.payment__qr_layer_view);
            mTips = (TextView) findViewById(R.id.payment__shared_tips);
            mQrImage = (ImageView) findViewById(R.id.payment__shared_qr_code);
            mRefresh = findViewById(R.id.payment__shared_refresh_container);
            // Refresh requests a new QR code; the refresh view appears only after a wait times
            // out.
            findViewById(R.id.payment__shared_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    start();
                }
            });
        }

        void setTipMsg(String msg) {
            mTips.setText(msg);
        }

        @Override
        protected void onAttachToStub() {
            super.onAttachToStub();
            // Every attach starts a new QR request, so showing this layer again after failure or
            // retry never reuses an old code.
            start();
        }

        @Override
        protected void onDetachFromStub() {
            super.onDetachFromStub();
            // mPollId is incremented first, so a waiting thread that has not yet stored its future
            // cancels that future itself. A future already stored is cancelled here with
            // interruption.
            synchronized (this) {
                mPollId++;
                if (mFuture != null && !mFuture.isCancelled()) {
                    mFuture.cancel(true);
                    mFuture = null;
                }
            }
        }

        public void start() {
            final LoadingDialog loadingDialog = new LoadingDialog(getContext());
            loadingDialog.show();
            mPaymentMethod.getPaymentQrCode(mBalance, mCode, mTransId, mChannel, MainThread.mHandler, new IPaymentMethod.QrCallback() {
                @Override
                public void onGetQrCode(Account account, String outTradeNo, Bitmap qr, long timeoutDurationMills) {
                    // The dialog is closed only if it is still showing.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.close();
                    }
                    displayQrCode(qr);
                    pollingPaymentState(account, outTradeNo, timeoutDurationMills);
                }

                @Override
                public void onFail(int errorCode, String msg) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.close();
                    }
                    // Every QR fetch failure, whatever its code, shows the network-error layer.
                    safeSetLayer(mErrorLayer);
                }
            });
        }

        private void pollingPaymentState(final Account account, final String outTradeNo, final long timeoutDurationMills) {
            // The generation and payment method are captured now, so a later reset or detach
            // cannot change what this thread uses.
            final int pollId = mPollId;
            final IPaymentMethod paymentMethod = mPaymentMethod;
            PooledThread.run(new Runnable() {
                @Override
                public void run() {
                    // The future is stored in mFuture only if no detach has happened since the
                    // wait began; otherwise it is cancelled at once.
                    final Future<PaymentService.PaymentState> future = paymentMethod.getPaymentResult(account, outTradeNo);
                    synchronized (PaymentQrLayer.this) {
                        if (pollId != mPollId) {
                            future.cancel(true);
                            return;
                        }
                        mFuture = future;
                    }
                    try {
                        // Blocks this pooled thread for at most timeoutDurationMills while the
                        // order state is resolved.
                        PaymentService.PaymentState paymentState = future.get(timeoutDurationMills, TimeUnit.MILLISECONDS);
                        // On SUCCESS the steps run in order: notify the context's
                        // PaymentActionFeature if there is one, confirm the order, mark the cached
                        // book-coin data invalid, then show the success layer. Every other state,
                        // including NOTPAY, shows the failure layer.
                        if (paymentState == PaymentService.PaymentState.SUCCESS) {
                            PaymentActionFeature paymentActionFeature = getContext().queryFeature(PaymentActionFeature.class);
                            if (paymentActionFeature != null) {
                                paymentActionFeature.onPayment();
                            }
                            paymentMethod.verifyOrderPayment(outTradeNo);
                            BookCoinSource.get().setCacheInvalid();
                            safeSetLayer(mSuccessLayer);
                        } else {
                            safeSetLayer(mFailureLayer);
                        }
                    } catch (ExecutionException e) {
                        // A failure inside the state query shows the network-error layer.
                        safeSetLayer(mErrorLayer);
                    } catch (InterruptedException ignore) {
                    } catch (TimeoutException e) {
                        // On timeout the QR image is replaced by the refresh view. Views are
                        // changed on the main thread, hence MainThread.run.
                        MainThread.run(new Runnable() {
                            @Override
                            public void run() {
                                displayRefresh();
                            }
                        });
                    } finally {
                        // The future is always cancelled once the wait ends. mFuture is cleared
                        // only while it still refers to this future, so a newer wait's future is
                        // kept.
                        if (!future.isCancelled()) {
                            future.cancel(true);
                        }
                        synchronized (PaymentQrLayer.this) {
                            if (mFuture == future) {
                                mFuture = null;
                            }
                        }
                    }
                }
            });
        }

        void displayQrCode(Bitmap qrCode) {
            // Showing a new code also hides the refresh view left by an earlier timeout.
            mQrImage.setVisibility(View.VISIBLE);
            mRefresh.setVisibility(View.GONE);
            mQrImage.setImageBitmap(qrCode);
        }

        void displayRefresh() {
            mQrImage.setVisibility(View.GONE);
            mRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retry goes back through tryStartQrPurchase, so the Wi-Fi check runs again.
     */
    private class PaymentFailureLayer extends Controller {
        public PaymentFailureLayer(ManagedContextBase context) {
            super(context, R.layout.payment__failure_pay_layer_view);
            findViewById(R.id.payment__detail_retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryStartQrPurchase();
                }
            });
        }
    }

    /**
     * Final layer, with no actions of its own.
     */
    private class PaymentSuccessLayer extends Controller {
        public PaymentSuccessLayer(ManagedContextBase context) {
            super(context, R.layout.payment__success_pay_layer_view);
        }
    }

    /**
     * Also shown when fetching the QR code or querying the order fails, not only when Wi-Fi is
     * off.
     */
    private class NetworkNotConnectedLayer extends Controller {
        public NetworkNotConnectedLayer(ManagedContextBase context) {
            super(context, R.layout.payment__network_error_layer_view);
            findViewById(R.id.payment__detail_retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryStartQrPurchase();
                }
            });
        }
    }


    /**
     * A null layer is ignored. Otherwise the layer is registered and activated before its view is
     * added; removeLayer undoes the same steps.
     */
    private void addLayer(Controller layerC) {
        if (layerC == null) {
            return;
        }
        addSubController(layerC);
        activate(layerC);
        mContentView.addView(layerC.getContentView());
    }

    private void removeLayer(Controller layerC) {
        if (layerC == null) {
            return;
        }
        removeSubController(layerC);
        deactivate(layerC);
        mContentView.removeView(layerC.getContentView());
    }

    /**
     * From a background thread the swap is posted to the main thread and runs later, so mCurrLayer
     * is read at that point and reflects any layer set in between.
     */
    private void safeSetLayer(final Controller layerC) {
        if (!isInMainThread()) {
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    removeLayer(mCurrLayer);
                    mCurrLayer = layerC;
                    addLayer(layerC);
                }
            });
            return;
        }
        removeLayer(mCurrLayer);
        mCurrLayer = layerC;
        addLayer(layerC);
    }

    private static boolean isInMainThread() {
        // The caller is on the main thread exactly when it is the main Looper's thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

}
