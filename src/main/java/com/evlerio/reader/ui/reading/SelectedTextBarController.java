/*
 * Selection bar for newly selected text. refresh fills the first line with comment, excerpt, copy,
 * dictionary, optional correction and share buttons. Pressing excerpt calls onExcerpt, swaps the
 * first line for a second line holding a toolbar of annotation tools, and collapses the color
 * picker to the current highlight color.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.CommentColorManager;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;

class SelectedTextBarController extends SelectionBarController {
  private final OnCommandListener mOnCommandListener;

  public SelectedTextBarController(
      ManagedContextBase context, final OnCommandListener onCommandListener) {
    super(context, onCommandListener);
    mOnCommandListener = onCommandListener;
    mExcerptView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mArgMap.put("Action1", "MARK");
        mOnCommandListener.onExcerpt();
        mLineView1.setVisibility(View.GONE);
        mLineView1.removeAllViews();
        mLineView2.setVisibility(View.VISIBLE);
        mLineView2.addView(mToolBarView);
        // The toolbar is filled only while empty, so later excerpt taps reuse the same tools and
        // padding.
        if (mToolBarView.getToolCount() == 0) {
          mToolBarView.addToolView(mColorsView);
          mToolBarView.addToolView(mCommentToolView);
          mToolBarView.addToolView(mShareToolView);
          mToolBarView.addToolView(mDeleteView);
          mToolBarView.addToolView(mCopyToolView);
          mToolBarView.addToolView(mDictToolView);
          if (bookCorrectable()) {
            mToolBarView.addToolView(mCorrectToolView);
          }

          for (int i = 0; i < mToolBarView.getToolCount(); i++) {
            mToolBarView.getToolView(i).setPadding(
                0, 0, UiUtils.dip2px(getContext(), 15), 0);
          }
          mToolBarView.setScrollDrawableMargin(UiUtils.dip2px(getContext(), 10), 0,
              UiUtils.dip2px(getContext(), 10), 0);
        }
        // A -25dp left margin on every swatch after the first stacks them into a compact collapsed
        // picker; all of them share the one mLayoutParams object.
        mLayoutParams.leftMargin = UiUtils.dip2px(getContext(), (float) -25);
        for (int i = 1; i < mColorsView.getChildCount(); i++) {
          mColorsView.getChildAt(i).setLayoutParams(mLayoutParams);
        }
        ViewGroup.LayoutParams params = mColorsView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mColorsView.setLayoutParams(params);
        mIsExpanded = false;
        // With mIsExpanded cleared and the swatches unclickable, the picker stays collapsed until
        // expanded again.
        mColorView1.setClickable(false);
        mColorView2.setClickable(false);
        mColorView3.setClickable(false);
        mColorView4.setClickable(false);
        // The selected index comes from the color manager's current color.
        setSelectedColorIndex(
            CommentColorManager.get().getColorIndex(CommentColorManager.get().getCurrentColor()));
        unSelectedColor();
        AutoLogManager.get().onView(mCommentToolView);

        showExcerptView();
      }
    });
  }

  @Override
  public void setSelectedColorIndex(int index) {
    // Only records the index; the base implementation is not called.
    this.mColorIndex = index;
  }

  @Override
  public void refresh(String selectionText, boolean isTitle,
                      TranslationController.ShowOutsideCallback showOutsideCallback) {
    // The base refresh runs first, then the buttons are appended.
    super.refresh(selectionText, isTitle, showOutsideCallback);
    // Both branches differ only in the correction button; share is always added last.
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
    mLineView1.addView(mShareView);
    AutoLogManager.get().onView(mCommentView);
  }
}
