/*
 * Presents spirt-dialog menu items as a dropdown balloon anchored to a rectangle or a view. The
 * constructor inflates the HD spirt layout, removes its content background, and wraps it in a
 * BalloonView that points up toward the anchor. The dialog code fills the items and extra layouts
 * and calls createMenuItems and getNextClickIndex. Title, outside-touch and selection settings are
 * ignored, and the title view from the layout is never bound.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.ui.BalloonView;
import com.evlerio.core.ui.BoxView;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

class PadDropdownDialogPresenter implements ISpirtDialogPresenter {

	private final DialogBox mDialog;

	private final View mContentView;
	private final LinearLayout mItemsLayout;
	private final BoxView mContentLayout;
	private final ViewGroup mExtraLayout;

	private final BalloonView mBalloonView;

	public PadDropdownDialogPresenter(DialogBox dialog) {
		mDialog = dialog;

		Context context = mDialog.getContext();
		mContentView = LayoutInflater.from(context).inflate(R.layout.general__spirt_dialog_view_at_hd, null);

		mItemsLayout = (LinearLayout) mContentView.findViewById(R.id.general__spirt_dialog_view__content_items);
		mContentLayout = (BoxView) mContentView.findViewById(R.id.general__spirt_dialog_view__content);
		// Without its own background, the content shows the balloon's background behind the items.
		mContentLayout.setBackgroundDrawable(null);

		mExtraLayout = (ViewGroup) mContentView.findViewById(R.id.general__spirt_dialog_view__content_extra);

		mBalloonView = new BalloonView(context);
		// TOP gravity sets the indicator on the balloon's upper edge, which points at the anchor
		// above it.
		mBalloonView.setGravity(Gravity.TOP);
		mBalloonView.setIndicatorMargin(UiUtils.dip2px(context, 11.0f));
		// The balloon draws its own indicator triangle, in the color of the hint background.
		mBalloonView.setIndicatorColor(android.graphics.Color.WHITE);
		mBalloonView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store__search_hint_view__bg));

		mBalloonView.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The screen behind the balloon is only lightly dimmed, as suits a dropdown.
		mDialog.setDimAmount(0.1f);
	}

	public void show(Rect anchor) {
		// The balloon is 240 dp wide with 10 dp side margins and as tall as its items; it is
		// placed at the anchor before the dialog is shown.
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(UiUtils.dip2px(mDialog.getContext(), 240), ViewGroup.MarginLayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = layoutParams.rightMargin = UiUtils.dip2px(mDialog.getContext(), 10);
		mDialog.showBalloon(mBalloonView, anchor, layoutParams);
		mDialog.show();
	}

	public void show(View anchor) {
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(UiUtils.dip2px(mDialog.getContext(), 240), ViewGroup.MarginLayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = layoutParams.rightMargin = UiUtils.dip2px(mDialog.getContext(), 10);
		mDialog.showBalloon(mBalloonView, anchor, layoutParams);
		mDialog.show();
	}

	@Override
	public void setTitle(String text) {
		// No title.
	}

	@Override
	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		// Not supported.
	}

	@Override
	public void setSelectedItem(Object tag) {
		// Not used.
	}

	@Override
	public LinearLayout getItemsLayout() {
		return mItemsLayout;
	}

	@Override
	public View createMenuItems(String menuName, int iconResId, boolean enabled) {
		View menuItemView = LayoutInflater.from(mDialog.getContext()).inflate(R.layout.general__dk_spirt_menu_item_view_at_hd, null);

		DkLabelView menuItemTextView = (DkLabelView) menuItemView.findViewById(R.id.general__shared_spirt_menu_item_view__text);
		// Icon id 0 means a text-only item; otherwise the icon sits to the left of the text with
		// 10 dp of padding.
		if (iconResId != 0) {
			menuItemTextView.setCompoundDrawablesWithIntrinsicBounds(mDialog.getContext().getResources().getDrawable(iconResId), null, null, null);
			menuItemTextView.setCompoundDrawablePadding(PublicFunc.dip2px(mDialog.getContext(), 10));
		}
		menuItemTextView.setText(menuName);

		return menuItemView;
	}
	
	@Override
	public ViewGroup getExtraLayout() {
		return mExtraLayout;
	}

	@Override
	public int getNextClickIndex() {
		// Returns the index that the next item added to the items layout will take, for example 3
		// when three items are already present.
		return mItemsLayout.getChildCount();
	}

}
