/*
 * Base for share controllers: it holds the share fields, a loading dialog and the current
 * WebSession, and it drives the WeChat share. shareBooks shows the loading dialog, then either
 * asks the subclass for data through getShareBookData or goes straight to shareForWeiXin.
 * shareForWeiXin downloads the cover through genShareBitmap before calling the WeChat client.
 * Cancelling the loading dialog closes whatever session mSession holds and sets mIsCancelled,
 * which the session handlers check before reporting. Results go through ShareCallBack, which is
 * cleared after use, or to a toast when it is absent; success is reported when the activity
 * resumes, and then the controller detaches.
 */
package com.evlerio.reader.ui.account;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlerio.core.app.CancelDialog;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.BitmapUtils;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.common.webservices.WebService;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.oauth.weixin.Weixin;
import com.evlerio.reader.domain.account.oauth.weixin.WeixinFactory;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

/**
 * 转发控制类
 */
public abstract class SnsShareController extends PopupsController {
    /**
     * Created on the first showLoadingDialog call and reused after that.
     */
    private WaitingDialogBox mUpdateProgressDialog;
    /**
     * Each network step assigns its session here, so the cancel listener closes whichever session
     * was started last.
     */
    protected WebSession mSession;
    /**
     * Set by a dialog cancel; session handlers return early while it is true, and onSessionClosed
     * resets it.
     */
    protected boolean mIsCancelled = false;
    protected boolean mIsAudioBook = false;

    /**
     * Platform key, compared against "weibo" (exact or as a suffix) and "weixin_timeline".
     */
    protected String mPlatform;
    protected String mTitle;
    protected String mUrl;
    protected String mSummary;
    protected String mPicUrl;

    protected ShareCallBack mCallBack;

    public SnsShareController(ManagedContextBase context, String type, String url,
                              String title, String summary,
                              String picUrl, boolean isAudioBook,ShareCallBack callback) {
        super(context);
        mPlatform = type;
        mUrl = url;
        mTitle = title;
        mSummary = summary;
        mPicUrl = picUrl;
        mIsAudioBook = isAudioBook;
        mCallBack = callback;
    }

    @Override
    protected boolean onRequestDetach(Controller subController) {
        // Detaches this controller once the last popup is gone; it returns true whether or not
        // that happens.
        if (super.onRequestDetach(subController) && getPopupCount() < 1) {
            requestDetach();
        }
        return true;
    }

    /**
     * Every resume reports success if a callback is still set, then detaches. A share that already
     * failed or was cancelled has cleared the callback, so it reports nothing here.
     */
    @Override
    protected void onActivityResumed() {
        super.onActivityResumed();
        if (mCallBack != null) {
            mCallBack.onOk(getString(R.string.share_succeed));
            mCallBack = null;
        }

        requestDetach();
    }

    protected void shareBooks() {
        showLoadingDialog();

        // A platform ending in "weibo" always goes through getShareBookData. Any other platform
        // goes straight to WeChat only when title, summary, cover and link are all non-empty.
        if (mPlatform.endsWith("weibo") || (TextUtils.isEmpty(mTitle) || TextUtils.isEmpty(mSummary) ||
                TextUtils.isEmpty(mPicUrl) || TextUtils.isEmpty(mUrl))) {
            getShareBookData();
        } else {
            shareForWeiXin();
        }
    }

    /**
     * Implementations fill missing fields and then choose between shareForWeiXin and a Weibo
     * dialog.
     */
    protected abstract void getShareBookData();

    protected void shareForWeiXin() {
        // An empty cover URL is replaced by a single space, and so are an empty title, summary and
        // link below.
        String imageUrl = TextUtils.isEmpty(mPicUrl) ? " " : mPicUrl;
        genShareBitmap(imageUrl, new GenShareBitmapListener() {
            @Override
            public void onGenBitmapOk(Bitmap newBitmap, boolean isOriBitmapNeedRelease) {
                // Exceptions from building or calling the WeChat client are swallowed, so they
                // reach neither the callback nor a toast; the finally block still hides the
                // loading dialog.
                try {
                    Weixin weixin = new WeixinFactory().build(PrivacyManager.get());
                    String url = TextUtils.isEmpty(mUrl) ? " " : mUrl;
                    // The last argument is true only when the platform is exactly
                    // "weixin_timeline".
                    weixin.share(
                            TextUtils.isEmpty(mTitle) ? " " : mTitle,
                            TextUtils.isEmpty(mSummary) ? " " : mSummary,
                            url,
                            newBitmap,
                            true,
                            mPlatform.equals("weixin_timeline"));
                } catch (Throwable e) {
                    // ignore
                } finally {
                    hideLoadingDialog();
                }
                // genShareBitmap always passes true, so the bitmap is recycled once share returns.
                if (newBitmap != null && !newBitmap.isRecycled() && isOriBitmapNeedRelease) {
                    newBitmap.recycle();
                }
            }

            @Override
            public void onGenBitmapError() {
                hideLoadingDialog();
                String message = getString(R.string.gen_bitmap_fail);
                if (mCallBack != null) {
                    mCallBack.onFail(message);
                    mCallBack = null;
                } else {
                    DkToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Downloads the image at uri in a session and hands the bitmap to the listener. A null result
     * goes through the failure path, and a cancel suppresses both outcomes.
     */
    protected void genShareBitmap(final String uri, final GenShareBitmapListener l) {
        mSession = new WebSession(DkSessionConfig.VALUE) {
            Bitmap mNewBitmap = null;

            @Override
            protected void onSessionTry() throws Exception {
                WebService service = new WebService(this);
                mNewBitmap = service.getBitmapContent(uri);
                if(mIsAudioBook) {
                    // Audio books get a 135x135 bitmap with the cover scaled to fill it, and the
                    // original is recycled. The play icon is inset 36 px on each side, so it
                    // covers the central 63x63 (135 - 2*36). If the bitmap cannot be created, the
                    // plain cover is kept.
                    Bitmap audioNewBitmap = BitmapUtils.safeCreateBitmap(135,135, Bitmap.Config.ARGB_8888);
                    if(audioNewBitmap != null) {
                        Canvas canvas = new Canvas(audioNewBitmap);
                        canvas.drawBitmap(mNewBitmap,null,new Rect(0,0,audioNewBitmap.getWidth(),audioNewBitmap.getHeight()),null);
                        mNewBitmap.recycle();
                        Drawable playIcon = getResources().getDrawable(R.drawable.audio__audio_player_view__share_play);
                        int padding = 36;
                        playIcon.setBounds(padding, padding, audioNewBitmap.getWidth()-padding, audioNewBitmap.getHeight()-padding);
                        playIcon.draw(canvas);
                        mNewBitmap = audioNewBitmap;
                    }
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (mIsCancelled) return;

                if (mNewBitmap != null) {
                    l.onGenBitmapOk(mNewBitmap, true);
                } else {
                    // A null download is routed to onSessionFailed, so the listener receives
                    // onGenBitmapError.
                    onSessionFailed();
                }
            }

            @Override
            protected void onSessionFailed() {
                if (mIsCancelled) return;

                l.onGenBitmapError();
            }

            @Override
            protected void onSessionClosed() {
                // Reset so the next session does not start out cancelled.
                mIsCancelled = false;
            }
        };
        mSession.open();
    }

    /**
     * Shows one shared waiting dialog. It can be cancelled with back but not by touching outside
     * it.
     */
    protected void showLoadingDialog() {
        if (mUpdateProgressDialog == null) {
            mUpdateProgressDialog = new WaitingDialogBox(getActivity());
            mUpdateProgressDialog.setCancelOnBack(true);
            mUpdateProgressDialog.setCancelOnTouchOutside(false);
            mUpdateProgressDialog.setMessage(getActivity().getString(R.string.general__shared__hard_working));
        }
        // Not reopened while already showing, so the steps of one share keep a single dialog.
        if (!mUpdateProgressDialog.isShowing()) {
            mUpdateProgressDialog.open(new CancelDialog.OnCancelListener() {
                @Override
                public void onCancel(CancelDialog sender) {
                    // Nothing happens if there is no session or it has already closed.
                    if (mSession == null || mSession.getIsClosed()) {
                        return;
                    }
                    // Only an unfinished session is cancelled and reported; a finished one is left
                    // alone.
                    if (mSession.getSessionState() == WebSession.SessionState.UNFINISHED) {
                        mIsCancelled = true;
                        mSession.close();
                        String message = getString(R.string.share_cancel);
                        if (mCallBack != null) {
                            mCallBack.onCancel(message);
                            mCallBack = null;
                        } else {
                            DkToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing if the dialog was never created or is not showing.
     */
    protected void hideLoadingDialog() {
        if (mUpdateProgressDialog == null) {
            return;
        }
        if (mUpdateProgressDialog.isShowing()) {
            mUpdateProgressDialog.dismiss();
        }
    }

    public interface GenShareBitmapListener {
        /**
         * When isOriBitmapNeedRelease is true, the receiver recycles the bitmap after using it.
         */
        void onGenBitmapOk(Bitmap newBitmap, boolean isOriBitmapNeedRelease);

        void onGenBitmapError();
    }

    /**
     * 调用分享之后的回调函数
     */
    public interface ShareCallBack {
        /**
         * Each method receives the user-facing message for that outcome.
         */
        void onOk(String callback);

        void onFail(String callback);

        void onCancel(String callback);
    }
}
