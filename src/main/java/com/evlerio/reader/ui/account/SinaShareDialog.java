/*
 * Base dialog for sending a post with an image to Sina Weibo through ThirdSina. A subclass sets
 * its own fields, then calls initBasicAttr. That builds the shared frame and calls
 * initContentView, so the subclass can fill mShareReasonView and wire mShareBtn to share. share
 * checks the network and the account binding, and runs an OAuth flow first when no weibo token is
 * bound. Otherwise it builds the post text, asks genShareBitmap for an image and uploads it. The
 * upload result is recorded in mShareState and mErrorReason, which dismiss reports through the
 * callback or a toast.
 */
package com.evlerio.reader.ui.account;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.account.oauth.ThirdOAuth;
import com.evlerio.reader.domain.account.oauth.ThirdSina;
import com.evlerio.reader.domain.account.oauth.TokenStore;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.general.CenterDialogBox;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.RoundDrawable;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

public abstract class SinaShareDialog extends CenterDialogBox {
    protected EditText mShareReasonView;
    protected View mShareBtn;
    protected final String mBitmapUrl;
    /**
     * Progress dialog shown while the image is made and sent. Back cancels it; touching outside
     * does not.
     */
    protected WaitingDialogBox mUpdateProgressDialog;
    protected ThirdSina mThirdOAuth;
    /**
     * Set by subclasses while an image is being drawn; dismiss does nothing while it is true.
     */
    protected boolean mWaitGenBitmap = false;
    private static final int MAX_LENGTH = 140;
    private TokenStore mTokenStore;
    private boolean mBindAccount;
    // 0 = ok, 1 = failed, otherwise cancelled
    private int mShareState = 2;
    /**
     * Starts as the cancel message, so closing without a finished share reports a cancel.
     */
    private String mErrorReason = getContext().getString(R.string.share_cancel);
    private final SnsShareController.ShareCallBack mCallBack;
    private final String mWebUrl;
    public SinaShareDialog(Activity activity, String webUrl, String bitmapUrl, SnsShareController.ShareCallBack callBack) {
        super(activity);
        mCallBack = callBack;
        mWebUrl = webUrl;
        mBitmapUrl = bitmapUrl;
        mTokenStore = TokenStore.getInstance();
        mThirdOAuth = new ThirdSina(activity);
        // Activated here and deactivated in dismiss.
        mThirdOAuth.onActive();
        // Read once here. After a successful OAuth, obtainAuthorization sets it to true.
        mBindAccount = mTokenStore.isBindAccessToken(activity,"weibo");
        mUpdateProgressDialog = new WaitingDialogBox(getActivity());
        mUpdateProgressDialog.setCancelOnBack(true);
        mUpdateProgressDialog.setCancelOnTouchOutside(false);
        mUpdateProgressDialog.setMessage(getActivity().getString(R.string.general__shared__sending));
        setCancelOnTouchOutside(false);
        setResizeForSoftInput(true);
    }

    @Override
    public void show() {
        super.show();
        // mShareReasonView must already be set by initContentView, so show has to come after
        // initBasicAttr.
        UiUtils.focusAndShowSoftInput(mShareReasonView);
    }

    @Override
    public void dismiss() {
        // Ignores dismiss while a share image is still being generated. The dialog stays open
        // until the draw loop finishes or the progress dialog is cancelled.
        if (mWaitGenBitmap) return;
        if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
            mUpdateProgressDialog.dismiss();
        }
        if (mThirdOAuth != null) {
            mThirdOAuth.onDeactive();
        }

        // Reports the outcome to the callback, or shows the message as a toast when there is no
        // callback.
        if (mCallBack != null) {
            if (mShareState == 0) {
                mCallBack.onOk(mErrorReason);
            } else if (mShareState == 1) {
                mCallBack.onFail(mErrorReason);
            } else {
                mCallBack.onCancel(mErrorReason);
            }
        } else {
            DkToast.makeText(getContext(), mErrorReason, Toast.LENGTH_SHORT).show();
        }

        super.dismiss();
    }

    protected void initBasicAttr() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.account__third_share_view_v4, null);
        // On HD the frame gets an 8 dp rounded background. Otherwise the button bar's top padding
        // adds the theme's header padding to the base 10 dp.
        if (ReaderEnv.get().forHd()) {
            int radius = UiUtils.dip2px(getContext(), 8);
            contentView.setBackgroundDrawable(new RoundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.general__shared__fefaf8)), radius));
        }
        setContentView(contentView);
        contentView.findViewById(R.id.account__third_share_view__btns).setPadding(UiUtils.dip2px(getContext(), 15),
                UiUtils.dip2px(getContext(),10) + (ReaderEnv.get().forHd() ? 0 : ManagedContext.of(getContext()).queryFeature(ThemeFeature.class).getTheme().getHeaderPaddingTop()),
                UiUtils.dip2px(getContext(), 15), UiUtils.dip2px(getContext(), 10));
        ((DkLabelView) contentView.findViewById(R.id.account__third_share_view__third_name)).setText(getContext().getString(R.string.share_name_sina));
        contentView.findViewById(R.id.account__third_share_view__cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mShareBtn = contentView.findViewById(R.id.account__third_share_view__send);
        // Called last, so mShareBtn is already set when the subclass attaches its click listener.
        initContentView(contentView);
    }

    protected void share() {
        if (!PublicFunc.checkWirelessEnable(getActivity())) {
            DkToast.makeText(getContext(), R.string.report_no_network_error, Toast.LENGTH_SHORT).show();
        } else if (!mBindAccount) {
            obtainAuthorization();
        } else {
            String weiboText = getWeiboDefaultText();
            // Texts over 140 characters keep the first 136 and add three dots, so a 200-character
            // text becomes 139 characters. The web URL is appended afterwards, so the final string
            // can be longer.
            if (weiboText.length() > MAX_LENGTH) {
                weiboText = weiboText.substring(0, MAX_LENGTH - 4) + "...";
            }
            final String shareString = !TextUtils.isEmpty(mWebUrl) ? (weiboText + " " + mWebUrl) : weiboText;
            genShareBitmap(new SnsShareController.GenShareBitmapListener() {
                @Override
                public void onGenBitmapOk(final Bitmap bitmap, final boolean recycle) {
                    mThirdOAuth.update(shareString, bitmap, mBitmapUrl, new ThirdOAuth.UpdateHandler() {
                        @Override
                        public void onUpdateOk() {
                            mUpdateProgressDialog.dismiss();
                            // Set before dismiss, so dismiss reports success with the sent
                            // message.
                            mShareState = 0;
                            mErrorReason = getContext().getString(R.string.sina_send_sucess);
                            dismiss();
                            // Only bitmaps the generator marked as recyclable are recycled, and
                            // only once the upload has ended either way.
                            if (bitmap != null && !bitmap.isRecycled() && recycle) {
                                bitmap.recycle();
                            }
                        }

                        @Override
                        public void onUpdateError() {
                            mUpdateProgressDialog.dismiss();
                            DkToast.makeText(getContext(), R.string.sina_send_failed, Toast.LENGTH_SHORT).show();
                            // Re-enables sending so the user can retry; the dialog stays open.
                            mShareBtn.setEnabled(true);
                            if (bitmap != null && !bitmap.isRecycled() && recycle) {
                                bitmap.recycle();
                            }
                        }

                        @Override
                        public void onUpdateCancel() {
                            if (bitmap != null && !bitmap.isRecycled() && recycle) {
                                bitmap.recycle();
                            }
                        }
                    });
                }

                @Override
                public void onGenBitmapError() {
                    DkToast.makeText(getContext(), R.string.sina_gen_bitmap_fail, Toast.LENGTH_SHORT).show();
                    mShareBtn.setEnabled(true);
                }
            });
            // Disabled after genShareBitmap has been started. The error and cancel paths re-enable
            // it.
            mShareBtn.setEnabled(false);
        }
    }

    /**
     * The base post text is whatever the reason field holds, or empty when there is no field.
     */
    protected String getWeiboDefaultText() {
        return mShareReasonView != null ? mShareReasonView.getText().toString() : "";
    }

    private void obtainAuthorization() {
        mThirdOAuth.oauth(new ThirdOAuth.OAuthCallback() {
            @Override
            public void onOauthSuccess() {
                mBindAccount = true;
                // Retries the share with the account now bound, so one click leads from
                // authorization to upload.
                share();
            }

            @Override
            public void onOauthFailed(String errorMsg) {
                DkToast.makeText(getContext(), TextUtils.isEmpty(errorMsg) ? getContext().getString(R.string.account_failed) : errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGetUserNameFailed() {
                DkToast.makeText(getContext(), R.string.account_get_name_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected abstract void initContentView(View view);
    protected abstract void genShareBitmap(SnsShareController.GenShareBitmapListener listener);
}
