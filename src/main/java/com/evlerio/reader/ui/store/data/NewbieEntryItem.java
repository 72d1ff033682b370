/*
 * An ad item for a newbie entry whose static helpers decide locally, per account, whether the
 * entry still shows. shouldShowLocal shows it when there is no account and hides it once
 * updateLocalFinish has set the finish flag. Otherwise it hides the entry seven days after the
 * first check, which records the start time. Both preference keys derive from getLocalKey.
 */
package com.evlerio.reader.ui.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.BaseAccountManager;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class NewbieEntryItem extends AdItem {

    public NewbieEntryItem(@NonNull Advertisement ad, String trackId) {
        super(ad, trackId);
    }

    public static boolean shouldShowLocal() {
        BaseAccount privateAccount = BaseAccountManager.get().getAccount();
        // Without a usable account the entry shows and nothing is recorded, so the seven-day
        // window has not started.
        if (privateAccount == null || privateAccount.isEmpty()) {
            return true;
        }
        String localKey = getLocalKey();
        if (BaseEnv.get().getPrefBoolean(BaseEnv.PrivatePref.STORE, localKey + "_finish", false)) {
            return false;
        }
        long startTime = BaseEnv.get().getPrefLong(BaseEnv.PrivatePref.STORE, localKey + "_start", 0L);
        if (startTime > 0) {
            if (startTime + SEVEN_DAY < System.currentTimeMillis()) {
                return false;
            }
        } else {
            // The first check stores the start time, so the window counts from the first time the
            // entry is checked.
            BaseEnv.get().setPrefLong(BaseEnv.PrivatePref.STORE, localKey + "_start", System.currentTimeMillis());
            BaseEnv.get().commitPrefs();
        }
        return true;
    }

    public static void updateLocalFinish() {
        String localKey = getLocalKey();
        BaseEnv.get().setPrefBoolean(BaseEnv.PrivatePref.STORE, localKey + "_finish", true);
        BaseEnv.get().commitPrefs();
    }

    static String getLocalKey() {
        BaseAccount privateAccount = BaseAccountManager.get().getAccount();
        // Keys are "newbieWelfare_" plus the account uuid, or the bare prefix when there is no
        // account.
        return privateAccount != null ? "newbieWelfare_" + privateAccount.getAccountUuid() : "newbieWelfare_";
    }
    /**
     * The product 604800000 fits in an int, so the int arithmetic does not overflow before
     * widening to long.
     */
    static final long SEVEN_DAY = 24 * 60 * 60 * 1000 * 7;
}
