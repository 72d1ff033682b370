package com.evlerio.reader.domain.bookshelf;

import android.app.ProgressDialog;
import android.app.Activity;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.ad.NewMediaAdInfo;
import com.evlerio.reader.domain.store.DefaultSessionConfig;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkSignInReward;
import com.evlerio.reader.domain.store.DkWebService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The daily sign-in of the seven-day cycle (and the lottery of its seventh day) through the web
 * API: POST &lt;base&gt;/checkin/sign_in (lottery=1 to also draw), POST &lt;base&gt;/checkin/lottery,
 * GET &lt;base&gt;/checkin/status. Each answer carries data {situation: "1101000" (one char per
 * day), today (1-based), lottery, big_reward, resign, rewards [{name, value}], event, recommend,
 * ads}. The state is kept in the user's prefs and listeners hear of sign-ins and refreshes.
 */
public class SignInManager {
    private static SignInManager sInstance = null;

    public interface SignInListener {
        void onSignInSucceed(boolean[] signStatus, int today, List<DkSignInReward> rewards, boolean lottery,
                             boolean bigReward, boolean resign);

        void onRefreshSignInView(boolean animation);
    }

    private final CopyOnWriteArrayList<SignInListener> mListeners = new CopyOnWriteArrayList<SignInListener>();
    private LoginAccountInfo mAccountInfo = null;
    private BookshelfEventData mEventData = null;
    private BookshelfRecommendData mRecommendData = null;
    private LinkedList<NewMediaAdInfo> mNewMediaAds = new LinkedList<NewMediaAdInfo>();
    private ProgressDialog mProgressDialog = null;

    public static synchronized SignInManager get() {
        if (sInstance == null) {
            sInstance = new SignInManager();
        }
        return sInstance;
    }

    public void addListener(SignInListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(SignInListener listener) {
        mListeners.remove(listener);
    }

    public void setAccountInfo(LoginAccountInfo accountInfo) {
        mAccountInfo = accountInfo;
    }

    private LoginAccountInfo accountInfo() {
        if (mAccountInfo == null && AccountManager.get().hasAccount(PersonalAccount.class)) {
            mAccountInfo = new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
        }
        return mAccountInfo;
    }

    public BookshelfEventData getBookshelfEventData() {
        return mEventData;
    }

    public BookshelfRecommendData getBookshelfRecommendData() {
        return mRecommendData;
    }

    public LinkedList<NewMediaAdInfo> getNewMediaAdList() {
        return mNewMediaAds;
    }

    /**
     * How many of the days before today in the cycle were missed.
     */
    public int calNoSignCount(boolean[] signStatus, int today) {
        int count = 0;
        for (int i = 0; i < Math.min(today - 1, signStatus.length); i++) {
            if (!signStatus[i]) {
                count++;
            }
        }
        return count;
    }

    public void signIn() {
        request("/checkin/sign_in", false);
    }

    public void signInAndLottery() {
        request("/checkin/sign_in", true);
    }

    public void lottery() {
        request("/checkin/lottery", true);
    }

    /**
     * Re-reads the state from the server, and tells the listeners (with animation when asked).
     */
    public void refreshSignView(final boolean animation) {
        final LoginAccountInfo account = accountInfo();
        if (account == null) {
            notifyRefresh(animation);
            return;
        }
        new WebSession(DefaultSessionConfig.VALUE) {
            private WebQueryResult<JSONObject> mResult;

            @Override
            protected void onSessionTry() throws Exception {
                mResult = new CheckInService(this, account).call("/checkin/status", false);
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0 && mResult.mValue != null) {
                    apply(mResult.mValue);
                }
                notifyRefresh(animation);
            }

            @Override
            protected void onSessionFailed() {
                notifyRefresh(animation);
            }
        }.open();
    }

    /**
     * A missed day was made up elsewhere (a paid re-sign): the state is read again and shown.
     */
    public void reSignInSucceed(Runnable done) {
        hideProgressDialog();
        refreshSignView(true);
        if (done != null) {
            MainThread.run(done);
        }
    }

    public void showProgressDialog() {
        Activity activity = DkApp.get().getTopActivity();
        if (activity == null || mProgressDialog != null) {
            return;
        }
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Throwable ignored) {
            }
            mProgressDialog = null;
        }
    }

    private void request(final String path, final boolean lottery) {
        final LoginAccountInfo account = accountInfo();
        if (account == null) {
            return;
        }
        new WebSession(DefaultSessionConfig.VALUE) {
            private WebQueryResult<JSONObject> mResult;

            @Override
            protected void onSessionTry() throws Exception {
                mResult = new CheckInService(this, account).call(path, lottery);
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode != 0 || mResult.mValue == null) {
                    notifyRefresh(false);
                    return;
                }
                JSONObject data = mResult.mValue;
                apply(data);
                List<DkSignInReward> rewards = new ArrayList<DkSignInReward>();
                JSONArray array = data.optJSONArray("rewards");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject reward = array.optJSONObject(i);
                        if (reward != null) {
                            rewards.add(new DkSignInReward(reward.optString("name"), reward.optString("value")));
                        }
                    }
                }
                boolean[] status = PersonalPrefs.get().getSignInSituation();
                int today = PersonalPrefs.get().getLastSignInIndex();
                for (SignInListener listener : mListeners) {
                    listener.onSignInSucceed(status, today, rewards, data.optBoolean("lottery"),
                            data.optBoolean("big_reward"), data.optBoolean("resign"));
                }
            }

            @Override
            protected void onSessionFailed() {
                notifyRefresh(false);
            }
        }.open();
    }

    private void apply(JSONObject data) {
        if (data.has("situation")) {
            PersonalPrefs.get().setSignInSituation(data.optString("situation"));
        }
        if (data.has("today")) {
            PersonalPrefs.get().setLastSignInIndex(data.optInt("today"));
        }
        if (data.has("lottery_done")) {
            PersonalPrefs.get().setLottery(data.optBoolean("lottery_done"));
        }
        JSONObject event = data.optJSONObject("event");
        mEventData = event == null ? null : new BookshelfEventData(event);
        JSONObject recommend = data.optJSONObject("recommend");
        mRecommendData = recommend == null ? null : BookshelfRecommendData.parseData(recommend);
        JSONArray ads = data.optJSONArray("ads");
        LinkedList<NewMediaAdInfo> list = new LinkedList<NewMediaAdInfo>();
        if (ads != null) {
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.optJSONObject(i);
                NewMediaAdInfo info = ad == null ? null : NewMediaAdInfo.fromJson(ad);
                if (info != null) {
                    list.add(info);
                }
            }
        }
        mNewMediaAds = list;
    }

    private void notifyRefresh(final boolean animation) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (SignInListener listener : mListeners) {
                    listener.onRefreshSignInView(animation);
                }
            }
        });
    }

    private static class CheckInService extends DkWebService {
        CheckInService(WebSession session, LoginAccountInfo account) {
            super(session, account);
        }

        WebQueryResult<JSONObject> call(String path, boolean lottery) throws Exception {
            String uri = DkServerUriConfig.get().getBaseUri() + path;
            JSONObject json = "/checkin/status".equals(path)
                    ? getJsonContent(execute(createGetRequest(true, uri)))
                    : getJsonContent(execute(createPostRequest(true, uri, "lottery", lottery ? "1" : "0")));
            WebQueryResult<JSONObject> result = new WebQueryResult<JSONObject>();
            result.mStatusCode = json.optInt("result", -1);
            result.mStatusMessage = json.optString("msg");
            result.mValue = json.optJSONObject("data");
            return result;
        }
    }
}
