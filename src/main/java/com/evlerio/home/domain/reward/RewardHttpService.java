/*
 * Performs the reward-related HTTP calls synchronously. Each builds a POST to
 * ServerConfig.getBaseUri() plus a path, reads the UTF-8 JSON reply and wraps it in a
 * WebQueryResult whose mStatusCode is the reply's "result" field. A non-zero result yields a
 * placeholder value and a logged warning instead of an exception, while request and JSON errors
 * propagate to the caller. RewardLoader creates one per call inside a WebSession's onSessionTry
 * and passes that session to the constructor.
 */
package com.evlerio.home.domain.reward;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.home.utils.ServerConfig;
import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardHttpService extends DkUserWebService {

    public RewardHttpService(WebSession session, LoginAccountInfo accountInfo) {
        super(session, accountInfo);
    }

    /**
     * Shared by both list queries to bind the first element of "data" onto SignInTasks or
     * WeaklyReadReward.
     */
    private Gson mGson = new GsonBuilder().create();

    /**
     * Lists the tasks of the sign-in activity. On a non-zero result the value is an empty
     * SignInTasks, and mStatusMessage is not set here.
     */
    public WebQueryResult<SignInTasks> querySignInTasksInfo() throws Exception {
        // Names and values alternate in this list: activity_id, the id, all_required, 1.
        List<String> requestParams = new ArrayList<>();
        requestParams.add("activity_id");
        requestParams.add(RewardHttpConfig.signInActivityId());
        requestParams.add("all_required");
        requestParams.add(String.valueOf(1));
        // getInt throws when the reply has no "result" field, so a malformed reply surfaces as an
        // exception rather than a status code.
        JSONObject jsonResult = getJsonContent(execute(createPostRequest(true, ServerConfig.getBaseUri()
                        + "/growth/user/task/list",
                requestParams.toArray(new String[0]))), "UTF-8");

        WebQueryResult<SignInTasks> result = new WebQueryResult<>();
        result.mStatusCode = jsonResult.getInt("result");
        if (result.mStatusCode != 0) {
            result.mValue = new SignInTasks();
            Debugger.get().printLine(
                    LogLevel.WARNING,
                    getClass().getSimpleName(),
                    "querySignInTasksInfo" + " error" + result.mStatusCode);
            return result;
        }
        // Only the first campaign in "data" is used. When "data" is absent or empty, mValue is not
        // assigned even though mStatusCode is 0.
        JSONArray campaigns = jsonResult.optJSONArray("data");
        if (campaigns != null && campaigns.length() > 0) {
            // getString turns the first element back into JSON text so Gson can bind it, with its
            // "stairs" array filling tasks.
            String jsonData = campaigns.getString(0);
            SignInTasks tasks = mGson.fromJson(jsonData, SignInTasks.class);
            result.mValue = tasks;
        }

        return result;
    }

    /**
     * 查询读书任务信息
     *
     * @return 返回WeaklyReadReward
     * @throws Exception 网络失败或者json解析失败都会抛出异常
     */
    public WebQueryResult<WeaklyReadReward> queryReadTasksInfo() throws Exception {
        // Same request as querySignInTasksInfo but with the reading activity id. Unlike it, a
        // failure also sets mStatusMessage, which RewardLoader forwards to listener.fail.
        List<String> requestParams = new ArrayList<>();
        requestParams.add("activity_id");
        requestParams.add(RewardHttpConfig.readActivityId());
        requestParams.add("all_required");
        requestParams.add(String.valueOf(1));
        JSONObject jsonResult = getJsonContent(execute(createPostRequest(true, ServerConfig.getBaseUri()
                        + "/growth/user/task/list",
                requestParams.toArray(new String[0]))), "UTF-8");

        WebQueryResult<WeaklyReadReward> result = new WebQueryResult<>();
        result.mStatusCode = jsonResult.getInt("result");
        if (result.mStatusCode != 0) {
            result.mValue = new WeaklyReadReward();
            result.mStatusMessage = "请求失败!";
            Debugger.get().printLine(
                    LogLevel.WARNING,
                    getClass().getSimpleName(),
                    "queryReadTasksInfo" + " error" + result.mStatusCode);
            return result;
        }
        JSONArray campaigns = jsonResult.optJSONArray("data");
        if (campaigns != null && campaigns.length() > 0) {
            String jsonData = campaigns.getString(0);
            WeaklyReadReward tasks = mGson.fromJson(jsonData, WeaklyReadReward.class);
            result.mValue = tasks;
        }

        return result;
    }

    /**
     * 获取本周读书时长
     *
     * @return 返回读书时长
     * @throws Exception 网络错误或者json解析错误会抛出异常
     */
    public WebQueryResult<Integer> queryWeeklyReadTime() throws Exception {
        // Sends no request parameters of its own; only the path differs from the other calls.
        JSONObject jsonResult = getJsonContent(execute(createPostRequest(true, ServerConfig.getBaseUri()
                + "/sync/readstat/weekly_read")), "UTF-8");

        WebQueryResult<Integer> result = new WebQueryResult<>();
        result.mStatusCode = jsonResult.getInt("result");
        if (result.mStatusCode != 0) {
            // -1 separates a failed lookup from a week with zero reading.
            // RewardLoader.queryWeeklyReadTime hands this to success without checking the status.
            result.mValue = -1;
            result.mStatusMessage = "请求数据失败";
            Debugger.get().printLine(
                    LogLevel.WARNING,
                    getClass().getSimpleName(),
                    "queryWeeklyReadTime" + " error" + result.mStatusCode);
            return result;
        }
        JSONObject data = jsonResult.optJSONObject("data");
        if (data != null) {
            // optInt gives 0 when "this_week_reading" is missing or unparseable, and a missing
            // "data" object leaves mValue unassigned.
            result.mValue = data.optInt("this_week_reading");
        }

        return result;
    }

    /**
     * Claims rewards for one task. taskId fills task_id, stairIds fills stair_id, and mValue is
     * true exactly when the reply's result is 0.
     */
    public WebQueryResult<Boolean> receiveReward(String taskId, List<String> stairIds) throws Exception {
        List<String> requestParams = new ArrayList<>();
        requestParams.add("task_id");
        requestParams.add(taskId);
        // An empty list omits stair_id entirely; otherwise the ids are comma-joined, so
        // ["a","b","c"] becomes "a,b,c". A null list throws NullPointerException here.
        if (stairIds.size() > 0) {
            requestParams.add("stair_id");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < stairIds.size(); i++) {
                if (i == 0) {
                    builder.append(stairIds.get(i));
                } else {
                    builder.append("," + stairIds.get(i));
                }
            }
            requestParams.add(builder.toString());
        }
        JSONObject jsonResult = getJsonContent(execute(createPostRequest(true, ServerConfig.getBaseUri()
                        + "/growth/user/task/claim",
                requestParams.toArray(new String[0]))), "UTF-8");

        WebQueryResult<Boolean> result = new WebQueryResult<>();
        result.mStatusCode = jsonResult.getInt("result");
        // A non-zero result becomes false with a message instead of an exception, leaving the
        // caller to inspect mStatusCode.
        if (result.mStatusCode != 0) {
            result.mValue = false;
            result.mStatusMessage = "网络错误";
            Debugger.get().printLine(
                    LogLevel.WARNING,
                    getClass().getSimpleName(),
                    "ReceiveReward" + " error" + result.mStatusCode);
            return result;
        } else {
            result.mValue = true;
        }
        return result;
    }
}
