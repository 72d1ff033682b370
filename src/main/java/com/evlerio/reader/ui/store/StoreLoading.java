package com.evlerio.reader.ui.store;

import android.view.View;

/**
 * The loading indicator of a store page.
 */
public interface StoreLoading {
    void show();

    void hide();

    View contentView();
}
