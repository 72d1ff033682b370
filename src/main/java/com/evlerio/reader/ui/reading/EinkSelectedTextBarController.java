/*
 * Builds the action bar for newly selected text on e-ink. refresh fills the first row with
 * comment, excerpt, copy and dictionary actions, and tapping excerpt swaps that row for a second
 * row of tool actions on the new mark.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;

public class EinkSelectedTextBarController extends SelectionBarController {
    private final OnCommandListener mOnCommandListener;

    public EinkSelectedTextBarController(ManagedContextBase context, OnCommandListener onCommandListener) {
        super(context, onCommandListener);
        mOnCommandListener = onCommandListener;
        // An excerpt tap records MARK under Action1 and notifies the listener, then empties and
        // hides row one before filling row two. Row two's correction tool is added only for
        // correctable books, and showExcerptView runs last.
        mExcerptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action1", "MARK");
                mOnCommandListener.onExcerpt();
                mLineView1.setVisibility(View.GONE);
                mLineView1.removeAllViews();

                mLineView2.setVisibility(View.VISIBLE);
                mLineView2.addView(mCommentToolView);
                mLineView2.addView(mDeleteView);
                mLineView2.addView(mCopyToolView);
                mLineView2.addView(mDictToolView);
                if (bookCorrectable()) {
                    mLineView2.addView(mCorrectToolView);
                }
                AutoLogManager.get().onView(mCommentToolView);

                showExcerptView();
            }
        });
        mCorrectView.setVisibility(View.GONE);
        mCorrectToolView.setVisibility(View.GONE);
        mCommentPic.setVisibility(View.GONE);
        mCommentToolPic.setVisibility(View.GONE);
    }

    /**
     * Only stores the index; the base implementation is not called.
     */
    @Override
    public void setSelectedColorIndex(int selectedColorIndex) {
        this.mColorIndex = selectedColorIndex;
    }

    @Override
    public void refresh(String excerpt, boolean disableTranslate, TranslationController.ShowOutsideCallback callback) {
        super.refresh(excerpt, disableTranslate, callback);
        // Both branches show row one with the same four actions in the same order; correctable
        // books also get the correction view at the end.
        if (bookCorrectable()) {
            mLineView1.setVisibility(View.VISIBLE);

            mLineView1.addView(mCommentView);
            mLineView1.addView(mExcerptView);
            mLineView1.addView(mCopyView);
            mLineView1.addView(mDictView);
            mLineView1.addView(mCorrectView);
        } else {
            mLineView1.setVisibility(View.VISIBLE);

            mLineView1.addView(mCommentView);
            mLineView1.addView(mExcerptView);
            mLineView1.addView(mCopyView);
            mLineView1.addView(mDictView);
        }
        AutoLogManager.get().onView(mCommentView);
    }
}
