/*
 * Implements BaseAnnotationWindow on one BookAnnotationDialogBox that is created in the
 * constructor and reused for every note. A footnote goes to rich-text or plain-text display
 * depending on whether it carries a note block. Both paths build a view in the note font size and
 * color and measure it at exactly contentMaxWidth with unbounded height. The measured size is
 * passed to the dialog before it is shown at the rectangle.
 */
package com.evlerio.reader.ui.reading;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.document.Footnote;
import com.evlerio.reader.domain.document.RichTextBlock;
import com.evlerio.reader.ui.general.deprecatedDkTextView;
import com.evlerio.readercore.R;

/**
 * 正文书注弹框
 */
public class BookAnnotationWindow implements BaseAnnotationWindow {
    private BookAnnotationDialogBox mDialog = null;

    private final ReadingFeature mReadingFeature;
    private Activity mActivity = null;

    private final int contentMaxWidth;

    public BookAnnotationWindow(Activity activity, ReadingFeature readingFeature, Runnable callback) {
        mActivity = activity;
        mReadingFeature = readingFeature;
        mDialog = new BookAnnotationDialogBox(mActivity);
        // Touches outside do not cancel the dialog; the caller's callback runs on every dismiss.
        mDialog.setCancelOnTouchOutside(false);
        mDialog.setDismissCallBack(callback);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // On a 1080px-wide screen at density 3 this gives 1080 - 345 = 735px.
        contentMaxWidth = dm.widthPixels - UiUtils.dip2px(activity, 115f);//屏幕宽度减去两侧留白
    }

    @Override
    public void show(Rect rect, Footnote footNote) {
        // While a note is showing, a new footnote is ignored. The other show overloads do not
        // check this and replace the content.
        if (isShowing()) {
            return;
        }
        // A footnote without a block falls back to its plain text, which is treated as not coming
        // from a PDF.
        if(footNote.getNoteBlock() == null){
            show(rect, footNote.getNoteText(), false);
        }else{
            show(rect, footNote.getNoteBlock());
        }
    }

    @Override
    public void show(Rect rect, RichTextBlock block) {
        RichLabelView richLabelView = new RichLabelView(mActivity, block);
        richLabelView.setTextSize(mReadingFeature.getNoteFontSize());
        richLabelView.setTextColor(mActivity.getResources().getColor(R.color.reading__shared__note_background));
        richLabelView.setMaxWidth(contentMaxWidth);
        // Exact width with unspecified height yields the full content height, which the dialog
        // compares with a third of the screen.
        richLabelView.measure(View.MeasureSpec.makeMeasureSpec(contentMaxWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int contentWidth = richLabelView.getMeasuredWidth();
        int contentHeight = richLabelView.getMeasuredHeight();
        mDialog.setChildView(richLabelView, contentWidth, contentHeight, true);

        mDialog.show(rect);
    }

    @Override
    public void show(Rect rect, String text, boolean isFromPdf) {
        deprecatedDkTextView textView = new deprecatedDkTextView(mActivity);
        textView.setUseBitmapCache(true);
        textView.setUsePartialDraw(true);
        //按设置进行简繁转换
        if (!isFromPdf) {
            textView.setChsToChtChars(mReadingFeature.getPrefs().getChsToCht());
        }
        textView.setTextSize(mReadingFeature.getNoteFontSize());
        textView.setText(text);
        textView.setGravity(Gravity.FILL);
        textView.setTextColor(mActivity.getResources().getColor(R.color.reading__shared__note_background));
        textView.setMaxWidth(contentMaxWidth);
        textView.measure(View.MeasureSpec.makeMeasureSpec(contentMaxWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int contentWidth = textView.getMeasuredWidth();
        int contentHeight = textView.getMeasuredHeight();
        mDialog.setChildView(textView, contentWidth, contentHeight, true);
        mDialog.show(rect);
    }

    @Override
    public boolean isShowing() {
        // Visibility is that of the shared dialog.
        return mDialog.isShowing();
    }

}
