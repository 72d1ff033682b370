/*
 * Per-account preferences for the home module, where nearly every setting is fixed. Most getters
 * return false, 0 or null, and the setters, merge and sync methods do nothing, so nothing written
 * is ever read back. The one real lookup is getAccountPrefs, which maps the current account to a
 * private SharedPreferences file named by its UUID, or by anon for an empty account, and caches it
 * in a concurrent map. startup must run before get, which returns the last instance built.
 */
package com.evlerio.home;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.prefs.PersonalPrefsInterface;

import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PersonalPrefs implements PersonalPrefsInterface {
    /**
     * Replaced by each call to startup; null until the first one.
     */
    private static PersonalPrefs mSingleton;
    /**
     * Source of the current account for getAccountPrefs.
     */
    private AccountManager mAccountManager;
    /**
     * Keyed by preference file name, so each file is opened once and later lookups on any thread
     * reuse it.
     */
    private final ConcurrentHashMap<String, SharedPreferences> mPrefsMap = new ConcurrentHashMap<>();
    private final Context mContext;

    public PersonalPrefs(Context context, AccountManager accountManager) {
        mContext = context;
        mAccountManager = accountManager;
    }

    public static void startup(Context context, AccountManager accountManager) {
        mSingleton = new PersonalPrefs(context, accountManager);
    }

    public static PersonalPrefs get() {
        return mSingleton;
    }

    @Override
    public boolean getLottery() {
        return false;
    }

    /**
     * Drops the value, so getLottery keeps returning false.
     */
    @Override
    public void setLottery(boolean lottery) {

    }

    @Override
    public int getUserType() {
        return 0;
    }

    /**
     * Both arguments are ignored, so getUserType stays 0.
     */
    @Override
    public void setUserType(int type, boolean sendResult) {

    }

    @Override
    public void mergeUserTypeToChannel(int currentUserType) {

    }

    /**
     * The given SharedPreferences is not read; the result matches the no-argument overload.
     */
    @Override
    public int getUserGender(SharedPreferences sp) {
        return 0;
    }

    @Override
    public int getUserGender() {
        return 0;
    }

    /**
     * Ignored like setUserType, so both gender getters keep returning 0.
     */
    @Override
    public void setUserGender(int type, boolean sendResult) {

    }

    @Override
    public void mergeUserGenderToChannel() {

    }

    /**
     * Home keeps no gender of its own (getUserGender is always 0), so there is nothing to sync.
     */
    @Override
    public void syncUserGender() {

    }

    @Override
    public boolean getShowReadHistoryTips() {
        return false;
    }

    @Override
    public void setShowReadHistoryTips(boolean showReadHistoryTips) {

    }

    /**
     * Bookshelf sync and general sync both read as off, and setSyncEnabled cannot turn them on.
     */
    @Override
    public boolean getSyncBookshelfEnabled() {
        return false;
    }

    @Override
    public boolean getSyncEnabled() {
        return false;
    }

    @Override
    public void setSyncEnabled(boolean enabled) {

    }

    @Override
    public boolean getSyncEvernoteEnabled() {
        return false;
    }

    @Override
    public void setSyncEvernoteEnabled(boolean enabled) {

    }

    /**
     * Needs the account manager to return a non-null account, because getUserPrefs calls isEmpty
     * on it.
     */
    @Override
    public SharedPreferences getAccountPrefs() {
        return getUserPrefs(mAccountManager.getAccount());
    }

    private SharedPreferences getUserPrefs(BaseAccount account) {
        // An empty account maps to user-prefs@anon; an account with UUID 42 maps to user-prefs@42.
        String name = "user-prefs@" + (account.isEmpty() ? "anon" : account.getAccountUuid());
        SharedPreferences prefs = mPrefsMap.get(name);
        // Two threads may both open the file here, but putIfAbsent keeps only the first, and both
        // then re-read the map, so every caller gets the same instance.
        if (prefs == null) {
            mPrefsMap.putIfAbsent(name, mContext.getSharedPreferences(name, Context.MODE_PRIVATE));
            prefs = mPrefsMap.get(name);
        }
        return prefs;
    }

    /**
     * Shares its cache entry with getUserPrefs for an empty account, so both return the same
     * object.
     */
    private SharedPreferences getEmptyAccountPrefs() {
        String name = "user-prefs@anon";
        SharedPreferences prefs = mPrefsMap.get(name);
        if (prefs == null) {
            mPrefsMap.putIfAbsent(name, mContext.getSharedPreferences(name, Context.MODE_PRIVATE));
            prefs = mPrefsMap.get(name);
        }
        return prefs;
    }

    @Override
    public long getCouponsCreateTime() {
        return 0;
    }

    /**
     * The time is dropped, so getCouponsCreateTime stays 0.
     */
    @Override
    public void setCouponsCreateTime(long mLastTime) {

    }

    /**
     * Returns null rather than an empty string, so callers must check before using it.
     */
    @Override
    public String getUserTag() {
        return null;
    }

    @Override
    public boolean getIsUserShowSignInPanel() {
        return false;
    }

    @Override
    public void setIsUserShowSignInPanel(boolean signInPanel) {

    }

    @Override
    public boolean getShowFreeStoreDot() {
        return false;
    }

    @Override
    public void setShowFreeStoreDot(boolean showDot) {

    }

    @Override
    public boolean showRecommendStoreDot() {
        return false;
    }

    @Override
    public void setShowRecommendStoreDot(boolean showDot) {

    }

    @Override
    public void setShowPurchasedDot(boolean showDot) {

    }

    @Override
    public void setShowPurchasedDot(SharedPreferences sp, boolean showDot) {

    }

    @Override
    public boolean getShowPurchasedDot() {
        return false;
    }

    /**
     * A fresh zero-length array on each call, never null, so a loop over it runs zero times.
     */
    @Override
    public boolean getSignInSituation()[] {
        return new boolean[0];
    }

    /**
     * The string is neither parsed nor stored.
     */
    @Override
    public void setSignInSituation(String signInSituation) {

    }

    /**
     * Reads as never expired, and setSignInStateUpdateTime below stores nothing that could change
     * that.
     */
    @Override
    public boolean getIsSignInStateExpired() {
        return false;
    }

    @Override
    public void setSignInStateUpdateTime(int time) {

    }

    @Override
    public int getLastSignInIndex() {
        return 0;
    }

    @Override
    public void setLastSignInIndex(int number) {

    }

    @Override
    public boolean hasNewCoupons() {
        return false;
    }

    /**
     * Does nothing, so hasNewCoupons stays false.
     */
    @Override
    public void setHasNewCoupons(boolean isNew) {
    }

    @Override
    public long getClaimCouponsStartTime() {
        return 0;
    }

    @Override
    public void setClaimCouponsStartTime(long time) {

    }

    @Override
    public boolean getShowBookshelfMenuOnce() {
        return false;
    }

    @Override
    public boolean getShowBookshelfMenuReadHistoryOnce() {
        return false;
    }

    /**
     * Both once-flags read false, and neither setter records anything.
     */
    @Override
    public void setShowBookshelfMenuOnce(boolean isReadHistory) {

    }

    @Override
    public void setShowBookshelfReadMenuHistoryOnce(boolean isReadHistory) {
    }

    /**
     * Personalised recommendations and ads both read as off; their setters discard the value.
     */
    @Override
    public void setPersonaliseRecommend(boolean personalise) {
    }

    @Override
    public boolean getPersonaliseRecommend() {
        return false;
    }

    @Override
    public void setPersonaliseAd(boolean personalise) {

    }

    @Override
    public boolean getPersonaliseAd() {
        return false;
    }

    @Override
    public String getUserPersona() {
        return null;
    }

    @Override
    public void setUserPersona(String channel) {

    }

    @Override
    public void updateUserPersona() {

    }

    /**
     * Returns null rather than an empty set, so callers must null-check before iterating.
     */
    @Override
    public Set<String> getUnChosenUserChannel() {
        return null;
    }

    /**
     * Neither the channels nor the merge flag are used.
     */
    @Override
    public void setUnChosenUserChannel(Set<String> channels, boolean isMergeWithOld) {

    }

    @Override
    public void updateUnChosenUserChannels() {

    }

    /**
     * Both serial overloads return null whatever the input.
     */
    @Override
    public String getUnChosenUserChannelSerial() {
        return null;
    }

    @Override
    public String getUnChosenUserChannelSerial(Set<String> channels) {
        return null;
    }

    /**
     * False even when given the current account.
     */
    @Override
    public boolean isSameAccount(LoginAccountInfo mLoginAccountInfo) {
        return false;
    }

    /**
     * A new list on each call holding only UserTab.PUB, so a caller may modify it without
     * affecting later calls.
     */
    @Override
    public LinkedList<UserTab> getUserPersonaList() {
        LinkedList<UserTab> list = new LinkedList<>();
        list.add(UserTab.PUB);
        return list;
    }

    @Override
    public boolean getIsNewbieTaskClaimed() {
        return false;
    }

    /**
     * The task and page flags below are not persisted; each of their getters keeps returning
     * false.
     */
    @Override
    public void setNewbieTaskClaimed(boolean isClaimed) {

    }

    @Override
    public boolean getEnteredTaskPage() {
        return false;
    }

    @Override
    public void setEnteredTaskPage(boolean entered) {

    }

    @Override
    public boolean getAddBookTaskDone() {
        return false;
    }

    @Override
    public void setAddBookTaskDone(boolean done) {

    }

    @Override
    public boolean getReadingNotePrivacy() {
        return false;
    }

    @Override
    public void setReadingNotePrivacy(boolean isPrivacy) {

    }

    @Override
    public boolean getIsMessageArrived() {
        return false;
    }

    @Override
    public void setIsMessageArrived(boolean arrived) {

    }

    @Override
    public boolean getShowToolNotification() {
        return false;
    }

    @Override
    public void setShowToolNotification(boolean showed) {

    }

    /**
     * setFavCount discards the count, so this stays 0.
     */
    @Override
    public int getFavCount() {
        return 0;
    }

    @Override
    public void setFavCount(int count) {

    }

    /**
     * Always false, since setVipRewardNotifiedDay records no day.
     */
    @Override
    public boolean showVipRewardNotified() {
        return false;
    }

    @Override
    public void setVipRewardNotifiedDay() {

    }
}
