/*
 * Selection bar for an existing annotation: the comment button records a NOTE action and asks the
 * listener to edit the comment, and refresh fills the first line with a scrollable toolbar of
 * color, comment, share, delete, copy, dictionary and, when the book allows it, correction tools.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;

public class SelectedAnnotationBarController extends SelectionBarController {
  public SelectedAnnotationBarController(
      ManagedContextBase context, final OnCommandListener listener) {
    super(context, listener);
    mCommentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mArgMap.put("Action1", "NOTE");
        listener.onEditComment();
      }
    });
  }

  @Override
  public void refresh(String selectionText, boolean canScroll,
                      final TranslationController.ShowOutsideCallback showOutsideCallback) {

    // The base refresh runs first; the tools are added after it, and the 15dp right padding covers
    // every tool the bar now holds.
    super.refresh(selectionText, canScroll, showOutsideCallback);
    mLineView1.setVisibility(View.VISIBLE);
    mToolBarView.addToolView(mColorsView);
    mToolBarView.addToolView(mCommentToolView);
    mToolBarView.addToolView(mShareView);
    mToolBarView.addToolView(mDeleteView);
    mToolBarView.addToolView(mCopyView);
    mToolBarView.addToolView(mDictView);
    if (bookCorrectable()) {
      mToolBarView.addToolView(mCorrectView);
    }

    for (int i = 0; i < mToolBarView.getToolCount(); i++) {
      mToolBarView.getToolView(i).setPadding(0, 0, UiUtils.dip2px(getContext(), 15), 0);
    }
    mToolBarView.setScrollDrawableMargin(UiUtils.dip2px(getContext(), 10), 0,
        UiUtils.dip2px(getContext(), 10), 0);

    mLineView1.addView(mToolBarView);
    AutoLogManager.get().onView(mCommentToolView);
  }
}
