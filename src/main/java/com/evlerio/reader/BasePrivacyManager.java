/*
 * Tracks whether the user accepted the privacy terms, keeps that choice in the "privacy"
 * preferences and tells listeners when it becomes true. On construction the stored flag wins. If
 * no flag is stored, the default is true when the env activation flag is set or the base reports
 * web access confirmed. A true result is written back at once. agree() saves true and notifies
 * every registered listener. decline() saves false and notifies no one.
 */
package com.evlerio.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BasePrivacyManager {
    public interface PrivacyAgreedListener {
        void onPrivacyAgreed();
    }

    private static final String NAME_PREFS = "privacy";
    private static final String AGREE_PRIVACY = "agree_privacy";

    protected static BasePrivacyManager mSingleton;
    /**
     * An in-memory flag that is only read and written through its accessors; it is never saved,
     * and agree and decline leave it unchanged.
     */
    private boolean mIsCurrentTimeAgree;

    private boolean mPrivacyAgreed = false;
    /**
     * A concurrent queue, so a listener can add or remove listeners while agree() iterates without
     * a ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<PrivacyAgreedListener> mPrivacyAgreedListeners = new ConcurrentLinkedQueue<>();

    private final SharedPreferences mPrefs;

    protected BasePrivacyManager(DkBase base) {
        mPrefs = base.getAttachContext().getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
        // Example: on a fresh install with no activation flag and no web-access confirmation, this
        // yields false and nothing is written.
        mPrivacyAgreed = mPrefs.getBoolean(AGREE_PRIVACY, BaseEnv.ignorePrivacyDialog(base.getAttachContext()) || base.isWebAccessConfirmed());
        if (mPrivacyAgreed) {
            // Writing true makes the key exist, so later constructions read it and no longer
            // depend on the derived default.
            agreePrivacy();
        }
    }

    public static BasePrivacyManager get() {
        return mSingleton;
    }

    public boolean isCurrentTimeAgree() {
        return mIsCurrentTimeAgree;
    }

    /**
     * Reads the BaseEnv singleton, not mPrivacyAgreed, so BaseEnv must be set before this is
     * called.
     */
    public boolean isWebAccessAgreeConfirmed() {
        return BaseEnv.get().isWebAccessEnabled();
    }

    public void setCurrentTimeAgree(boolean mIsCurrentTimeAgree) {
        this.mIsCurrentTimeAgree = mIsCurrentTimeAgree;
    }

    public boolean isPrivacyAgreed() {
        return mPrivacyAgreed;
    }

    public void agree() {
        mPrivacyAgreed = true;
        agreePrivacy();
        for (PrivacyAgreedListener listener : mPrivacyAgreedListeners) {
            listener.onPrivacyAgreed();
        }
    }

    public void decline() {
        mPrivacyAgreed = false;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(AGREE_PRIVACY, false);
        editor.apply();
    }

    public void addOnPrivacyAgreedListener(PrivacyAgreedListener listener) {
        mPrivacyAgreedListeners.add(listener);
    }

    public void removeOnPrivacyAgreedListener(PrivacyAgreedListener listener) {
        mPrivacyAgreedListeners.remove(listener);
    }

    public String getDeviceIdParamName() {
        // Tells request builders which parameter name to put the device id under: "device_id"
        // after consent, "visitor" before it.
        return mPrivacyAgreed ? "device_id" : "visitor";
    }

    private void agreePrivacy() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(AGREE_PRIVACY, true);
        editor.apply();
    }
}
