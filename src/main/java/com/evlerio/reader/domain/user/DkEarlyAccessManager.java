/*
 * Keeps a map from early-access feature keys to integer flags and answers whether a feature is on:
 * `support` is true only when the key's value is 1. At construction the map comes from data stored
 * in `ReaderEnv`, with built-in zero defaults filling any key it lacks and deprecated keys
 * stripped. Registered features add their own defaults only for keys not yet present. Going
 * UNDERGROUND rebuilds the map from storage plus the registered defaults. Going BACKGROUND, when
 * privacy is agreed, fetches server values and saves them merged over local and registered values,
 * without replacing the map in memory.
 */
package com.evlerio.reader.domain.user;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.statistics.dailystats.StatManager;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class DkEarlyAccessManager implements Singleton, ManagedApp.OnRunningStateChangedListener {
    private static final SingletonWrapper<DkEarlyAccessManager> sWrapper =
            new SingletonWrapper<>();
    private final ReaderEnv mReaderEnv;
    private final PrivacyManager mPrivacyManager;

    /**
     * Features given to `register`, each held once by `addIfAbsent`; copy-on-write lets the merges
     * iterate it while `register` adds to it.
     */
    private CopyOnWriteArrayList<EarlyAccessFeature> mEarlyAccessFeatureLinkedQueue =
            new CopyOnWriteArrayList<>();
    /**
     * Replaced whole on an UNDERGROUND reload and extended in place by `register`.
     */
    @NonNull
    private EarlyAccessGroupData mEarlyAccessData;
    /**
     * Stripped after every load, so stale stored values for these keys never reach `support`.
     */
    private final String[] mDeprecatedKeys = new String[]{ "ust", "test", "rd_ad_fs" };

    private DkEarlyAccessManager(@NonNull ReaderEnv readerEnv, PrivacyManager privacyManager) {
        mReaderEnv = readerEnv;
        mPrivacyManager = privacyManager;

        // Built-in defaults, all 0, so each listed feature reads as off unless stored data sets it
        // to 1.
        JSONObject localControllerJsonObj = new JSONObject();
        EarlyAccessGroupData localEarlyAccessData = null;
        try {
            localControllerJsonObj.putOpt("vip", 0);
            localControllerJsonObj.putOpt("bs_ad", 0);
            localControllerJsonObj.putOpt("bs_ad_3", 0);
            localControllerJsonObj.putOpt("bs_ad_1_5", 0);
            localControllerJsonObj.putOpt("list_bs", 0);
            localControllerJsonObj.put("pf_ad", 0);
            localControllerJsonObj.putOpt("ad_fi", 0);
            localControllerJsonObj.putOpt("goto_dkfree", 0);
            localControllerJsonObj.putOpt("vip", 0);
            localControllerJsonObj.putOpt("feed", 0);

            // If this throws, `localEarlyAccessData` stays null and the `merge(null)` below leaves
            // the loaded data unchanged.
            localEarlyAccessData = EarlyAccessGroupData.from(localControllerJsonObj);
        } catch (Throwable ignored) {
        }
        // Stored values win, since `merge` only adds absent keys: stored {"feed":1} gives feed=1
        // and every other default key 0.
        mEarlyAccessData = EarlyAccessGroupData.from(
                mReaderEnv.getEarlyAccessData(localControllerJsonObj.toString())).merge(
                localEarlyAccessData);

        mEarlyAccessData.removeKeys(mDeprecatedKeys);

        // Needed for the UNDERGROUND reload and the BACKGROUND sync below.
        DkApp.get().addOnRunningStateChangedListener(this);
    }

    /**
     * Must run before `get()`; each call replaces the instance held by the wrapper.
     */
    public static void startup(ReaderEnv readerEnv, PrivacyManager privacyManager) {
        sWrapper.set(new DkEarlyAccessManager(readerEnv, privacyManager));
    }

    public static DkEarlyAccessManager get() {
        return sWrapper.get();
    }

    /**
     * A key already present, from storage or the server, keeps its value; the feature's default is
     * added only when the key is missing.
     */
    public void register(@NonNull EarlyAccessFeature featureControllerInterface) {
        mEarlyAccessFeatureLinkedQueue.addIfAbsent(featureControllerInterface);
        mEarlyAccessData.merge(featureControllerInterface);
    }

    /**
     * JSON text of the current map, for example {"vip":0,"feed":1}.
     */
    public String getEarlyAccessGroup() {
        return mEarlyAccessData.toJson().toString();
    }

    /**
     * A missing key or any value other than exactly 1 gives false.
     */
    public boolean support(EarlyAccessFeature featureControlInterface) {
        return mEarlyAccessData.supportFeature(featureControlInterface.featureKey());
    }

    @Override
    public void onRunningStateChanged(ManagedApp app, ManagedApp.RunningState oldState,
            ManagedApp.RunningState newState) {
        if (ManagedApp.RunningState.UNDERGROUND.equals(newState)) {
            // The current map's JSON is passed to `getEarlyAccessData`, then registered defaults
            // fill only keys the loaded data lacks.
            EarlyAccessGroupData reloaded = EarlyAccessGroupData.from(
                    mReaderEnv.getEarlyAccessData(mEarlyAccessData.toString())).merge(
                    mEarlyAccessFeatureLinkedQueue);
            reloaded.removeKeys(mDeprecatedKeys);
            // Assigned only after deprecated keys are removed, so readers never see them.
            mEarlyAccessData = reloaded;
        } else if (ManagedApp.RunningState.BACKGROUND.equals(newState)) {
            if (mPrivacyManager.isPrivacyAgreed()) {
                sync();
            }
        }
    }

    private void sync() {
        new WebSession() {
            private WebQueryResult<EarlyAccessGroupData> result;

            @Override
            protected void onSessionTry() throws Exception {
                result = new EarlyAccessService(this,
                        AccountManager.get().getAccount(PersonalAccount.class)).getEarlyAccessData();
            }

            @Override
            protected void onSessionFailed() {
            }

            @Override
            protected void onSessionSucceeded() {
                // Success needs status 0 and a value; server keys then win, with in-memory values
                // and then registered defaults filling gaps.
                if (result.mStatusCode == 0 &&
                        result.mValue != null) {
                    EarlyAccessGroupData groupData = result.mValue;
                    groupData.merge(mEarlyAccessData).merge(mEarlyAccessFeatureLinkedQueue);
                    StatManager.get().onEarlyAccessConfigMerged(groupData.toString());
                    // Only saved: the new values reach `support` after the next UNDERGROUND reload
                    // or startup, where deprecated keys saved here are stripped.
                    groupData.saveTo(mReaderEnv);
                    DkReporter.get().logConfigFetchedSuccess();
                } else {
                    // Prefers the server's message; otherwise reports the code, e.g. "result_3".
                    if (!TextUtils.isEmpty(result.mStatusMessage)) {
                        DkReporter.get().logConfigFetchedFail(result.mStatusMessage);
                    } else {
                        DkReporter.get().logConfigFetchedFail("result_" + result.mStatusCode);
                    }
                }
            }
        }.open();
    }

    public interface EarlyAccessFeature {
        String featureKey();

        boolean support();

        int defaultFeatureValue();
    }
}
