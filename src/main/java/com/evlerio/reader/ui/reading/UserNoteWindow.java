/*
 * Shows comments, footnotes and plain notes in one UserNoteDialogBox created with the window. Each
 * display path builds a text view, measures it at a width derived from the screen, passes the
 * measured size to setChildView and then shows the dialog at the target rectangle. Clicking the
 * note dismisses it, and if the stored annotation is a Comment and a selection listener was
 * stored, the listener is then asked to edit it. Showing a comment stores both; showing a footnote
 * clears them.
 */
package com.evlerio.reader.ui.reading;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.evlerio.common.PublicFunc;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.document.Footnote;
import com.evlerio.reader.domain.document.RichTextBlock;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.readercore.R;

public class UserNoteWindow implements BaseAnnotationWindow {
	private UserNoteDialogBox mDialog = null;
	private Activity mActivity = null;
	private NoteDialogListener mDialogListener;
	private Annotation mAnnotation;
	private TextSelectionListener mListener;
    private final ReadingFeature mReadingFeature;

	public UserNoteWindow(
            Activity activity,
            ReadingFeature readingFeature,
            Runnable dismissCallback) {
		mActivity = activity;
        mReadingFeature = readingFeature;

		mDialogListener = new NoteDialogListener();
		mDialog = new UserNoteDialogBox(
                mActivity,
                mDialogListener,
                readingFeature);
        mDialog.setCancelOnTouchOutside(true);
        mDialog.setDismissCallBack(dismissCallback);
	}

	private class NoteDialogListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Dismissing also runs the dismiss callback given to the constructor, before the edit
			// request is made.
			mDialog.dismiss();

			if (mAnnotation != null && mListener != null
					&& mAnnotation instanceof Comment) {
				mListener.editComment((Comment) mAnnotation);
			}
		}
	}

	/**
	 * 显示Popuwindow
	 * @param annotation：划线数据
	 * @param targetRect： 用户选中划线的屏幕坐标
	 * @param textSelectionListener： 获取用户对划线的编辑操作
	 */
    public void show(
            Annotation annotation,
            Rect targetRect,
            TextSelectionListener textSelectionListener) {
		// Only Comment annotations are shown; anything else returns without storing the annotation
		// or listener.
		boolean isThoughtLine = annotation instanceof Comment;
		if (!isThoughtLine){
			return;
		}
		mAnnotation = annotation;
		mListener = textSelectionListener;
		
		Comment comment = (Comment)mAnnotation;
		show(targetRect, comment.getNoteText(), true);
	}

	@Override
    public void show(Rect targetRect, Footnote footnote) {
        // A footnote is ignored while any note is open, unlike the other show methods, which
        // replace the open content.
        if (isShowing()) {
            return;
        }

        mAnnotation = null;
        mListener = null;
        RichTextBlock block = footnote.getNoteBlock();
        // Footnotes without a rich block fall back to plain text, shown as a non-comment so the
        // getChsToCht setting applies.
        if (block == null) {
            show(targetRect, footnote.getNoteText(), false);
        } else {
            show(targetRect, block);
        }
    }

	@Override
    public void show(Rect targetRect, RichTextBlock textBlock) {
		final RichLabelView labelView = new RichLabelView(mActivity, 
                textBlock);
        labelView.setTextSize(mReadingFeature.getNoteFontSize());
		labelView.setTextColor(mActivity.getResources().getColor(
                R.color.reading__shared__note_background));
		labelView.setOnClickListener(mDialogListener);

		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Width is the screen width less 60dp, capped at 320dp: a 1080 px screen at density 3
		// gives min(900, 960) = 900, and at density 2 gives min(960, 640) = 640.
		int maxWidth = metrics.widthPixels;
		maxWidth -= PublicFunc.dip2px(mActivity, 60);		
		maxWidth = Math.min(maxWidth, PublicFunc.dip2px(mActivity, 320));
		labelView.setMaxWidth(maxWidth);
		
        // An exact width and unspecified height yield the full content height, which setChildView
        // compares with a third of the screen to decide whether the note scrolls.
        labelView.measure(
				View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int WIDTH = labelView.getMeasuredWidth();
		int HEIGHT = labelView.getMeasuredHeight();
		mDialog.setChildView(labelView, WIDTH, HEIGHT, true);
		mDialog.show(targetRect);
	}

	@Override
    public void show(Rect targetRect, String note, boolean isComment) {
		final DkTextView textView = new DkTextView(mActivity);
        // The getChsToCht preference is applied to footnote text only; comment text is shown
        // without it.
        if (!isComment) {
            textView.setChsToChtChars(mReadingFeature.getPrefs().getChsToCht());
        }
        textView.setTextPixelSize(mReadingFeature.getNoteFontSize());
		textView.setText(note);
		textView.setGravity(Gravity.FILL);
		textView.setTextColor(mActivity.getResources().getColor(
                R.color.reading__shared__note_background));
		textView.setOnClickListener(mDialogListener);
		
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int maxWidth = metrics.widthPixels;
		maxWidth -= PublicFunc.dip2px(mActivity, 60);
		maxWidth = Math.min(maxWidth, PublicFunc.dip2px(mActivity, 320));
        // Same width rule as the rich-text path, but here the limit reaches the view only through
        // the measure spec.
        textView.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int WIDTH = textView.getMeasuredWidth();
		int HEIGHT = textView.getMeasuredHeight();
		mDialog.setChildView(textView, WIDTH, HEIGHT, true);
		mDialog.show(targetRect);
	}

	@Override
    public boolean isShowing() {
		return mDialog.isShowing();
	}
}
