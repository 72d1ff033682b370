/*
 * Contract for a presenter that shows and hides a Spirt menu, running the given callbacks before
 * and after each transition. It exposes the content, menu, extra and page containers and a factory
 * for menu items.
 */
package com.evlerio.reader.ui.general;

import android.view.View;
import android.view.ViewGroup;

public interface ISpirtMenuContentPresenter {

	public void onShowSpirt(Runnable onBeforeShow, Runnable onAfterShow);

	public void onHideSpirt(Runnable onBeforeHide, Runnable onAfterHide);

	public ViewGroup getContentView();

	public ViewGroup getMenuView();

	public ViewGroup getExtraView();

	public View createMenuItems(String title, int iconId, boolean autoHideAfterClick);

	public ViewGroup getPageView();
}
