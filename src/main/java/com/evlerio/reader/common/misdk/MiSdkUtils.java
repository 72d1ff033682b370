/*
 * Picks system or local account mode before handing out the MiSdkManager singleton.
 */
package com.evlerio.reader.common.misdk;

import android.accounts.Account;
import android.content.Context;

import com.evlerio.reader.domain.store.DkServerUriConfig;

public class MiSdkUtils {
    public static MiSdkManager getMiSdkManager(Context context) {
        return getMiSdkManager(context, false);
    }

    /**
     * Passing true returns the singleton without re-running detection.
     */
    public static MiSdkManager getMiSdkManager(Context context, boolean z) {
        if (!z) {
            detectXiaomiAccountAutomatically(context);
        }
        return MiSdkManager.get(context);
    }

    public static void detectXiaomiAccountAutomatically(Context context) {
        MiSdkManager instance = MiSdkManager.get(context);
        if (shouldUseSystemAccount(context)) {
            instance.setUseSystem();
            // Outside the online server setup, payments go local even while accounts use the
            // system.
            if (!DkServerUriConfig.get().isOnlineServer()) {
                instance.setUseLocalPayment();
                return;
            }
            return;
        }
        instance.setUseLocal();
    }

    private static boolean shouldUseSystemAccount(Context context) {
        MiSdkManager instance = MiSdkManager.get(context);
        Account systemMiAccount = instance.getSystemMiAccount();
        if (systemMiAccount == null) {
            return false;
        }
        // Local mode is set before the lookup, and the caller then sets the final mode. Only the
        // first local account is compared: system "a" with locals ["a","b"] gives true, ["b"]
        // gives false, and none gives true.
        instance.setUseLocal();
        Account[] localAccounts = instance.getLocalAccounts("com.xiaomi");
        if (localAccounts == null || localAccounts.length == 0) {
            return true;
        }
        return localAccounts[0].name.equals(systemMiAccount.name);
    }
}
