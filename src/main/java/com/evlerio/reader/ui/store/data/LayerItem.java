/*
 * A pop-up layer ad item that copies gift code, layer key, once flag and countdown from the ad's
 * extend block, and marks a newbie-reward layer by its key. When once is 1, checkAndClose stores a
 * true flag under signCode in the store preferences and isClosed reads it back, so a dismissed
 * layer stays closed. Layers without once set to 1 never report closed. signCode builds its key
 * from the most specific identity the item has.
 */
package com.evlerio.reader.ui.store.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

import java.util.List;

public class LayerItem extends AdItem {
    public int gift_code;
    public String layer_key;
    public int countdown;
    public int once;
    public String taskId;
    public int layerType = 0;

    public static final String IS_LAYER_CLOSED = "ch-layer";

    public List<BookItem> bookList;

    private static final String LAYER_TYPE_NEWBIE = "newbie-reward-500-bean";
    public static final int LAYER_NEWBIE = 1;

    public LayerItem(@NonNull Advertisement ad, String trackId) {
        super(ad, trackId);
        this.once = ad.extend.once;
        this.gift_code = ad.extend.gift_code;
        this.layer_key = ad.extend.layer_key;
        String countdown = ad.extend.countdown;
        if (!TextUtils.isEmpty(countdown)) {
            try {
                // The countdown arrives as a string; a parse failure is logged and leaves
                // countdown at 0.
                this.countdown = Integer.parseInt(countdown);
            } catch (Throwable t) {
                Debugger.get().printThrowable(LogLevel.ERROR, "layerItem", "parse countdown error", t);
            }
        }
        // Only the newbie key sets layerType and taskId; any other key leaves layerType at 0 and
        // taskId null.
        if (LAYER_TYPE_NEWBIE.equals(this.layer_key)) {
            layerType = LAYER_NEWBIE;
            taskId = ad.getUpId();
        }
    }

    public void setBookList(List<BookItem> books) {
        this.bookList = books;
    }

    public BookItem getBook(int pos) {
        if (bookList == null || bookList.isEmpty()) {
            return null;
        }
        // An out-of-range position falls back to the first book instead of throwing: pos 5 with 3
        // books returns book 0.
        if (pos < 0 || pos > bookList.size() - 1) {
            pos = 0;
        }
        return bookList.get(pos);
    }

    @Override
    public boolean areContentsTheSame(FeedItem feedItem) {
        if (!(feedItem instanceof LayerItem)) {
            return false;
        }
        LayerItem other = (LayerItem) feedItem;
        // Only gift code, key, title, description and banner are compared; countdown, once and
        // bookList changes are not detected.
        return this.gift_code == other.gift_code
                && TextUtils.equals(this.layer_key, other.layer_key)
                && TextUtils.equals(this.title, other.title)
                && TextUtils.equals(this.desc, other.desc)
                && TextUtils.equals(this.bannerUrl, other.bannerUrl);
    }

    public boolean isClosed() {
        if (once != 1) {
            return false;
        }
        return BaseEnv.get().getPrefBoolean(BaseEnv.PrivatePref.STORE, signCode(), false);
    }

    public void checkAndClose() {
        if (once == 1) {
            BaseEnv.get().setPrefBoolean(BaseEnv.PrivatePref.STORE, signCode(), true);
            // Committed at once so the closed flag survives a restart.
            BaseEnv.get().commitPrefs();
        }
    }

    public String signCode() {
        // Priority runs from a positive gift code, to layer key, to banner URL, to adId; gift_code
        // 7 gives "ch-layer__7" whatever the key.
        if (gift_code > 0) {
            return IS_LAYER_CLOSED+"__" + gift_code;
        }
        if (!TextUtils.isEmpty(layer_key)) {
            return IS_LAYER_CLOSED+"__" + layer_key;
        }
        if (!TextUtils.isEmpty(bannerUrl)) {
            return IS_LAYER_CLOSED+"__" + bannerUrl;
        }
        return IS_LAYER_CLOSED+"__" + adId;
    }
}
