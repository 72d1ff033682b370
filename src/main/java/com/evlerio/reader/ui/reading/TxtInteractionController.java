/*
 * Connects the text menu to the generic reading interaction controller: newReadingMenu creates the
 * TxtMenu and keeps it, and the three view getters return its top, bottom and side-button views.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.common.ui.PopupsController;

class TxtInteractionController extends ReadingInteractionController {
	private TxtMenu mTxtMenu;

	public TxtInteractionController(
            ManagedContextBase context,
            ReadingFeature feature,
            ReadingView documentView) {
	    super(context, feature, documentView);
    }

	@Override
	protected PopupsController newReadingMenu() {
		mTxtMenu = new TxtMenu(getContext());
		return mTxtMenu;
	}
	
	/**
	 * Each getter needs newReadingMenu to have run first, since mTxtMenu is null until then.
	 */
	@Override
	protected View getTopView() {
		return mTxtMenu.getTopView();
	}
	
	@Override
	protected View getBottomView() {
		return mTxtMenu.getBottomView();
	}
	
	@Override
	protected View getSideButtonView() {
		return mTxtMenu.getSideButtonView();
	}
}
