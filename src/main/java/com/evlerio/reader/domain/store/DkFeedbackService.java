package com.evlerio.reader.domain.store;

import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the feedback endpoints for the signed-in user: the nickname shown in threads, new
 * threads, a thread's posts and replies.
 */
public class DkFeedbackService extends DkWebService {
    private final MiSdkManager mSdkManager;

    public DkFeedbackService(WebSession session, MiSdkManager sdkManager) {
        super(session, new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class)));
        mSdkManager = sdkManager;
    }

    private JSONObject post(String path, String... params) throws Exception {
        return getJsonContent(execute(createPostRequest(true, DkServerUriConfig.get().getBaseUri() + path, params)));
    }

    private static <T> WebQueryResult<T> status(JSONObject json) {
        WebQueryResult<T> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        return result;
    }

    public WebQueryResult<String> getNickname() throws Exception {
        JSONObject json = post("/feedback/v0/nickname");
        WebQueryResult<String> result = status(json);
        result.mValue = json.optString("nickname");
        return result;
    }

    public WebQueryResult<String> setNickname(String nickname) throws Exception {
        JSONObject json = post("/feedback/v0/nickname", "nickname", nickname);
        WebQueryResult<String> result = status(json);
        result.mValue = json.optString("nickname");
        return result;
    }

    /**
     * Opens a thread; on success mValue is its id.
     */
    public WebQueryResult<String> sendMessage(String type, String title, String message, boolean withLog) throws Exception {
        JSONObject json = post("/feedback/v0/thread/create", "type", type, "subject", title, "message", message,
                "with_log", withLog ? "1" : "0");
        WebQueryResult<String> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = json.optString("thread_id");
        }
        return result;
    }

    /**
     * A thread's posts from the given position.
     */
    public WebQueryResult<List<DkFeedbackReply>> viewThread(String threadId, int position) throws Exception {
        JSONObject json = post("/feedback/v0/thread/view", "thread_id", threadId, "start", String.valueOf(position));
        WebQueryResult<List<DkFeedbackReply>> result = status(json);
        if (result.mStatusCode != 0) {
            return result;
        }
        List<DkFeedbackReply> replies = new ArrayList<>();
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                DkFeedbackReply reply = new DkFeedbackReply();
                reply.mPId = item.optString("pid");
                reply.mUserId = item.optString("user_id");
                reply.mMessage = item.optString("message");
                reply.mDateLine = item.optLong("dateline");
                reply.mPosition = item.optInt("position");
                replies.add(reply);
            }
        }
        result.mValue = replies;
        return result;
    }

    public WebQueryResult<Void> replyThread(String threadId, String message, String replyTo) throws Exception {
        return status(post("/feedback/v0/thread/reply", "thread_id", threadId, "message", message,
                "reply_to", replyTo == null ? "" : replyTo));
    }
}
