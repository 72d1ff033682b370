/*
 * Weibo share dialog for an event whose image already exists at mBitmapUrl. The reason field is
 * prefilled with the summary, and show loads the image into a preview with Glide. genShareBitmap
 * only opens the progress dialog and hands a null bitmap to the base upload path, which passes
 * mBitmapUrl to the upload. getWeiboDefaultText is not overridden, so the posted text is whatever
 * the user leaves in the reason field.
 */
package com.evlerio.reader.ui.account;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evlerio.core.app.CancelDialog;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class SinaShareEventDialog extends SinaShareDialog {
    private final String mSummary;
    private ImageView mImageView;
    public SinaShareEventDialog(Activity activity, String webUrl, String bitmapUrl, String summary, SnsShareController.ShareCallBack callBack) {
        super(activity, webUrl, bitmapUrl, callBack);
        mSummary = summary;
        // Called after mSummary is set, because initContentView puts the summary into the reason
        // field.
        initBasicAttr();
    }

    @Override
    protected void initContentView(View view) {
        FrameLayout shareContentLayout = (FrameLayout) view.findViewById(R.id.account__third_share_view__share_content);
        LayoutInflater.from(getContext()).inflate(R.layout.share__share_event_to_weibo_dialog_view, shareContentLayout, true);
        mShareReasonView = (EditText)findViewById(R.id.share__share_book_to_weibo_dialog_view__share_reason_edit);
        mImageView = (ImageView) findViewById(R.id.share__share_book_to_weibo_dialog_view__image);
        mShareReasonView.setText(mSummary);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReaderUi.hideVirtualKeyboard(getContext(), mShareReasonView);
                share();
            }
        });
    }

    @Override
    protected void genShareBitmap(final SnsShareController.GenShareBitmapListener listener) {
        if (!mUpdateProgressDialog.isShowing()) {
            mUpdateProgressDialog.open(new CancelDialog.OnCancelListener() {
                @Override
                public void onCancel(CancelDialog dialog) {
                    if (mThirdOAuth.isShareFinish()) {
                        return;
                    }
                    mWaitGenBitmap = false;
                    mShareBtn.setEnabled(true);
                    mThirdOAuth.updateShareCancel();
                }
            });
        }
        // No bitmap is drawn here. Null with recycle=false tells the base handlers there is
        // nothing to recycle, and the listener runs synchronously.
        listener.onGenBitmapOk(null, false);
    }

    @Override
    public void show() {
        super.show();
        loadImageView(mImageView);
    }

    protected void loadImageView(ImageView imageView) {
        // Loads by the same URL that is later sent with the post.
        Glide.with(getContext().getApplicationContext()).load(mBitmapUrl).into(imageView);
    }
}
