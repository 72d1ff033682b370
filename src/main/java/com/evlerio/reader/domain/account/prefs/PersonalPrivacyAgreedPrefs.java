package com.evlerio.reader.domain.account.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

/**
 * The personal preferences once the user agreed to the privacy terms. Per-account values live in
 * "user-prefs@&lt;account uuid&gt;" ("user-prefs@anon" without an account), the file the home
 * process's PersonalPrefs reads too; device-wide values live in "personal-prefs". Changes are
 * reported through the Notifier.
 */
public class PersonalPrivacyAgreedPrefs implements PersonalPrefsInterface {
    private static final String GLOBAL_PREFS = "personal-prefs";

    private final Context mContext;
    private final AccountManager mAccountManager;
    private final NetworkMonitor mNetworkMonitor;
    private final ReaderEnv mReaderEnv;
    private final Notifier mNotifier;

    public PersonalPrivacyAgreedPrefs(Context context, AccountManager accountManager, NetworkMonitor networkMonitor,
                                      ReaderEnv readerEnv, Notifier notifier) {
        mContext = context;
        mAccountManager = accountManager;
        mNetworkMonitor = networkMonitor;
        mReaderEnv = readerEnv;
        mNotifier = notifier;
    }

    private SharedPreferences global() {
        return mContext.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE);
    }

    private PersonalAccount currentAccount() {
        return mAccountManager == null ? null : mAccountManager.getAccount(PersonalAccount.class);
    }

    @Override
    public SharedPreferences getAccountPrefs() {
        PersonalAccount account = currentAccount();
        String name = "user-prefs@" + (account == null || account.isEmpty() ? "anon" : account.getAccountUuid());
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The day number the sign-in and reward dates are stored in (see PersonalPrefs.localDayCount).
     */
    private static int today() {
        return PersonalPrefs.localDayCount();
    }

    // ---- device-wide ----

    @Override
    public boolean getShowToolNotification() {
        return global().getBoolean("show_tool_notification", false);
    }

    @Override
    public void setShowToolNotification(boolean show) {
        global().edit().putBoolean("show_tool_notification", show).apply();
    }

    @Override
    public void setPersonaliseRecommend(boolean on) {
        global().edit().putBoolean("personalise_recommend", on).apply();
    }

    @Override
    public boolean getPersonaliseRecommend() {
        return global().getBoolean("personalise_recommend", true);
    }

    @Override
    public void setPersonaliseAd(boolean on) {
        global().edit().putBoolean("personalise_ad", on).apply();
    }

    @Override
    public boolean getPersonaliseAd() {
        return global().getBoolean("personalise_ad", true);
    }

    @Override
    public boolean showRecommendStoreDot() {
        return global().getBoolean("show_recommend_store_dot", false);
    }

    @Override
    public void setShowRecommendStoreDot(boolean show) {
        global().edit().putBoolean("show_recommend_store_dot", show).apply();
    }

    @Override
    public boolean getShowFreeStoreDot() {
        return global().getBoolean("show_free_store_dot", false);
    }

    @Override
    public void setShowFreeStoreDot(boolean show) {
        global().edit().putBoolean("show_free_store_dot", show).apply();
    }

    @Override
    public boolean getShowBookshelfMenuOnce() {
        return global().getBoolean("show_bookshelf_menu_once", true);
    }

    @Override
    public void setShowBookshelfMenuOnce(boolean show) {
        global().edit().putBoolean("show_bookshelf_menu_once", show).apply();
    }

    @Override
    public boolean getShowBookshelfMenuReadHistoryOnce() {
        return global().getBoolean("show_bookshelf_menu_read_history_once", true);
    }

    @Override
    public void setShowBookshelfReadMenuHistoryOnce(boolean show) {
        global().edit().putBoolean("show_bookshelf_menu_read_history_once", show).apply();
    }

    @Override
    public boolean getShowReadHistoryTips() {
        return global().getBoolean("show_read_history_tips", true);
    }

    @Override
    public void setShowReadHistoryTips(boolean show) {
        global().edit().putBoolean("show_read_history_tips", show).apply();
    }

    // ---- reader profile: type, channels, persona, gender ----

    @Override
    public int getUserType() {
        return getAccountPrefs().getInt("user_type", -1);
    }

    @Override
    public void setUserType(int type, boolean needToNotice) {
        int old = getUserType();
        getAccountPrefs().edit().putInt("user_type", type).apply();
        if (needToNotice && old != type) {
            mNotifier.notifyUserTypeChange();
        }
    }

    @Override
    public Set<String> getUnChosenUserChannel() {
        Set<String> set = getAccountPrefs().getStringSet("unchosen_channels", null);
        return set == null ? new HashSet<String>() : new HashSet<>(set);
    }

    @Override
    public String getUnChosenUserChannelSerial() {
        return getUnChosenUserChannelSerial(getUnChosenUserChannel());
    }

    @Override
    public String getUnChosenUserChannelSerial(Set<String> excludeChannels) {
        if (excludeChannels == null || excludeChannels.isEmpty()) {
            return "";
        }
        return TextUtils.join(",", new TreeSet<>(excludeChannels));
    }

    @Override
    public void setUnChosenUserChannel(Set<String> channels, boolean needToNotice) {
        Set<String> value = channels == null ? Collections.<String>emptySet() : new HashSet<>(channels);
        boolean changed = !value.equals(getUnChosenUserChannel());
        getAccountPrefs().edit().putStringSet("unchosen_channels", value).apply();
        if (needToNotice && changed) {
            mNotifier.notifyUserChannelChange();
        }
    }

    /**
     * A reader type chosen before channels existed becomes the matching channel choice, once.
     */
    @Override
    public void mergeUserTypeToChannel(int lastValue) {
        if (lastValue < 0 || lastValue >= UserType.values().length || !getUnChosenUserChannel().isEmpty()) {
            return;
        }
        Set<String> unchosen = new HashSet<>();
        switch (UserType.values()[lastValue]) {
            case MALE:
                unchosen.add(UserChannel.girlFiction);
                break;
            case FEMALE:
                unchosen.add(UserChannel.boyFiction);
                break;
            case SERIALIZE:
                unchosen.add(UserChannel.publication);
                break;
            case PUBLICATIONS:
                unchosen.add(UserChannel.boyFiction);
                unchosen.add(UserChannel.girlFiction);
                break;
            default:
                break;
        }
        setUnChosenUserChannel(unchosen, true);
    }

    @Override
    public String getUserPersona() {
        return getAccountPrefs().getString("user_persona", "");
    }

    @Override
    public LinkedList<UserTab> getUserPersonaList() {
        LinkedList<UserTab> tabs = new LinkedList<>();
        for (String name : getUserPersona().split(",")) {
            try {
                if (!TextUtils.isEmpty(name)) {
                    tabs.add(UserTab.valueOf(name.trim().toUpperCase()));
                }
            } catch (IllegalArgumentException e) {
                // an unknown tab name is skipped
            }
        }
        if (tabs.isEmpty()) {
            tabs.add(UserTab.MALE);
            tabs.add(UserTab.FEMALE);
            tabs.add(UserTab.PUB);
            tabs.add(UserTab.AUDIO);
            tabs.add(UserTab.COMIC);
        }
        return tabs;
    }

    @Override
    public void setUserPersona(String persona) {
        String old = getUserPersona();
        getAccountPrefs().edit().putString("user_persona", persona == null ? "" : persona).apply();
        if (!TextUtils.equals(old, persona)) {
            mNotifier.notifyUserPersonaChange();
        }
    }

    @Override
    public int getUserGender() {
        return getUserGender(getAccountPrefs());
    }

    @Override
    public int getUserGender(SharedPreferences accountPrefs) {
        return accountPrefs.getInt("user_gender", -1);
    }

    @Override
    public void setUserGender(int gender, boolean needToNotice) {
        int old = getUserGender();
        getAccountPrefs().edit().putInt("user_gender", gender).apply();
        if (needToNotice && old != gender) {
            mNotifier.notifyUserTypeChange();
        }
    }

    /**
     * A chosen gender leaves the other gender's fiction channel out, unless channels were chosen.
     */
    @Override
    public void mergeUserGenderToChannel() {
        int gender = getUserGender();
        if (gender < 0 || gender >= UserGender.values().length || !getUnChosenUserChannel().isEmpty()) {
            return;
        }
        Set<String> unchosen = new HashSet<>();
        if (UserGender.values()[gender] == UserGender.MALE) {
            unchosen.add(UserChannel.girlFiction);
        } else if (UserGender.values()[gender] == UserGender.FEMALE) {
            unchosen.add(UserChannel.boyFiction);
        }
        if (!unchosen.isEmpty()) {
            setUnChosenUserChannel(unchosen, true);
        }
    }

    @Override
    public void syncUserGender() {
        mergeUserGenderToChannel();
    }

    @Override
    public void updateUnChosenUserChannels() {
        mNotifier.notifyUserChannelChange();
    }

    @Override
    public void updateUserPersona() {
        mNotifier.notifyUserPersonaChange();
    }

    @Override
    public String getUserTag() {
        int gender = getUserGender();
        if (gender >= 0 && gender < UserGender.values().length && UserGender.values()[gender] != UserGender.UNSPECIFIED) {
            return UserGender.values()[gender].name().toLowerCase();
        }
        int type = getUserType();
        if (type >= 0 && type < UserType.values().length) {
            return UserType.values()[type].name().toLowerCase();
        }
        return "";
    }

    // ---- per-account counters and flags ----

    @Override
    public int getFavCount() {
        return getAccountPrefs().getInt("fav_count", 0);
    }

    @Override
    public void setFavCount(int count) {
        getAccountPrefs().edit().putInt("fav_count", count).apply();
    }

    @Override
    public boolean[] getSignInSituation() {
        String s = getAccountPrefs().getString("sign_in_situation", "");
        boolean[] days = new boolean[7];
        for (int i = 0; i < days.length && i < s.length(); i++) {
            days[i] = s.charAt(i) == '1';
        }
        return days;
    }

    @Override
    public void setSignInSituation(String situation) {
        getAccountPrefs().edit().putString("sign_in_situation", situation == null ? "" : situation).apply();
    }

    @Override
    public boolean getIsUserShowSignInPanel() {
        return getAccountPrefs().getBoolean("show_sign_in_panel", true);
    }

    @Override
    public void setIsUserShowSignInPanel(boolean isShow) {
        getAccountPrefs().edit().putBoolean("show_sign_in_panel", isShow).apply();
        mNotifier.notifyUserShowSignInPanel();
    }

    /**
     * The sign-in state holds for the day it was stored on.
     */
    @Override
    public boolean getIsSignInStateExpired() {
        return getAccountPrefs().getInt("sign_in_update_day", -1) != today();
    }

    @Override
    public void setSignInStateUpdateTime(int dayCount) {
        getAccountPrefs().edit().putInt("sign_in_update_day", dayCount).apply();
    }

    @Override
    public int getLastSignInIndex() {
        return getAccountPrefs().getInt("last_sign_in_index", 1);
    }

    @Override
    public void setLastSignInIndex(int index) {
        getAccountPrefs().edit().putInt("last_sign_in_index", index).apply();
    }

    @Override
    public boolean getLottery() {
        return getAccountPrefs().getBoolean("lottery", false);
    }

    @Override
    public void setLottery(boolean isGet) {
        getAccountPrefs().edit().putBoolean("lottery", isGet).apply();
    }

    @Override
    public boolean getAddBookTaskDone() {
        return getAccountPrefs().getBoolean("add_book_task_done", false);
    }

    @Override
    public void setAddBookTaskDone(boolean isDone) {
        getAccountPrefs().edit().putBoolean("add_book_task_done", isDone).apply();
    }

    @Override
    public boolean getEnteredTaskPage() {
        return getAccountPrefs().getBoolean("entered_task_page", false);
    }

    @Override
    public void setEnteredTaskPage(boolean isEntered) {
        getAccountPrefs().edit().putBoolean("entered_task_page", isEntered).apply();
    }

    @Override
    public boolean hasNewCoupons() {
        return getAccountPrefs().getBoolean("has_new_coupons", false);
    }

    @Override
    public void setHasNewCoupons(boolean hasNewCoupons) {
        getAccountPrefs().edit().putBoolean("has_new_coupons", hasNewCoupons).apply();
    }

    @Override
    public long getCouponsCreateTime() {
        return getAccountPrefs().getLong("coupons_create_time", 0);
    }

    @Override
    public void setCouponsCreateTime(long timeStamp) {
        getAccountPrefs().edit().putLong("coupons_create_time", timeStamp).apply();
    }

    @Override
    public long getClaimCouponsStartTime() {
        return getAccountPrefs().getLong("claim_coupons_start_time", 0);
    }

    @Override
    public void setClaimCouponsStartTime(long timeStamp) {
        getAccountPrefs().edit().putLong("claim_coupons_start_time", timeStamp).apply();
    }

    @Override
    public boolean getIsMessageArrived() {
        return getAccountPrefs().getBoolean("message_arrived", false);
    }

    @Override
    public void setIsMessageArrived(boolean isMessageArrived) {
        getAccountPrefs().edit().putBoolean("message_arrived", isMessageArrived).apply();
    }

    @Override
    public void setNewbieTaskClaimed(boolean claimed) {
        getAccountPrefs().edit().putBoolean("newbie_task_claimed", claimed).apply();
    }

    @Override
    public boolean getIsNewbieTaskClaimed() {
        return getAccountPrefs().getBoolean("newbie_task_claimed", false);
    }

    @Override
    public boolean isSameAccount(LoginAccountInfo newInfo) {
        return newInfo != null && newInfo.isSameAccount(new LoginAccountInfo(currentAccount()));
    }

    @Override
    public boolean getShowPurchasedDot() {
        return getAccountPrefs().getBoolean("show_purchased_dot", false);
    }

    @Override
    public void setShowPurchasedDot(boolean show) {
        setShowPurchasedDot(getAccountPrefs(), show);
    }

    @Override
    public void setShowPurchasedDot(SharedPreferences accountPrefs, boolean show) {
        accountPrefs.edit().putBoolean("show_purchased_dot", show).apply();
        mNotifier.notifyPurchasedDotVisibilityChange(show);
    }

    @Override
    public void setSyncEnabled(boolean enabled) {
        getAccountPrefs().edit().putBoolean("sync_enabled", enabled).apply();
    }

    @Override
    public boolean getSyncEnabled() {
        return getAccountPrefs().getBoolean("sync_enabled", true);
    }

    /**
     * The shelf is synced only for a signed-in user who left syncing on.
     */
    @Override
    public boolean getSyncBookshelfEnabled() {
        PersonalAccount account = currentAccount();
        return getSyncEnabled() && account != null && account.hasUserAccount();
    }

    @Override
    public void setSyncEvernoteEnabled(boolean enabled) {
        getAccountPrefs().edit().putBoolean("sync_evernote_enabled", enabled).apply();
    }

    @Override
    public boolean getSyncEvernoteEnabled() {
        return getAccountPrefs().getBoolean("sync_evernote_enabled", false);
    }

    @Override
    public boolean getReadingNotePrivacy() {
        return getAccountPrefs().getBoolean("reading_note_privacy", false);
    }

    @Override
    public void setReadingNotePrivacy(boolean isPrivacy) {
        getAccountPrefs().edit().putBoolean("reading_note_privacy", isPrivacy).apply();
    }

    /**
     * True when the VIP reward was already announced today.
     */
    @Override
    public boolean showVipRewardNotified() {
        return getAccountPrefs().getInt("vip_reward_notified_day", -1) == today();
    }

    @Override
    public void setVipRewardNotifiedDay() {
        getAccountPrefs().edit().putInt("vip_reward_notified_day", today()).apply();
    }
}
