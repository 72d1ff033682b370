/*
 * A cancelable dialog that shows either a list of clickable items or a single extra view, using a
 * presenter from SpirtContentPresenterFactory for its layouts and item views. Each added item gets
 * a click handler holding an index taken from the presenter. A click passes that index to the
 * registered ItemClickListener, if there is one, and then dismisses the dialog. Adding an item
 * hides the extra panel and shows the items panel, and setExtraView does the reverse, so the last
 * of these calls decides what is visible.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.ui.CancelableDialogBox;

public class SpirtDialogBox extends CancelableDialogBox {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The index is fixed when the item is added. mListener is read at click time, so
     * setOnItemClickListener may be called before or after items are added.
     */
    private class OnItemClickListener implements View.OnClickListener {
        private int mIndex = 0;

        OnItemClickListener(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onItemClick(mIndex);
            }
            // Runs whether or not a listener is set, so every item click closes the dialog.
            dismiss();
        }
    }

    /**
     * Used as both left and right padding, and only for items added after it is set, because
     * addItem reads it at add time.
     */
    private int mSubViewLeftPadding = 0;
    private ItemClickListener mListener;

    private ISpirtDialogPresenter mPresenter;

    public SpirtDialogBox(Context context) {
        super(context);

        mPresenter = SpirtContentPresenterFactory.createForSpirtDialog(this);
        // Both constructors ask the presenter to let a touch outside the dialog cancel it.
        mPresenter.setCanceledOnTouchOutside(true);
    }

    public SpirtDialogBox(Context context, SpirtContentPresenterFactory.SpirtType type) {
        super(context);

        mPresenter = SpirtContentPresenterFactory.createForSpirtDialog(this, type);
        mPresenter.setCanceledOnTouchOutside(true);
    }

    public void setSubViewLeftPadding(int p) {
        mSubViewLeftPadding = p;
    }

    public void setSelectedItem(Object tag) {
        mPresenter.setSelectedItem(tag);
    }

    public void setTitle(String title) {
        mPresenter.setTitle(title);
    }

    public void setTitle(int id) {
        String title = this.getContext().getResources().getString(id);
        this.setTitle(title);
    }

    public void addItem(int resId, Object tag) {
        this.addItem(getContext().getString(resId), tag);
    }

    public void addItem(int resId) {
        this.addItem(getContext().getString(resId), null);
    }

    public void addItem(String subTitle, Object tag) {
        // A divider is requested only when the items layout already has a child. The first item
        // gets none, and a third item, which sees two children, gets one.
        addItem(createItem(subTitle, mPresenter.getItemsLayout().getChildCount() != 0), tag);
    }

    public void addItem(String subTitle) {
        addItem(createItem(subTitle, mPresenter.getItemsLayout().getChildCount() != 0), null);
    }

    public void addItem(View subView) {
        addItem(subView, null);
    }

    public void addItem(View subView, Object tag) {
        // The click index comes from the presenter and is not computed here from the child count.
        OnItemClickListener handler = new OnItemClickListener(mPresenter.getNextClickIndex());
        subView.setOnClickListener(handler);
        // Only horizontal padding is set, and any vertical padding the view had is reset to 0.
        subView.setPadding(mSubViewLeftPadding, 0, mSubViewLeftPadding, 0);
        subView.setTag(tag);

        // Showing an item switches the dialog back from the extra view to the list.
        mPresenter.getExtraLayout().setVisibility(View.GONE);
        mPresenter.getItemsLayout().setVisibility(View.VISIBLE);
        mPresenter.getItemsLayout().addView(subView);
    }

    public void setExtraView(View extraView) {
        ViewGroup extraPanel = mPresenter.getExtraLayout();
        // Only one extra view is kept, so a second call replaces the first.
        extraPanel.removeAllViews();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        extraPanel.addView(extraView, lp);
        extraPanel.setVisibility(View.VISIBLE);
        mPresenter.getItemsLayout().setVisibility(View.GONE);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        mListener = listener;
    }

    private View createItem(String subTitle, boolean needDivider) {
        return mPresenter.createMenuItems(subTitle,0,needDivider);
    }
}
