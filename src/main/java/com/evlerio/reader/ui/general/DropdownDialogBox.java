/*
 * A cancelable drop-down menu dialog whose look comes from a presenter chosen once in the
 * constructor. The pad presenter is used when the app reports HD mode or, in the second
 * constructor, when isPad is set; the phone presenter is used otherwise. Items are added as views
 * into the presenter's items layout, and each click listener remembers its position, reports it to
 * the caller's listener and dismisses the dialog. Anchored show calls reach only the pad
 * presenter; with the phone presenter they fall back to a plain show.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.reader.DkApp;

public class DropdownDialogBox extends CancelableDialogBox {
    private final ISpirtDialogPresenter mPresenter;

    public DropdownDialogBox(Context context) {
        super(context);
        if (DkApp.get().forHd()) {
            mPresenter = new PadDropdownDialogPresenter(this);
        } else {
            mPresenter = new PhoneDropdownDialogPresenter(this);
        }
    }

    public DropdownDialogBox(Context context, boolean isPad) {
        super(context);
        if (isPad) {
            mPresenter = new PadDropdownDialogPresenter(this);
        } else if (DkApp.get().forHd()) {
            mPresenter = new PadDropdownDialogPresenter(this);
        } else {
            mPresenter = new PhoneDropdownDialogPresenter(this);
        }
    }

    public void show(Rect rect) {
        // The anchor is used only by the pad presenter; the phone form ignores it and shows
        // normally.
        if (mPresenter instanceof PadDropdownDialogPresenter) {
            ((PadDropdownDialogPresenter) mPresenter).show(rect);
        } else {
            show();
        }
    }

    public void show(View view) {
        if (mPresenter instanceof PadDropdownDialogPresenter) {
            ((PadDropdownDialogPresenter) mPresenter).show(view);
        } else {
            show();
        }
    }

    /**
     * The returned index equals the child count before insertion, so two existing items give index
     * 2. Every item except the first is created with the bottom-border flag. Indexes are fixed
     * when items are made, so after clearItems numbering restarts from 0.
     */
    public final int addItem(String itemTitle) {
        int items = mPresenter.getItemsLayout().getChildCount();
        View itemView = createItem(itemTitle, items != 0);
        itemView.setOnClickListener(new OnItemClickListener(items));
        mPresenter.getItemsLayout().addView(itemView, items,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
        return items;
    }

    public final void clearItems() {
        mPresenter.getItemsLayout().removeAllViews();
    }

    private View createItem(String itemString, boolean hasBottomBorder) {
        // Passes 0 as the icon resource id, so menu items are built without an icon.
        return mPresenter.createMenuItems(itemString, 0, hasBottomBorder);
    }

    public void setOnItemClickListener(SpirtDialogBox.ItemClickListener listener) {
        mListener = listener;
    }

    private SpirtDialogBox.ItemClickListener mListener;

    private class OnItemClickListener implements View.OnClickListener {
        private int mIndex;

        OnItemClickListener(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View v) {
            // The listener is optional; the dialog is dismissed after every item click either way.
            if (mListener != null) {
                mListener.onItemClick(mIndex);
            }
            dismiss();
        }
    }
}
