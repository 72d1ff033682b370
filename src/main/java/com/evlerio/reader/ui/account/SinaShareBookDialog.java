/*
 * Weibo share dialog for one or more books. initContentView shows a preview of the first book. On
 * send, genShareBitmap renders an offscreen card into a bitmap and passes it to the base class's
 * upload path. The card is drawn on the main thread through mNotifier and redrawn once a second
 * while its cover is still loading. mWaitGenBitmap ties together the draw loop, the progress
 * dialog's cancel and the base dismiss. The constructor must assign mShareBooks before calling
 * initBasicAttr, because initContentView reads it.
 */
package com.evlerio.reader.ui.account;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.core.app.CancelDialog;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.domain.store.DkShareBook;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.List;

public class SinaShareBookDialog extends SinaShareDialog {
    private final Handler mNotifier = new Handler(Looper.getMainLooper());
    /**
     * Must hold at least one book, because the preview reads index 0 without checking.
     */
    private List<DkShareBook> mShareBooks = new ArrayList<>();
    public SinaShareBookDialog(Activity activity, String webUrl, List<DkShareBook> shareBooks, SnsShareController.ShareCallBack mCallBack) {
        super(activity, webUrl, null, mCallBack);
        mShareBooks = shareBooks;
        initBasicAttr();
    }

    @Override
    protected void initContentView(View view) {
        FrameLayout shareContentLayout = (FrameLayout) view.findViewById(R.id.account__third_share_view__share_content);
        LayoutInflater.from(getContext()).inflate(R.layout.share__share_book_to_weibo_dialog_view, shareContentLayout, true);

        BookCoverView coverView = (BookCoverView)findViewById(R.id.share__share_book_to_weibo_dialog_view__book_cover);
        TextView titleView = (TextView)findViewById(R.id.share__share_book_to_weibo_dialog_view__book_name);
        TextView summaryView = (TextView) findViewById(R.id.share__share_book_to_weibo_dialog_view__book_summary);
        TextView authorView = (TextView)findViewById(R.id.share__share_book_to_weibo_dialog_view__book_author);
        mShareReasonView = (EditText)findViewById(R.id.share__share_book_to_weibo_dialog_view__share_reason_edit);

        coverView.setCoverFrameStyle();
        coverView.setOnlineCoverUri(mShareBooks.get(0).getCoverUri());
        // For more than one book, the title template gets the first title and the count, so three
        // books show the first title with 3. A single book shows its plain title.
        if (mShareBooks.size() > 1) {
            titleView.setText(String.format(getContext().getResources().getString(R.string.share__book_to_weibo_multi_title), mShareBooks.get(0).getTitle(), mShareBooks.size()));
        } else {
            titleView.setText(mShareBooks.get(0).getTitle());
        }
        summaryView.setText(mShareBooks.get(0).getIntro());
        authorView.setText(mShareBooks.get(0).getAuthor());

        mShareReasonView.setHint(getContext().getString(R.string.share_reason_hint));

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
        final List<DkShareBook> shareBooks = mShareBooks;
        // An empty reason falls back to the default reason string, so the card never shows a blank
        // reason.
        String shareReason = mShareReasonView != null ? String.valueOf(mShareReasonView.getText()) : "";
        if (TextUtils.isEmpty(shareReason)) {
            shareReason = getContext().getString(R.string.share_reason_default);
        }
        // Exactly one book uses the single-book card; any other size uses the multi-book card.
        final ShareBookToWeiboBitmapView shareBookToWeiboBitmapView = shareBooks.size() == 1 ?
                new ShareSingleBookToWeiboBitmapView(getContext(), shareBooks.get(0))
                : new ShareMultiBookToWeiboBitmapView(getContext(), shareBooks);
        shareBookToWeiboBitmapView.getReasonView().setText(shareReason);
        shareBookToWeiboBitmapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Measured at a fixed 1080 px width with unconstrained height, so the card grows as tall
        // as its content and the bitmap matches that size.
        shareBookToWeiboBitmapView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        shareBookToWeiboBitmapView.layout(0, 0, shareBookToWeiboBitmapView.getMeasuredWidth(), shareBookToWeiboBitmapView.getMeasuredHeight());
        try {
            final Bitmap bitmap = BitmapUtils.createBitmap(shareBookToWeiboBitmapView.getMeasuredWidth(), shareBookToWeiboBitmapView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            final long firstDrawTime = System.currentTimeMillis();
            // While this is true, the base dismiss returns early. Clearing it from the cancel
            // listener makes the pending draw task do nothing, so no callback is made.
            mWaitGenBitmap = true;
            if (!mUpdateProgressDialog.isShowing()) {
                mUpdateProgressDialog.open(new CancelDialog.OnCancelListener() {
                    @Override
                    public void onCancel(CancelDialog dialog) {
                        // Once the upload has finished, cancelling the progress dialog changes
                        // nothing.
                        if (mThirdOAuth.isShareFinish()) {
                            return;
                        }
                        mWaitGenBitmap = false;
                        mShareBtn.setEnabled(true);
                        mThirdOAuth.updateShareCancel();
                    }
                });
            }
            Runnable drawTask = new Runnable() {
                @Override
                public void run() {
                    if (mWaitGenBitmap) {
                        shareBookToWeiboBitmapView.draw(canvas);
                        // Redraws every 1000 ms while the cover still needs drawing, and stops
                        // once 5000 ms have passed since before the first draw. That allows at
                        // most six draws (near 0, 1, 2, 3, 4 and 5 seconds) before the bitmap is
                        // handed on, possibly with an unfinished cover.
                        if (shareBookToWeiboBitmapView.isNeedReDraw() && System.currentTimeMillis() - firstDrawTime < 5000) {
                            mNotifier.postDelayed(this, 1000);
                        } else {
                            mWaitGenBitmap = false;
                            // recycle=true lets the base upload handlers recycle this bitmap after
                            // the upload ends.
                            listener.onGenBitmapOk(bitmap, true);
                        }
                    }
                }
            };
            mNotifier.post(drawTask);
        } catch (Throwable e) {
            mNotifier.post(new Runnable() {
                @Override
                public void run() {
                    mUpdateProgressDialog.dismiss();
                    listener.onGenBitmapError();
                }
            });
        }

    }

    @Override
    protected String getWeiboDefaultText() {
        String text = "";
        final List<DkShareBook> shareBooks = mShareBooks;
        // More than one book uses the count-only template, one book fills in title and intro, and
        // an empty list leaves the text empty.
        if (shareBooks.size() > 1) {
            text = String.format(getContext().getString(R.string.share__book_template3_multi), shareBooks.size());
        } else if (shareBooks.size() == 1) {
            text = String.format(getContext().getString(R.string.share__book_template3), shareBooks.get(0).getTitle(),
                    shareBooks.get(0).getIntro());
        }
        return text;
    }
}
