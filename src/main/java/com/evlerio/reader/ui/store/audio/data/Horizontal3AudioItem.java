/*
 * Row item that groups AudioBookItems from one ad, passing a fixed 3 to ListItem where the
 * factory's other row builders pass their width explicitly.
 */
package com.evlerio.reader.ui.store.audio.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class Horizontal3AudioItem extends ListItem<AudioBookItem> {

    public Horizontal3AudioItem(@NonNull Advertisement ad, String refName) {
        super(ad, refName, 3);
    }

}
