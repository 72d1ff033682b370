/*
 * Reading menu for MOBI books, built from the txt menu layout. The mode button hides the menu and
 * starts auto page turning when DkApp reports forEInk. Otherwise it opens the reading-mode submenu
 * and records a menu event.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.readercore.R;

class MobiMenu extends ReadingBookMenu {
    /**
     * 构造方法
     *
     * @param context
     */
    public MobiMenu(ManagedContextBase context) {
        super(context);

        this.findViewById(R.id.reading__reading_menu_bottom_view__read_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On forEInk builds the mode button starts auto page turning instead of showing
                // the mode submenu.
                if (DkApp.get().forEInk()) {
                    MobiMenu.this.requestHideMenu();
                    MobiMenu.this.mReadingFeature.startAutoPageTurning();
                } else {
                    MobiMenu.this.showSubMenu(new ReadingModeController(MobiMenu.this.getContext()));
                    UmengManager.get().onEvent("V2_READING_MENU", "Mode");
                }
            }
        });
        // The brightness button shows only when not forEInk and reading-mode flag 2 is clear;
        // visibility is decided once, when the menu is constructed.
        this.findViewById(R.id.reading__reading_menu_bottom_view__brightness).setVisibility(
                (!DkApp.get().forEInk() && !this.mReadingFeature.checkReadingModeFlags(2)) ? View.VISIBLE : View.GONE
        );
    }

    /**
     * 新建 View
     *
     * @return
     */
    @Override
    protected View newContentView() {
        return this.inflate(R.layout.reading__reading_menu_view_txt, null);
    }
}
