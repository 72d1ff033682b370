/*
 * Holds one app-wide wrapper over a user's personal preferences and forwards the interface's
 * preference calls to a swappable backing store, except the two VIP-reward methods, which are
 * answered here. startup must run before get is used. It builds the instance, picks a privacy-free
 * store or a privacy-agreed store depending on whether consent has already been given, and
 * registers for the consent callback. When consent arrives later, the agreed store replaces the
 * free one. The agreed store gets this object as its Notifier, so its change events come back
 * through the notify methods and out to the listener lists.
 */
package com.evlerio.reader.domain.account.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;

import java.util.LinkedList;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class PersonalPrefs implements PersonalPrefsInterface, PrivacyManager.PrivacyAgreedListener, Notifier {
    /**
     * Set only by startup. get returns null until startup has run. A second startup replaces the
     * instance, and the new one starts with empty listener lists.
     */
    private static PersonalPrefs mInstance;
    /**
     * These dependencies are kept so that onPrivacyAgreed can build the agreed store later with
     * the same collaborators the constructor used.
     */
    private final Context mContext;
    private final AccountManager mAccountManager;
    private final NetworkMonitor mNetworkMonitor;
    private final ReaderEnv mReaderEnv;

    /**
     * This is the current backing store. The consent callback reassigns it, so callers should go
     * through this wrapper rather than keep a reference to the delegate.
     */
    private PersonalPrefsInterface mPersonalPrefs;

    /**
     * Copy-on-write lists let the notify runnables iterate a snapshot while listeners are added or
     * removed on other threads. addIfAbsent keeps each listener registered at most once, so a
     * repeated add does not cause double delivery.
     */
    private final CopyOnWriteArrayList<OnUserTypeChangedListener> mUserTypeChangedListener = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnUserChannelChangedListener> mUserChannelChangedListener = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnUserPersonaChangedListener> mUserPersonaChangedListener = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<PurchasedListener> mPurchasedListener = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnUserShowSignInPanelListener> mUserShowSignInPanelListener = new CopyOnWriteArrayList<>();

    /**
     * Builds and publishes the singleton. Nothing else assigns mInstance, so any get call before
     * this returns null.
     */
    public static void startup(Context context, AccountManager accountManager, NetworkMonitor monitor, ReaderEnv readerEnv, PrivacyManager privacyManager) {
        mInstance = new PersonalPrefs(context, accountManager, monitor, readerEnv, privacyManager);
    }

    public static PersonalPrefs get() {
        return mInstance;
    }

    /**
     * The first store is chosen from the consent state at construction time. Only the agreed
     * variant receives this as its Notifier, so before consent no backing store can call back into
     * the notify methods.
     */
    private PersonalPrefs(Context context, AccountManager accountManager, NetworkMonitor monitor, ReaderEnv readerEnv, PrivacyManager privacyManager) {
        mContext = context;
        mAccountManager = accountManager;
        mNetworkMonitor = monitor;
        mReaderEnv = readerEnv;
        if (PrivacyManager.get().isPrivacyAgreed()) {
            mPersonalPrefs = new PersonalPrivacyAgreedPrefs(mContext, mAccountManager, mNetworkMonitor, mReaderEnv, this);
        } else {
            mPersonalPrefs = new PersonalPrivacyFreePrefs(mContext);
        }
        // Registration comes after mPersonalPrefs is assigned, so a consent callback always finds
        // a store to replace.
        privacyManager.addOnPrivacyAgreedListener(this);
    }

    /**
     * Adding a listener that is already present does nothing, and removing one that was never
     * added is a no-op. The same rules hold for every add/remove pair below.
     */
    public void addUserTypeChangedListener(OnUserTypeChangedListener listener) {
        mUserTypeChangedListener.addIfAbsent(listener);
    }

    public void removeUserTypeChangedListener(OnUserTypeChangedListener listener) {
        mUserTypeChangedListener.remove(listener);
    }

    public void addUserChannelChangedListener(OnUserChannelChangedListener listener) {
        mUserChannelChangedListener.addIfAbsent(listener);
    }

    public void removeUserChannelChangedListener(OnUserChannelChangedListener listener) {
        mUserChannelChangedListener.remove(listener);
    }

    public void addUserPersonaChangedListener(OnUserPersonaChangedListener listener) {
        mUserPersonaChangedListener.addIfAbsent(listener);
    }

    public void removeUserPersonaChangedListener(OnUserPersonaChangedListener listener) {
        mUserPersonaChangedListener.remove(listener);
    }

    public void addUserShowSignInPanelListener(OnUserShowSignInPanelListener listener) {
        mUserShowSignInPanelListener.addIfAbsent(listener);
    }

    public void removeUserShowSignInPanelListener(OnUserShowSignInPanelListener listener) {
        mUserShowSignInPanelListener.remove(listener);
    }

    public void addPurchasedListener(PurchasedListener listener) {
        mPurchasedListener.addIfAbsent(listener);
    }

    public void removePurchasedListener(PurchasedListener listener) {
        mPurchasedListener.remove(listener);
    }

    /**
     * Each delegating method reads mPersonalPrefs at call time, so once consent has been given the
     * same call reaches the agreed store.
     */
    @Override
    public boolean getShowToolNotification() {
        return mPersonalPrefs.getShowToolNotification();
    }

    @Override
    public void setShowToolNotification(boolean show) {
        mPersonalPrefs.setShowToolNotification(show);
    }

    @Override
    public void setPersonaliseRecommend(boolean on) {
        mPersonalPrefs.setPersonaliseRecommend(on);
    }

    @Override
    public boolean getPersonaliseRecommend() {
        return mPersonalPrefs.getPersonaliseRecommend();
    }

    @Override
    public void setPersonaliseAd(boolean on) {
        mPersonalPrefs.setPersonaliseAd(on);
    }

    @Override
    public boolean getPersonaliseAd() {
        return mPersonalPrefs.getPersonaliseAd();
    }

    @Override
    public boolean showRecommendStoreDot() {
        return mPersonalPrefs.showRecommendStoreDot();
    }

    @Override
    public void setShowRecommendStoreDot(boolean show) {
        mPersonalPrefs.setShowRecommendStoreDot(show);
    }

    /**
     * needToNotice is passed through unchanged. Whether a listener notification follows is decided
     * by the backing store, which reaches the listeners only through the Notifier methods at the
     * end of this class.
     */
    @Override
    public void setUserType(int type, boolean needToNotice) {
        mPersonalPrefs.setUserType(type, needToNotice);
    }

    @Override
    public int getUserType() {
        return mPersonalPrefs.getUserType();
    }

    @Override
    public Set<String> getUnChosenUserChannel() {
        return mPersonalPrefs.getUnChosenUserChannel();
    }

    @Override
    public String getUnChosenUserChannelSerial() {
        return mPersonalPrefs.getUnChosenUserChannelSerial();
    }

    @Override
    public String getUnChosenUserChannelSerial(Set<String> set) {
        return mPersonalPrefs.getUnChosenUserChannelSerial(set);
    }

    @Override
    public void setUnChosenUserChannel(Set<String> channels, boolean needToNotice) {
        mPersonalPrefs.setUnChosenUserChannel(channels, needToNotice);
    }

    @Override
    public void mergeUserTypeToChannel(int lastValue) {
        mPersonalPrefs.mergeUserTypeToChannel(lastValue);
    }

    @Override
    public String getUserPersona() {
        return mPersonalPrefs.getUserPersona();
    }

    @Override
    public LinkedList<UserTab> getUserPersonaList() {
        return mPersonalPrefs.getUserPersonaList();
    }

    @Override
    public void setUserPersona(String uuid) {
        mPersonalPrefs.setUserPersona(uuid);
    }

    @Override
    public int getUserGender() {
        return mPersonalPrefs.getUserGender();
    }

    /**
     * The caller supplies the SharedPreferences, so the gender can be read from a given account's
     * preferences instead of the store's current one.
     */
    @Override
    public int getUserGender(SharedPreferences accountPrefs) {
        return mPersonalPrefs.getUserGender(accountPrefs);
    }

    @Override
    public void setUserGender(int gender, boolean needToNotice) {
        mPersonalPrefs.setUserGender(gender, needToNotice);
    }

    @Override
    public void mergeUserGenderToChannel() {
        mPersonalPrefs.mergeUserGenderToChannel();
    }

    @Override
    public String getUserTag() {
        return mPersonalPrefs.getUserTag();
    }

    @Override
    public int getFavCount() {
        return mPersonalPrefs.getFavCount();
    }

    @Override
    public void setFavCount(int count) {
        mPersonalPrefs.setFavCount(count);
    }

    @Override
    public boolean getIsUserShowSignInPanel() {
        return mPersonalPrefs.getIsUserShowSignInPanel();
    }

    @Override
    public void setIsUserShowSignInPanel(boolean isShow) {
        mPersonalPrefs.setIsUserShowSignInPanel(isShow);
    }

    @Override
    public boolean[] getSignInSituation() {
        return mPersonalPrefs.getSignInSituation();
    }

    @Override
    public void setSignInSituation(String situation) {
        mPersonalPrefs.setSignInSituation(situation);
    }

    @Override
    public int getLastSignInIndex() {
        return mPersonalPrefs.getLastSignInIndex();
    }

    @Override
    public void setLastSignInIndex(int index) {
        mPersonalPrefs.setLastSignInIndex(index);
    }

    @Override
    public boolean getIsSignInStateExpired() {
        return mPersonalPrefs.getIsSignInStateExpired();
    }

    @Override
    public void setSignInStateUpdateTime(int dayCount) {
        mPersonalPrefs.setSignInStateUpdateTime(dayCount);
    }

    @Override
    public boolean getLottery() {
        return mPersonalPrefs.getLottery();
    }

    @Override
    public void setLottery(boolean isGet) {
        mPersonalPrefs.setLottery(isGet);
    }

    @Override
    public boolean getAddBookTaskDone() {
        return mPersonalPrefs.getAddBookTaskDone();
    }

    @Override
    public void setAddBookTaskDone(boolean isDone) {
        mPersonalPrefs.setAddBookTaskDone(isDone);
    }

    @Override
    public boolean getEnteredTaskPage() {
        return mPersonalPrefs.getEnteredTaskPage();
    }

    @Override
    public void setEnteredTaskPage(boolean isEntered) {
        mPersonalPrefs.setEnteredTaskPage(isEntered);
    }

    @Override
    public boolean hasNewCoupons() {
        return mPersonalPrefs.hasNewCoupons();
    }

    @Override
    public void setHasNewCoupons(boolean hasNewCoupons) {
        mPersonalPrefs.setHasNewCoupons(hasNewCoupons);
    }

    @Override
    public long getCouponsCreateTime() {
        return mPersonalPrefs.getCouponsCreateTime();
    }

    @Override
    public void setCouponsCreateTime(long timeStamp) {
        mPersonalPrefs.setCouponsCreateTime(timeStamp);
    }

    @Override
    public long getClaimCouponsStartTime() {
        return mPersonalPrefs.getClaimCouponsStartTime();
    }

    @Override
    public void setClaimCouponsStartTime(long timeStamp) {
        mPersonalPrefs.setClaimCouponsStartTime(timeStamp);
    }

    @Override
    public boolean getShowFreeStoreDot() {
        return mPersonalPrefs.getShowFreeStoreDot();
    }

    @Override
    public void setShowFreeStoreDot(boolean show) {
        mPersonalPrefs.setShowFreeStoreDot(show);
    }

    @Override
    public boolean getShowPurchasedDot() {
        return mPersonalPrefs.getShowPurchasedDot();
    }

    @Override
    public void setShowPurchasedDot(boolean show) {
        mPersonalPrefs.setShowPurchasedDot(show);
    }

    @Override
    public void setShowPurchasedDot(SharedPreferences accountPrefs, boolean show) {
        mPersonalPrefs.setShowPurchasedDot(accountPrefs, show);
    }

    /**
     * Only these three sync methods are synchronized on this object. The lock orders them against
     * each other, but not against the other delegating methods or the consent swap.
     */
    @Override
    public synchronized void setSyncEnabled(boolean enabled) {
        mPersonalPrefs.setSyncEnabled(enabled);
    }

    @Override
    public synchronized boolean getSyncEnabled() {
        return mPersonalPrefs.getSyncEnabled();
    }

    @Override
    public synchronized boolean getSyncBookshelfEnabled() {
        return mPersonalPrefs.getSyncBookshelfEnabled();
    }

    @Override
    public void setSyncEvernoteEnabled(boolean enabled) {
        mPersonalPrefs.setSyncEvernoteEnabled(enabled);
    }

    @Override
    public boolean getSyncEvernoteEnabled() {
        return mPersonalPrefs.getSyncEvernoteEnabled();
    }

    @Override
    public boolean getReadingNotePrivacy() {
        return mPersonalPrefs.getReadingNotePrivacy();
    }

    @Override
    public void setReadingNotePrivacy(boolean isPrivacy) {
        mPersonalPrefs.setReadingNotePrivacy(isPrivacy);
    }

    @Override
    public boolean getShowBookshelfMenuOnce() {
        return mPersonalPrefs.getShowBookshelfMenuOnce();
    }

    @Override
    public void setShowBookshelfMenuOnce(boolean showBookshelfMenuOnce) {
        mPersonalPrefs.setShowBookshelfMenuOnce(showBookshelfMenuOnce);
    }

    @Override
    public boolean getShowBookshelfMenuReadHistoryOnce() {
        return mPersonalPrefs.getShowBookshelfMenuReadHistoryOnce();
    }

    @Override
    public void setShowBookshelfReadMenuHistoryOnce(boolean showBookshelfMenuOnce) {
        mPersonalPrefs.setShowBookshelfReadMenuHistoryOnce(showBookshelfMenuOnce);
    }

    @Override
    public boolean getShowReadHistoryTips() {
        return mPersonalPrefs.getShowReadHistoryTips();
    }

    @Override
    public void setShowReadHistoryTips(boolean showReadMenuTips) {
        mPersonalPrefs.setShowReadHistoryTips(showReadMenuTips);
    }

    @Override
    public boolean getIsMessageArrived() {
        return mPersonalPrefs.getIsMessageArrived();
    }

    @Override
    public void setIsMessageArrived(boolean isMessageArrived) {
        mPersonalPrefs.setIsMessageArrived(isMessageArrived);
    }

    @Override
    public void setNewbieTaskClaimed(boolean claimed) {
        mPersonalPrefs.setNewbieTaskClaimed(claimed);
    }

    @Override
    public boolean getIsNewbieTaskClaimed() {
        return mPersonalPrefs.getIsNewbieTaskClaimed();
    }

    /**
     * Returns false directly without consulting the backing store, and setVipRewardNotifiedDay
     * below stores nothing.
     */
    @Override
    public boolean showVipRewardNotified() {
        return false;
    }

    @Override
    public void setVipRewardNotifiedDay() {
    }

    /**
     * Gives the day index in the device's default time zone for the current time, using the
     * overload below.
     */
    public static int localDayCount() {
        return localDayCount(System.currentTimeMillis());
    }

    /**
     * Shifts UTC epoch milliseconds by the zone's raw offset, then divides by the 86,400,000 ms in
     * a day. For a zone at +8h (28,800,000 ms), ts 57,600,000 (16:00 UTC on day 0) becomes
     * 86,400,000, which gives day 1. getRawOffset excludes daylight saving, so while DST is in
     * effect the day boundary is off local midnight by the DST amount.
     */
    public static int localDayCount(long ts) {
        long localTime = ts + TimeZone.getDefault().getRawOffset();
        // Integer division truncates toward zero, so a local time just before the epoch (for
        // example -1 ms) also gives day 0, not -1.
        return (int) (localTime / (24 * 60 * 60 * 1000L));
    }

    @Override
    public boolean isSameAccount(LoginAccountInfo newInfo) {
        return mPersonalPrefs.isSameAccount(newInfo);
    }

    @Override
    public SharedPreferences getAccountPrefs() {
        return mPersonalPrefs.getAccountPrefs();
    }

    @Override
    public void updateUnChosenUserChannels() {
        mPersonalPrefs.updateUnChosenUserChannels();
    }

    @Override
    public void updateUserPersona() {
        mPersonalPrefs.updateUserPersona();
    }

    @Override
    public void syncUserGender() {
        mPersonalPrefs.syncUserGender();
    }

    /**
     * Replaces the delegate with a newly built agreed store. Nothing here copies values out of the
     * privacy-free store, and each call builds another instance.
     */
    @Override
    public void onPrivacyAgreed() {
        mPersonalPrefs = new PersonalPrivacyAgreedPrefs(mContext, mAccountManager, mNetworkMonitor, mReaderEnv, this);
    }

    /**
     * Delivery is deferred through MainThread.runLater instead of running on the caller's stack.
     * The listener list is read only when the runnable runs, so a listener removed before then is
     * not called.
     */
    @Override
    public void notifyUserTypeChange() {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                // The loop walks a snapshot, so a listener that removes itself inside its callback
                // does not disturb the current round.
                for (OnUserTypeChangedListener listener : mUserTypeChangedListener) {
                    listener.onUserTypeChanged();
                }
            }
        });
    }

    @Override
    public void notifyUserChannelChange() {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                for (OnUserChannelChangedListener listener : mUserChannelChangedListener) {
                    listener.onUserChannelChanged();
                }
            }
        });
    }

    @Override
    public void notifyUserPersonaChange() {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                for (OnUserPersonaChangedListener listener : mUserPersonaChangedListener) {
                    listener.onUserPersonaChanged();
                }
            }
        });
    }

    @Override
    public void notifyUserShowSignInPanel() {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                for (OnUserShowSignInPanelListener listener : mUserShowSignInPanelListener) {
                    listener.OnUserShowSignInPanel();
                }
            }
        });
    }

    /**
     * The runnable captures isShow, so each queued delivery carries the value from its own call
     * even when several changes are posted back to back.
     */
    @Override
    public void notifyPurchasedDotVisibilityChange(boolean isShow) {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                for (PurchasedListener listener : mPurchasedListener) {
                    listener.onPurchasedDotVisibilityChange(isShow);
                }
            }
        });
    }
}
