/*
 * Configures the selection bar for an existing annotation. The constructor hides the correction
 * views and comment pictures, and each refresh shows the first row and fills it with comment,
 * delete, copy and dictionary actions.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;

/**
 * Selection bar shown for a selected annotation.
 */
public class EInkSelectedAnnotationBarController extends SelectionBarController {
    public EInkSelectedAnnotationBarController(ManagedContextBase context, OnCommandListener onCommandListener) {
        super(context, onCommandListener);
        mCorrectView.setVisibility(View.GONE);
        mCorrectToolView.setVisibility(View.GONE);
        mCommentPic.setVisibility(View.GONE);
        mCommentToolPic.setVisibility(View.GONE);
    }

    @Override
    public void refresh(String text, boolean copyable, TranslationController.ShowOutsideCallback showOutsideCallback) {
        super.refresh(text, copyable, showOutsideCallback);

        mLineView1.setVisibility(View.VISIBLE);

        mLineView1.addView(mCommentToolView);
        mLineView1.addView(mDeleteView);
        mLineView1.addView(mCopyView);
        mLineView1.addView(mDictView);
        // The correction view is appended last, only when bookCorrectable() holds; the constructor
        // already set it to GONE.
        if (bookCorrectable()) {
            mLineView1.addView(mCorrectView);
        }
        AutoLogManager.get().onView(mCommentToolView);
    }
}
