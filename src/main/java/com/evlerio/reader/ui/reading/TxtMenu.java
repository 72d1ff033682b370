/*
 * Builds the reading menu from the text-specific layout and wires its read-mode and brightness
 * buttons.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.readercore.R;

class TxtMenu extends ReadingBookMenu {
	public TxtMenu(ManagedContextBase context) {
		super(context);
		
		View view;
		view = findViewById(R.id.reading__reading_menu_bottom_view__read_mode);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On E-Ink devices the button closes the menu and starts automatic page turning;
				// elsewhere it opens the reading-mode submenu and logs a menu event.
				if (DkApp.get().forEInk()) {
					requestHideMenu();
					mReadingFeature.startAutoPageTurning();
				}
				else {
					showSubMenu(new ReadingModeController(getContext()));
					UmengManager.get().onEvent(
							"V2_READING_MENU",
							"Mode");
				}
			}
		});

		view = findViewById(R.id.reading__reading_menu_bottom_view__brightness);
		// Visibility is decided once, here: hidden on E-Ink or while reading-mode flag 2 is set,
		// so later flag changes leave the button as it was.
		view.setVisibility((DkApp.get().forEInk() || mReadingFeature.checkReadingModeFlags(2)) ? View.GONE : View.VISIBLE);
	}

	@Override
	protected View newContentView() {
		return inflate(R.layout.reading__reading_menu_view_txt, null);
   }
}
