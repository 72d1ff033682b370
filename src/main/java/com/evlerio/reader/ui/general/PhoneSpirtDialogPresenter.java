/*
 * Turns a DialogBox into a bottom menu. The constructor stacks a vertical item list and a
 * light-gray extra area in one FrameLayout, then installs it as the dialog content with bottom
 * gravity, push-down animations and a 0.75 dim amount. An optional title label goes at the top of
 * the list, and getNextClickIndex subtracts it so that item indices count items only.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

public class PhoneSpirtDialogPresenter implements ISpirtDialogPresenter {

    private final DialogBox mDialog;
    private LinearLayout mContentLayout;
    private FrameLayout mExtraLayout;
    /**
     * Set once a non-empty title label has been inserted; getNextClickIndex uses it to skip that
     * label.
     */
    private boolean mHasTitle = false;

    public PhoneSpirtDialogPresenter(DialogBox dialog) {
        mDialog = dialog;

        Context context = mDialog.getContext();
        mContentLayout = new LinearLayout(context);
        mContentLayout.setBackgroundResource(R.drawable.general__shared__menu_bg);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        mContentLayout.setGravity(Gravity.BOTTOM);

        mExtraLayout = new FrameLayout(context);
        mExtraLayout.setBackgroundColor(context.getResources().getColor(R.color.general__shared__f7f7f7));

        FrameLayout bottomFullLayout = new FrameLayout(context);
        bottomFullLayout.addView(mContentLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // FrameLayout draws later children on top, so the extra area overlays the top of the item
        // list when both have content.
        bottomFullLayout.addView(mExtraLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The dialog is told to sit at the bottom, with push-down animations and a 0.75 dim
        // amount.
        dialog.setContentView(bottomFullLayout);
        dialog.setEnterAnimation(R.anim.general__shared__push_down_in);
        dialog.setExitAnimation(R.anim.general__shared__push_down_out);
        dialog.setGravity(Gravity.BOTTOM);
        dialog.setDimAmount(0.75f);
    }

    @Override
    public void setTitle(String title) {
        // A null or empty title adds nothing and leaves mHasTitle false.
        if (!TextUtils.isEmpty(title)) {
            mHasTitle = true;
            DkLabelView titleTextView = new DkLabelView(mDialog.getContext());
            titleTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Padding of 18 dp above and 15 dp below is converted to pixels for the screen's
            // density.
            titleTextView.setPadding(0, UiUtils.dip2px(mDialog.getContext(), 18), 0, UiUtils.dip2px(mDialog.getContext(), 15));
            titleTextView.setTextColor(mDialog.getContext().getResources().getColor(R.color.general__shared__333333));
            // The dimension resource is already in pixels, so the size is applied in PX units to
            // avoid scaling it twice.
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDialog.getContext().getResources().getDimension(R.dimen.general_font__shared__b));
            titleTextView.setText(title);
            // Index 0 puts the title above any items already added.
            mContentLayout.addView(titleTextView, 0);
        }
    }

    @Override
    public LinearLayout getItemsLayout() {
        return mContentLayout;
    }

    @Override
    public ViewGroup getExtraLayout() {
        return mExtraLayout;
    }

    @Override
    public View createMenuItems(String text, int iconResId, boolean isFirst) {
        View menuItemView = LayoutInflater.from(mDialog.getContext()).inflate(R.layout.general__dk_spirt_menu_item_view, null);
        DkLabelView textView = (DkLabelView) menuItemView.findViewById(R.id.general__shared_spirt_menu_item_view__text);
        if (iconResId != 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(mDialog.getContext().getResources().getDrawable(iconResId), null, null, null);
            textView.setCompoundDrawablePadding(PublicFunc.dip2px(mDialog.getContext(), 10.0f));
        }
        // Only the first item keeps its top line; every later item hides it.
        if (!isFirst) {
            menuItemView.findViewById(R.id.general__shared_spirt_menu_item_view__top_line).setVisibility(View.GONE);
        }
        textView.setText(text);
        return menuItemView;
    }

    @Override
    public int getNextClickIndex() {
        if (mHasTitle) {
            // With a title, the first child is the label: a title plus 3 items gives 4 children,
            // so the next index is 3.
            return mContentLayout.getChildCount() - 1;
        }
        return mContentLayout.getChildCount();
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
    }

    @Override
    public void setSelectedItem(Object item) {
    }
}
