/*
 * Lays out a dropdown dialog that drops from the top of the screen. A half-transparent black root
 * holds a header with a close button and, below it, a white vertical list that callers fill
 * through getItemsLayout with views from createMenuItems. The constructor installs this root as
 * the dialog's content, together with top gravity and push-up enter and exit animations.
 * getNextClickIndex reports the child count, which is the index the next added item will take.
 * setCanceledOnTouchOutside turns taps on the root into a cancel or a dismiss.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.readercore.R;

public class PhoneDropdownDialogPresenter implements ISpirtDialogPresenter {
    private final DialogBox mDialog;
    private final Context mContext;
    private final RelativeLayout mContentView;
    private final LinearLayout mContentLayout;

    public PhoneDropdownDialogPresenter(final DropdownDialogBox dialog) {
        mDialog = dialog;
        mContext = dialog.getContext();

        mContentView = new RelativeLayout(mContext);
        // An alpha of 128 out of 255 dims whatever shows behind the dropdown to about half.
        mContentView.setBackgroundColor(Color.argb(128, 0, 0, 0));

        // Wrapper that holds the item list; it is placed under the header in the root layout.
        FrameLayout bottomFullLayout = new FrameLayout(mContext);

        mContentLayout = new LinearLayout(mContext);
        mContentLayout.setBackgroundColor(mContext.getResources().getColor(R.color.general__shared__ffffff));
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        mContentLayout.setGravity(Gravity.TOP);
        bottomFullLayout.addView(mContentLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        PageHeaderView headerView = new PageHeaderView(getContext());
        headerView.setHasBackButton(false);
        View closeButtonView = headerView.addRightButtonView(mContext.getResources().getDrawable(R.drawable.general__shared__close));
        closeButtonView.setContentDescription(mContext.getString(R.string.general__shared__close));
        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button cancels the dialog that was passed to the constructor.
                dialog.cancel();
            }
        });

        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // RelativeLayout rules refer to siblings by id, so the header needs an id set before the
        // list can be placed BELOW it.
        headerView.setId(1);
        mContentView.addView(headerView, headerLayoutParams);

        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomLayoutParams.addRule(RelativeLayout.BELOW, headerView.getId());
        mContentView.addView(bottomFullLayout, bottomLayoutParams);

        dialog.setContentView(mContentView);
        dialog.setEnterAnimation(R.anim.general__shared__push_up_in);
        dialog.setExitAnimation(R.anim.general__shared__push_up_out);
        // Top gravity, together with the push-up animations, makes the panel appear from the top
        // edge.
        dialog.setGravity(Gravity.TOP);
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public LinearLayout getItemsLayout() {
        return mContentLayout;
    }

    @Override
    public ViewGroup getExtraLayout() {
        return null;
    }

    @Override
    public View createMenuItems(String text, int iconResId, boolean isFirst) {
        View menuItemView = LayoutInflater.from(getContext()).inflate(R.layout.general__dk_spirt_menu_item_view, null);
        DkLabelView textView = (DkLabelView) menuItemView.findViewById(R.id.general__shared_spirt_menu_item_view__text);
        if (iconResId != 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(iconResId), null, null, null);
            textView.setCompoundDrawablePadding(PublicFunc.dip2px(getContext(), 10.0f));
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
        // The list holds only items, so with three items already added the next one gets index 3.
        return mContentLayout.getChildCount();
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        if (cancel) {
            mContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks reach this listener only when they land on the root itself, not on a
                    // child that handles them. A CancelableDialogBox is cancelled; any other box
                    // is dismissed.
                    if (mDialog instanceof CancelableDialogBox) {
                        ((CancelableDialogBox) mDialog).cancel();
                    } else {
                        mDialog.dismiss();
                    }
                }
            });
        } else {
            // Removes the outside-tap listener installed above.
            mContentView.setOnClickListener(null);
        }
    }

    @Override
    public void setSelectedItem(Object item) {
    }
}
