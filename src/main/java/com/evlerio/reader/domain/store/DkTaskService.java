/*
 * Wraps the server's task endpoints. Each public method posts a form request to a path under the
 * configured base URI and parses the UTF-8 JSON reply. It copies the integer "result" and the
 * "msg" text into a WebQueryResult, plus any payload specific to that method. The methods are
 * independent and share only the session and account given to the constructor.
 */
package com.evlerio.reader.domain.store;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.cloud.UserTaskRedeemInfo;

import org.json.JSONObject;

public class DkTaskService extends DkWebService {
    /**
     * These codes are compared against WebQueryResult.mStatusCode; 0 is success and the 1500xx
     * values are task-specific outcomes.
     */
    public static final int SC_OK = 0;
    public static final int SC_TASK_NOT_FOUND = 150002;
    public static final int SC_TASK_DONE = 150003;
    public static final int SC_TASK_HAS_REDEEM = 150004;
    public static final int SC_TASK_NOT_LOCAL = 150005;
    public static final int SC_TASK_UNINIT = 150006;

    public DkTaskService(WebSession webSession, LoginAccountInfo loginAccountInfo) {
        super(webSession, loginAccountInfo);
    }

    /**
     * The base URI is read on every request rather than cached, so a change in DkServerUriConfig
     * applies to the next call.
     */
    private String getBaseUri() {
        return DkServerUriConfig.get().getBaseUri();
    }

    /**
     * Only the status is filled in here; mValue is left unset.
     */
    public WebQueryResult<Void> finishAddBookTask(String taskId, String bookId) throws Exception {
        String apiUri = getBaseUri() + "/task/v2/user/finish";
        JSONObject json = getJsonContent(execute(createPostRequest(true, apiUri, "task_id", taskId, "book_id", bookId)), "UTF-8");
        WebQueryResult<Void> result = new WebQueryResult<>();
        // getInt throws if the reply has no "result", so a malformed reply becomes an exception
        // rather than a code of 0, which means success.
        result.mStatusCode = json.getInt("result");
        result.mStatusMessage = json.optString("msg", "");
        return result;
    }

    public WebQueryResult<DkReadingTaskInfo> updateReadingTask(String bookId, int readTime) throws Exception {
        // The server expects at least one unit of reading time
        readTime = Math.max(1, readTime);
        String apiUri = getBaseUri() + "/task/v2/user/read_time";

        JSONObject json = getJsonContent(execute(createPostRequest(true, apiUri, "book_id", bookId, "read_time", "" + readTime)), "UTF-8");
        WebQueryResult<DkReadingTaskInfo> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        result.mStatusMessage = json.optString("msg");
        DkReadingTaskInfo value = new DkReadingTaskInfo();
        // nextTime falls back to 0 when the reply omits "next".
        value.nextTime = json.optInt("next", 0);
        JSONObject finishObj = json.optJSONObject("finish");
        // finishInfo stays null when there is no "finish" object; when there is one, a missing
        // "name" makes getString throw.
        if (finishObj != null) {
            value.finishInfo = new DkReadingTaskInfo.FinishInfo();
            value.finishInfo.name = finishObj.getString("name");
            value.finishInfo.detail = finishObj.optString("detail");
            value.finishInfo.desc = finishObj.optString("desc");
            value.finishInfo.actionUrl = finishObj.optString("action_url");
            if (finishObj.has("icon")) {
                // The icon value goes through getBitmapContent inside this same call, so any
                // exception it raises propagates out of updateReadingTask; without "icon" the
                // bitmap stays unset.
                value.finishInfo.icon = getBitmapContent(finishObj.getString("icon"));
            }
        }
        result.mValue = value;
        return result;
    }

    public WebQueryResult<UserTaskRedeemInfo> checkTaskStatus(String taskId) throws Exception {
        String apiUri = getBaseUri() + "/task/v2/user/get";

        // The level parameter is always sent as "1".
        JSONObject json = getJsonContent(execute(createPostRequest(true, apiUri, "task_id", taskId, "level", String.valueOf(1))), "UTF-8");
        WebQueryResult<UserTaskRedeemInfo> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        result.mStatusMessage = json.optString("msg");
        UserTaskRedeemInfo value = new UserTaskRedeemInfo();
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj != null) {
            value.mTaskMessage = dataObj.optString("message");
            // Status defaults to 4 when omitted; if "data" is missing entirely, the returned info
            // keeps its default field values.
            value.mTaskStatus = dataObj.optInt("status", 4);
            value.mTaskName = dataObj.optString("name");
        }

        result.mValue = value;
        return result;
    }

    public WebQueryResult<Void> reportLogin() throws Exception {
        String apiUri = getBaseUri() + "/task/v2/user/invitation/callback/login";

        // No parameters are sent beyond what createPostRequest adds itself.
        JSONObject json = getJsonContent(execute(createPostRequest(true, apiUri)), "UTF-8");
        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        result.mStatusMessage = json.optString("msg");
        return result;
    }

    public WebQueryResult<String> claimNewbieReward() throws Exception {
        String apiUri = getBaseUri() + "/task/v2/user/claim/new_user";

        JSONObject json = getJsonContent(execute(createPostRequest(true, apiUri)), "UTF-8");
        WebQueryResult<String> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("result");
        result.mStatusMessage = json.optString("msg");
        // The payload is read as plain text and is an empty string when "data" is absent.
        result.mValue = json.optString("data");

        return result;
    }
}
