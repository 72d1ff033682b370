/*
 * Book reading menu that ties the search button to the reading feature's search bar and the
 * options button to a ReadingOptionsController sub menu, and uses ReadingMoreController for the
 * "more" sub menu. Both button taps also log an analytics event.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.readercore.R;

public abstract class ReadingBookMenu extends ReadingMenu {

    public ReadingBookMenu(ManagedContextBase context) {
        super(context);

        findViewById(R.id.reading__reading_menu_view__search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengManager.get().onEvent("V2_READING_MENU", "Search");
                mReadingFeature.showSearchBar();
            }
        });

        findViewById(R.id.reading__reading_menu_bottom_view__options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new options controller rather than reusing one.
                showSubMenu(new ReadingOptionsController(getContext()));
                UmengManager.get().onEvent("V2_READING_MENU", "Option");
            }
        });
    }

    @Override
    protected void showMoreMenu() {
        showSubMenu(new ReadingMoreController(getContext()));
    }
}
