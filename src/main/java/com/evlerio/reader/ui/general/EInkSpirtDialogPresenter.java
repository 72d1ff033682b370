/*
 * Fills a DialogBox with an e-ink layout made of a title, a back control that dismisses the
 * dialog, a list of items and an extra area. The constructor inflates the content and installs it
 * at once, so the dialog has its content as soon as this presenter exists. Callers add the item
 * views made by createMenuItems to the items layout. The next click index is simply the current
 * child count, and setSelectedItem marks items by comparing view tags.
 */
package com.evlerio.reader.ui.general;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.readercore.R;

public class EInkSpirtDialogPresenter implements ISpirtDialogPresenter {
    private final DialogBox mDialog;
    private final View mContentView;
    private final TextView mTitleView;
    private final LinearLayout mItemsLayout;
    private final ViewGroup mExtraLayout;

    public EInkSpirtDialogPresenter(DialogBox dialog) {
        mDialog = dialog;
        // Inflated with no parent, then handed to the dialog with MATCH_PARENT in both directions.
        mContentView = LayoutInflater.from(mDialog.getContext()).inflate(
                R.layout.general__spirt_dialog_view_at_eink, null);
        mTitleView = (TextView) mContentView.findViewById(R.id.general__page_title);
        View returnView = mContentView.findViewById(R.id.general__page_back);
        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mItemsLayout = (LinearLayout) mContentView.findViewById(R.id.general__spirt_dialog_view__content_items);
        mExtraLayout = (ViewGroup) mContentView.findViewById(R.id.general__spirt_dialog_view__content_extra);

        mDialog.setContentView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setCanceledOnTouchOutside(final boolean canceled) {
        // do nothing.
    }

    @Override
    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    @Override
    public LinearLayout getItemsLayout() {
        return mItemsLayout;
    }

    @Override
    public ViewGroup getExtraLayout() {
        return mExtraLayout;
    }

    @Override
    public View createMenuItems(String title, int iconResId, boolean showBorderLine) {
        // Inflated against mItemsLayout without attaching, so its layout params fit that parent
        // while the caller still decides where to add it.
        View itemView = LayoutInflater.from(mDialog.getContext()).inflate(
                R.layout.general__dk_spirt_menu_item_view_at_eink, mItemsLayout, false);

        DkLabelView textView = (DkLabelView) itemView.findViewById(R.id.general__shared_spirt_menu_item_view__text);

        // An id of 0 means no icon; otherwise the drawable sits left of the text with 10 dp
        // padding.
        if (iconResId != 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(mDialog.getContext().getResources().getDrawable(iconResId), null, null, null);
            textView.setCompoundDrawablePadding(PublicFunc.dip2px(mDialog.getContext(), 10));
        }
        textView.setText(title);
        return itemView;
    }

    @Override
    public int getNextClickIndex() {
        // The index a newly appended item would get.
        return mItemsLayout.getChildCount();
    }

    @Override
    public void setSelectedItem(Object tag) {
        // Shows the status mark on each child whose tag equals the given one; marks are never
        // hidden here. Every child needs a non-null tag, because equals is called on it.
        for (int index = 0; index < mItemsLayout.getChildCount(); index++) {
            View child = mItemsLayout.getChildAt(index);
            if (child.getTag().equals(tag)) {
                View statusView = child.findViewById(R.id.general__shared_spirt_menu_item_view__status);
                statusView.setVisibility(View.VISIBLE);
            }
        }
    }
}
