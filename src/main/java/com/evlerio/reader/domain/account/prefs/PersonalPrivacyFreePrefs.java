/*
 * Answers every PersonalPrefsInterface query with a fixed value and discards every write, so
 * nothing set through it is ever read back. Each getter returns a constant, an empty string, null
 * or a newly built collection, and each setter has an empty body, so calls may come in any order
 * with the same results. The only stored state is the Context, which only getAccountPrefs uses, to
 * open a private SharedPreferences file.
 */
package com.evlerio.reader.domain.account.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlerio.reader.domain.account.LoginAccountInfo;

import java.util.LinkedList;
import java.util.Set;

public class PersonalPrivacyFreePrefs implements PersonalPrefsInterface {
    /**
     * Only getAccountPrefs reads this, so no per-instance preference values are kept in this
     * class.
     */
    private final Context mContext;

    public PersonalPrivacyFreePrefs(Context context) {
        mContext = context;
    }

    @Override
    public LinkedList<UserTab> getUserPersonaList() {
        // A new list is built on each call, so a caller that adds or removes tabs changes only its
        // own copy; the order returned is MALE, FEMALE, PUB, AUDIO, COMIC.
        LinkedList<UserTab> tabs = new LinkedList<>();
        tabs.add(UserTab.MALE);
        tabs.add(UserTab.FEMALE);
        tabs.add(UserTab.PUB);
        tabs.add(UserTab.AUDIO);
        tabs.add(UserTab.COMIC);
        return tabs;
    }

    @Override
    public int getUserGender() {
        // -1 has the same value as MiAccountService.GENDER_UNKNOWN; the overload taking
        // SharedPreferences returns the same number without reading its argument.
        return -1;
    }

    @Override
    public String getUserPersona() {
        return "";
    }

    @Override
    public int getFavCount() {
        return 0;
    }

    @Override
    public boolean getShowToolNotification() {
        return false;
    }

    @Override
    public boolean getShowBookshelfMenuOnce() {
        // Some flags here answer true and others false, and because every setter is empty, a
        // caller that writes false to this flag still reads true on the next call.
        return true;
    }

    @Override
    public boolean getShowBookshelfMenuReadHistoryOnce() {
        return true;
    }

    @Override
    public boolean getShowReadHistoryTips() {
        return false;
    }

    @Override
    public boolean getIsUserShowSignInPanel() {
        return true;
    }

    @Override
    public int getUserType() {
        return -1;
    }

    @Override
    public boolean getShowPurchasedDot() {
        return false;
    }

    @Override
    public boolean getShowFreeStoreDot() {
        return false;
    }

    @Override
    public boolean getIsMessageArrived() {
        return false;
    }

    @Override
    public boolean getSyncEvernoteEnabled() {
        return false;
    }

    @Override
    public boolean getEnteredTaskPage() {
        return true;
    }

    @Override
    public String getUnChosenUserChannelSerial() {
        return "";
    }

    @Override
    public String getUserTag() {
        return "";
    }

    /**
     * Both arguments are ignored, isSync included, so nothing is synced and getUserType keeps
     * returning -1 afterwards.
     */
    @Override
    public void setUserType(int userType, boolean isSync) {

    }

    @Override
    public void setUserGender(int gender, boolean isSync) {

    }

    @Override
    public void setUserPersona(String persona) {

    }
    @Override
    public void syncUserGender() {

    }
    @Override
    public void updateUnChosenUserChannels() {

    }
    @Override
    public void mergeUserTypeToChannel(int userType) {

    }

    /**
     * The set is neither stored nor copied, so getUnChosenUserChannel still returns null after
     * this call.
     */
    @Override
    public void setUnChosenUserChannel(Set<String> unChosenUserChannel, boolean isSync) {

    }

    @Override
    public void updateUserPersona() {

    }

    @Override
    public void setShowToolNotification(boolean show) {

    }

    @Override
    public void setIsUserShowSignInPanel(boolean isShow) {

    }

    @Override
    public void setShowBookshelfMenuOnce(boolean show) {

    }

    @Override
    public void setShowBookshelfReadMenuHistoryOnce(boolean show) {

    }

    @Override
    public void setShowReadHistoryTips(boolean show) {

    }

    @Override
    public void setFavCount(int count) {

    }

    @Override
    public void setIsMessageArrived(boolean isMessageArrived) {

    }

    @Override
    public void setShowPurchasedDot(boolean show) {

    }

    @Override
    public void setShowFreeStoreDot(boolean show) {

    }

    @Override
    public void setSyncEvernoteEnabled(boolean syncEvernoteEnabled) {

    }

    @Override
    public void setEnteredTaskPage(boolean enteredTaskPage) {

    }

    @Override
    public void mergeUserGenderToChannel() {

    }

    @Override
    public boolean isSameAccount(LoginAccountInfo loginAccountInfo) {
        // Compares the given info with one built from a null argument, so the answer rests on
        // LoginAccountInfo's own comparison; a null loginAccountInfo throws NullPointerException
        // here.
        return loginAccountInfo.isSameAccount(new LoginAccountInfo(null));
    }

    @Override
    public boolean getSyncEnabled() {
        return false;
    }

    @Override
    public void setSyncEnabled(boolean syncEnabled) {

    }

    @Override
    public boolean getSyncBookshelfEnabled() {
        return false;
    }

    @Override
    public boolean getAddBookTaskDone() {
        return true;
    }

    @Override
    public void setAddBookTaskDone(boolean addBookTaskDone) {

    }

    @Override
    public boolean getIsNewbieTaskClaimed() {
        return true;
    }

    @Override
    public void setNewbieTaskClaimed(boolean isNewbieTaskClaimed) {

    }

    @Override
    public boolean hasNewCoupons() {
        return false;
    }

    @Override
    public void setHasNewCoupons(boolean hasNewCoupons) {

    }

    @Override
    public Set<String> getUnChosenUserChannel() {
        // The string getters return "", but this one returns null, so callers must check for null
        // before iterating.
        return null;
    }

    @Override
    public String getUnChosenUserChannelSerial(Set<String> unChosenUserChannel) {
        return "";
    }

    @Override
    public void setCouponsCreateTime(long couponsCreateTime) {
    }

    @Override
    public long getCouponsCreateTime() {
        // Both the coupon creation time and the claim start time read as zero, because their
        // setters keep no value.
        return 0;
    }

    @Override
    public boolean getLottery() {
        return false;
    }

    @Override
    public void setLottery(boolean hasLottery) {

    }
    @Override
    public SharedPreferences getAccountPrefs() {
        // Android caches SharedPreferences by name within a process, so repeated calls reach the
        // same file, and MODE_PRIVATE limits it to this app. This is the one method whose data can
        // differ between calls, through writes that other code makes to that file.
        return mContext.getSharedPreferences("user-prefs@anon", Context.MODE_PRIVATE);
    }
    @Override
    public int getUserGender(SharedPreferences sharedPreferences) {
        return -1;
    }

    @Override
    public void setClaimCouponsStartTime(long startTime) {

    }

    @Override
    public long getClaimCouponsStartTime() {
        return 0;
    }

    @Override
    public boolean getReadingNotePrivacy() {
        return false;
    }

    @Override
    public void setReadingNotePrivacy(boolean privacy) {

    }

    @Override
    public void setShowRecommendStoreDot(boolean showRecommendStoreDot) {

    }

    @Override
    public boolean getPersonaliseAd() {
        return false;
    }

    @Override
    public void setPersonaliseAd(boolean has) {

    }
    @Override
    public boolean getPersonaliseRecommend() {
        return false;
    }

    @Override
    public void setPersonaliseRecommend(boolean has) {

    }

    @Override
    public void setShowPurchasedDot(SharedPreferences sharedPreferences, boolean show) {

    }

    @Override
    public boolean showRecommendStoreDot() {
        return false;
    }

    @Override
    public boolean getIsSignInStateExpired() {
        return false;
    }
    /**
     * Stays at 1 whatever setLastSignInIndex is given.
     */
    @Override
    public int getLastSignInIndex() { return 1; }

    @Override
    public void setSignInSituation(String signInSituation) {

    }

    @Override
    public boolean[] getSignInSituation() {

        // A new seven-element array of false is built on every call, so a caller that flips an
        // entry does not affect later calls; setSignInSituation never fills it from its string.
        return new boolean[]{false, false, false, false, false, false, false};
    }

    @Override
    public void setSignInStateUpdateTime(int signInStateUpdateTime) {

    }
    @Override
    public void setLastSignInIndex(int lastSignInIndex) {

    }

    @Override
    public void setVipRewardNotifiedDay() {

    }

    @Override
    public boolean showVipRewardNotified() {
        return false;
    }
}
