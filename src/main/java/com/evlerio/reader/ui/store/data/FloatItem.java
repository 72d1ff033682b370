/*
 * A floating ad item whose show and animation flags come from the ad's extend block. Its closed
 * state comes from a store preference, keyed per user and per ad by signCode, that holds the time
 * it was closed. isClosed treats a close as lasting until the end of that local day.
 */
package com.evlerio.reader.ui.store.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.domain.account.BaseAccountManager;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

import java.util.TimeZone;

public class FloatItem extends AdItem {
    public static final String IS_FLOAT_CLOSED = "is_float_closed";

    private boolean isAnimation;
    private boolean isShow;

    public FloatItem(@NonNull Advertisement ad, String trackId) {
        super(ad, trackId);
        // The flag is inverted: show equal to 1 hides the item, and any other value shows it.
        isShow = ad.extend.show != 1;
        isAnimation = ad.extend.animation == 1;
    }

    public boolean isAnimation() {
        return isAnimation;
    }

    public void setAnimation(boolean animation) {
        isAnimation = animation;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public boolean isClosed() {
        long closeTime = BaseEnv.get().getPrefLong(BaseEnv.PrivatePref.STORE, signCode(), 0L);
        // Rounds closeTime down to local midnight using the raw zone offset, then adds one day
        // minus 1 ms; with offset 0 and a close at 10:00, default24H is 23:59:59.999 of that day.
        // The raw offset ignores daylight saving.
        long default24H = (((closeTime + TimeZone.getDefault().getRawOffset()) / (1000 * 60 * 60 * 24))) * (1000 * 60 * 60 * 24)
                - TimeZone.getDefault().getRawOffset() + (1000 * 60 * 60 * 24) - 1;
        long realTime = System.currentTimeMillis();
        // A stored value of 0 means the item was never closed.
        return realTime <= default24H && closeTime != 0;
    }

    public String signCode() {
        // The key is the prefix, then the account id or "0" when there is none, then "_" and adId.
        return IS_FLOAT_CLOSED +
                (TextUtils.isEmpty((BaseAccountManager.get().getUserAccountId())) ? "0" : BaseAccountManager.get().getUserAccountId()) +
                "_" + adId;
    }
}
