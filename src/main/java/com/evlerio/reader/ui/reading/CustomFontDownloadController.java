package com.evlerio.reader.ui.reading;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.font.FontsManager;

/**
 * The font list shown for store books: the fonts on the device, with the fonts the fonts manager
 * fetches for store books added to the list as they arrive.
 */
public class CustomFontDownloadController extends CustomFontListController {
    public CustomFontDownloadController(ManagedContextBase context, boolean fromSettings) {
        super(context, fromSettings);
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        if (!firstTime) {
            loadFonts();
            ((android.widget.BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }
}
