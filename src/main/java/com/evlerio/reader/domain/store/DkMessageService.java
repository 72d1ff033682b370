package com.evlerio.reader.domain.store;

import android.text.TextUtils;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.LoginAccountInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the user's message box: list, mark read, delete.
 */
public class DkMessageService extends DkWebService {

    public DkMessageService(WebSession session, LoginAccountInfo loginAccountInfo) {
        super(session, loginAccountInfo);
    }

    private static String types(int[] messageTypes) {
        StringBuilder builder = new StringBuilder();
        if (messageTypes != null) {
            for (int type : messageTypes) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(type);
            }
        }
        return builder.toString();
    }

    private JSONObject post(String path, String... params) throws Exception {
        return getJsonContent(execute(createPostRequest(true, DkServerUriConfig.get().getBaseUri() + path, params)));
    }

    /**
     * A page of messages of the given types (JSON objects, newest first); mStatusMessage tells
     * whether more follow.
     */
    public WebQueryResult<JSONArray> getMessages(int start, int count, int[] messageTypes) throws Exception {
        JSONObject json = post("/message/v0/list", "start", String.valueOf(start), "count", String.valueOf(count),
                "types", types(messageTypes));
        WebQueryResult<JSONArray> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        if (result.mStatusCode == 0) {
            JSONArray items = json.optJSONArray("items");
            result.mValue = items == null ? new JSONArray() : items;
            result.mStatusMessage = String.valueOf(json.optBoolean("more", false));
        } else {
            result.mStatusMessage = json.optString("msg");
        }
        return result;
    }

    /**
     * Marks every message up to the given id read.
     */
    public WebQueryResult<Void> updateReadStatus(String messageId, int[] messageTypes) throws Exception {
        JSONObject json = post("/message/v0/read", "message_id", messageId, "types", types(messageTypes));
        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        return result;
    }

    /**
     * Deletes the comma-joined messages.
     */
    public WebQueryResult<Void> deleteMessages(String messageIds) throws Exception {
        WebQueryResult<Void> result = new WebQueryResult<>();
        if (TextUtils.isEmpty(messageIds)) {
            result.mStatusCode = 0;
            return result;
        }
        JSONObject json = post("/message/v0/delete", "message_ids", messageIds);
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        return result;
    }
}
