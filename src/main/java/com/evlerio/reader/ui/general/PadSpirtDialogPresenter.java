/*
 * Presents spirt-dialog menu items as a centered HD dialog with a title, items and an extra area.
 * The constructor inflates the layout, makes it the dialog's content, and sets scale-in and
 * scale-out animations with centered placement. The dialog code fills the items and extra layouts
 * and calls createMenuItems and getNextClickIndex, while selection and outside-touch settings are
 * ignored.
 */
package com.evlerio.reader.ui.general;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.ui.BoxView;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.readercore.R;

public class PadSpirtDialogPresenter implements ISpirtDialogPresenter {

	private final DialogBox mDialog;
	
	private final View mContentView;
	private final DkLabelView mTitleView;
	private final LinearLayout mItemsLayout;
	private final BoxView mContentLayout;
	private final ViewGroup mExtraLayout;
	
	public PadSpirtDialogPresenter(DialogBox dialog) {
		mDialog = dialog;
		
		mContentView = LayoutInflater.from(mDialog.getContext()).inflate(R.layout.general__spirt_dialog_view_at_hd, null);

		mTitleView = (DkLabelView) mContentView.findViewById(R.id.general__spirt_dialog_view__title);
		
		mItemsLayout = (LinearLayout) mContentView.findViewById(R.id.general__spirt_dialog_view__content_items);
		
		mContentLayout = (BoxView) mContentView.findViewById(R.id.general__spirt_dialog_view__content);
		
		mExtraLayout = (ViewGroup) mContentView.findViewById(R.id.general__spirt_dialog_view__content_extra);
		
		// Wrap-content sizing lets the dialog grow to fit its items and title.
		mDialog.setContentView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mDialog.setEnterAnimation(R.anim.general__shared__scale_center_in);
		mDialog.setExitAnimation(R.anim.general__shared__scale_center_out);
		mDialog.setGravity(Gravity.CENTER);
	}
	
	@Override
	public void setTitle(String title) {
		mTitleView.setText(title);
		// An empty or null title hides the title view, so the content starts at the top.
		if (TextUtils.isEmpty(title)) {
			mTitleView.setVisibility(View.GONE);
		} else {
			mTitleView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setSelectedItem(Object selectedItem) {
		// Not used.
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
	public int getNextClickIndex() {
		// Returns the index that the next appended item will take, which is the current number of
		// items.
		return mItemsLayout.getChildCount();
	}

	@Override
	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		// Not supported.
	}

}
