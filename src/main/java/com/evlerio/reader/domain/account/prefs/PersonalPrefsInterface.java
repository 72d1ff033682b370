/*
 * Defines the contract for a user's personal preference store. It covers flags for red dots,
 * tasks, coupons, sign-in state, sync and note privacy, as well as user type, gender, persona and
 * unchosen store channels. Nested enums name the type, gender and tab values, and the nested
 * listener interfaces are the callbacks fired when those values change. UserChannel holds
 * channel-name constants with helpers that relate a set of unchosen channels to a fixed channel
 * list.
 */
package com.evlerio.reader.domain.account.prefs;

import android.content.SharedPreferences;

import com.evlerio.reader.domain.account.BaseAccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public interface PersonalPrefsInterface {

    enum UserType {
        PUBLICATIONS,
        SERIALIZE,
        MALE,
        FEMALE,
    }

    enum UserGender {
        UNSPECIFIED,
        MALE,
        FEMALE
    }

    enum UserTab {
        PUB,
        MALE,
        FEMALE,
        COMIC,
        AUDIO,
        FREE,
        SERIAL
    }

    interface OnUserTypeChangedListener {
        void onUserTypeChanged();
    }

    interface OnUserChannelChangedListener {
        void onUserChannelChanged();
    }

    interface OnUserPersonaChangedListener {
        void onUserPersonaChanged();
    }

    interface OnUserShowSignInPanelListener {
        void OnUserShowSignInPanel();
    }

    interface PurchasedListener {
        void onPurchasedDotVisibilityChange(boolean isShow);
    }

    boolean getShowToolNotification();

    void setShowToolNotification(boolean show);

    void setPersonaliseRecommend(boolean on);

    boolean getPersonaliseRecommend();

    void setPersonaliseAd(boolean on);

    boolean getPersonaliseAd();

    boolean showRecommendStoreDot();

    void setShowRecommendStoreDot(boolean show);

    void setUserType(int type, boolean needToNotice);

    int getUserType();

    Set<String> getUnChosenUserChannel();

    String getUnChosenUserChannelSerial();

    String getUnChosenUserChannelSerial(Set<String> excludeChannels);

    void setUnChosenUserChannel(Set<String> channels, boolean needToNotice);

    void mergeUserTypeToChannel(int lastValue);

    String getUserPersona();

    LinkedList<UserTab> getUserPersonaList();

    void setUserPersona(String uuid);

    int getUserGender();

    int getUserGender(SharedPreferences accountPrefs);

    void setUserGender(int gender, boolean needToNotice);

    void mergeUserGenderToChannel();

    String getUserTag();

    int getFavCount();

    void setFavCount(int count);

    boolean[] getSignInSituation();

    boolean getIsUserShowSignInPanel();

    void setIsUserShowSignInPanel(boolean isShow);

    boolean getIsSignInStateExpired();

    void setSignInSituation(String situation);

    int getLastSignInIndex();

    void setLastSignInIndex(int index);

    void setSignInStateUpdateTime(int dayCount);

    boolean getLottery();

    void setLottery(boolean isGet);

    boolean getAddBookTaskDone();

    void setAddBookTaskDone(boolean isDone);

    boolean getEnteredTaskPage();

    void setEnteredTaskPage(boolean isEntered);

    boolean hasNewCoupons();

    void setHasNewCoupons(boolean hasNewCoupons);

    long getCouponsCreateTime();

    void setCouponsCreateTime(long timeStamp);

    long getClaimCouponsStartTime();

    void setClaimCouponsStartTime(long timeStamp);

    boolean getShowBookshelfMenuOnce();

    void setShowBookshelfMenuOnce(boolean showBookshelfMenuOnce);

    boolean getShowBookshelfMenuReadHistoryOnce();

    void setShowBookshelfReadMenuHistoryOnce(boolean showBookshelfMenuOnce);

    boolean getShowReadHistoryTips();

    void setShowReadHistoryTips(boolean showReadMenuTips);


    boolean getIsMessageArrived();

    void setIsMessageArrived(boolean isMessageArrived);

    void setNewbieTaskClaimed(boolean claimed);

    boolean getIsNewbieTaskClaimed();

    boolean isSameAccount(LoginAccountInfo newInfo);

    SharedPreferences getAccountPrefs();

    void updateUnChosenUserChannels();

    void updateUserPersona();

    void syncUserGender();

    boolean getShowFreeStoreDot();

    void setShowFreeStoreDot(boolean show);

    boolean getShowPurchasedDot();

    void setShowPurchasedDot(boolean show);

    void setShowPurchasedDot(SharedPreferences accountPrefs, boolean show);

    void setSyncEnabled(boolean enabled);

    boolean getSyncEnabled();

    boolean getSyncBookshelfEnabled();

    void setSyncEvernoteEnabled(boolean enabled);

    boolean getSyncEvernoteEnabled();

    boolean getReadingNotePrivacy();

    void setReadingNotePrivacy(boolean isPrivacy);

    boolean showVipRewardNotified();

    void setVipRewardNotifiedDay();

    class UserChannel {
        /**
         * VALUE_SIZE equals the five entries put into totalChannels below, not the six name
         * constants declared here.
         */
        public static final int VALUE_SIZE = 5;
        /**
         * totalChannels copies these strings when the class initialises, so it keeps the values as
         * they were at that moment.
         */
        public static String publication = "publication";
        public static String freeFiction = "freeFiction";
        public static String boyFiction = "boyFiction";
        public static String girlFiction = "girlFiction";
        public static String comic = "comic";
        public static String audio = "audio";
        /**
         * Holds five channels in the order publication, boyFiction, girlFiction, audio, comic.
         * freeFiction is declared but never added, so convertUnchosenToChosenChannels never
         * returns it.
         */
        private static List<String> totalChannels = new LinkedList<>();

        static {
            totalChannels.add(publication);
            totalChannels.add(boyFiction);
            totalChannels.add(girlFiction);
            totalChannels.add(audio);
            totalChannels.add(comic);
        }

        /**
         * Treats the store as empty when the unchosen set has at least 5 entries, or at least 6
         * when the grey-scale check passes. Example: {publication, boyFiction, girlFiction, audio,
         * comic} gives true normally but false under grey scale, where a sixth entry such as
         * freeFiction is needed. Only the size is checked, so any strings count toward it.
         */
        public static boolean isEmptyStore(Set<String> unChosenChannels) {
            int hitCount = 5;
            if (BaseAccountManager.get().hitGreyScale()) {
                hitCount = 6;
            }
            return unChosenChannels.size() >= hitCount;
        }

        /**
         * Returns, in a new HashSet, the totalChannels entries that are absent from the given set.
         * Strings in the set that are not in totalChannels are ignored. Example: {comic, audio,
         * freeFiction} yields {publication, boyFiction, girlFiction}. A null set throws
         * NullPointerException on the first contains call.
         */
        public static Set<String> convertUnchosenToChosenChannels(Set<String> set) {
            Set<String> chosenChannels = new HashSet<>();
            for (String channel : totalChannels) {
                if (!set.contains(channel)) {
                    chosenChannels.add(channel);
                }
            }
            return chosenChannels;
        }
    }
}
