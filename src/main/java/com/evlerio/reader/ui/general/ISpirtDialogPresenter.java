/*
 * Presenter contract for a Spirt dialog that builds menu item views from a title and an icon
 * resource. It exposes the item and extra layouts, holds a selected item and the next click index,
 * and controls whether a touch outside cancels the dialog.
 */
package com.evlerio.reader.ui.general;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public interface ISpirtDialogPresenter {

	public View createMenuItems(String title, int iconId, boolean autoHideAfterClick);

	public ViewGroup getExtraLayout();

	public LinearLayout getItemsLayout();

	public void setTitle(String title);

	public void setSelectedItem(Object selectedItem);

	public int getNextClickIndex();

	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside);
}
