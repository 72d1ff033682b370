/*
 * Shows a bubble popup with one Share button over a selected picture. The constructor builds the
 * bubble content, then creates the full-screen dialog that hosts it; showView opens the dialog and
 * points the bubble at the given rectangle. Tapping Share logs an event, closes the dialog and
 * hands the book and picture to the listener, while a click on the bubble view itself just closes
 * it.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.FullScreenDialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.BubbleFloatingView;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.ToolBarView;
import com.evlerio.readercore.R;

public class SelectedImageController extends Controller {
  private final FullScreenDialogBox mDialog;
  private final Book mBook;
  private final Picture mPicture;
  private final ShareBitmapListener mListener;

  protected interface ShareBitmapListener {
    void onShareBitmap(Book doc, Picture image);
  }

  public SelectedImageController(
      ManagedContextBase context, Book doc, Picture image, ShareBitmapListener listener) {
    super(context);
    // The content view must be set before initView, because getFloatingView casts the content
    // view.
    setContentView(new BubbleFloatingView(getContext(), null));
    // The click handlers built here read mDialog, mBook, mPicture and mListener only when clicked,
    // after the constructor has assigned them.
    initView();

    mDialog = new FullScreenDialogBox(getContext());
    mDialog.setContentView(getFloatingView());

    mBook = doc;
    mPicture = image;
    mListener = listener;
  }

  public void showView(Rect rect) {
    mDialog.show();
    // The bubble anchors to a one-element rect array, animated over a duration scaled by UiUtils.
    getFloatingView().show(new Rect[]{rect}, true, UiUtils.getScaledDuration(1));
  }

  private BubbleFloatingView getFloatingView() {
    return (BubbleFloatingView) getContentView();
  }

  private void initView() {
    BubbleFloatingView floatingView = getFloatingView();

    ToolBarView toolBar = new ToolBarView(getContext(), null);
    toolBar.setScrollRightResource(R.drawable.general__shared__arrow_right_13dip_ffffff);
    toolBar.setScrollDrawableMargin(PublicFunc.dip2px(getContext(), 10),
        PublicFunc.dip2px(getContext(), 10),
        PublicFunc.dip2px(getContext(), 10),
        PublicFunc.dip2px(getContext(), 10));
    toolBar.setScrollLeftResource(R.drawable.general__shared__arrow_left_13dip_ffffff);
    toolBar.setBackgroundResource(R.drawable.reading__annotation_operator_view__bg2);

    View shareView = LayoutInflater.from(
        getContext()).inflate(R.layout.reading__menu_button_view, null);
    DkLabelView iconView = (DkLabelView) shareView.findViewById(
        R.id.reading__menu_button_view__button);
    iconView.setText(R.string.reading__textinteract_view___share);
    iconView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UmengManager.get().onEvent("V2_READING_POPMENU", "ShareImage");
        mDialog.dismiss();
        // The dialog closes before the listener runs, so sharing starts with the popup gone.
        mListener.onShareBitmap(mBook, mPicture);
      }
    });
    toolBar.addToolView(shareView);

    floatingView.setCenterView(toolBar, null);
    floatingView.setBackgroundColor(Color.TRANSPARENT);
    floatingView.setCenterViewShadow(0, PublicFunc.dip2px(getContext(), 8), 0,
        PublicFunc.dip2px(getContext(), 8));
    floatingView.setUpArrow(R.drawable.reading__annotation_operator_view__up_arrow2);
    floatingView.setDownArrow(R.drawable.reading__annotation_operator_view__down_arrow2);
    // Clicks that reach the floating view itself dismiss the dialog without sharing.
    floatingView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mDialog.dismiss();
      }
    });
  }
}
