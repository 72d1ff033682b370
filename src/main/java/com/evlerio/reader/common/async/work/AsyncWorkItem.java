package com.evlerio.reader.common.async.work;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The state of one resumable background job, kept as a JSON object so that the job survives
 * restarts: its id, type and priority, where it stands (pending, started, executing, paused,
 * succeeded, failed, canceled), its progress and the last result. Subclasses add their own fields
 * through {@link #parseTypeDetails(JSONObject)} and {@link #syncTypeDetails(JSONObject)}.
 */
public abstract class AsyncWorkItem {
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_EXECUTING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_PAUSED_AUTOMATICALLY = 4;
    public static final int STATUS_SUCCEEDED = 5;
    public static final int STATUS_FAILED = 6;
    public static final int STATUS_CANCELED = 7;

    private static final String JSON_TAG_LOCAL_ID = "work_item_local_id";
    private static final String JSON_TAG_TYPE = "work_item_type";
    private static final String JSON_TAG_PRIORITY = "work_item_priority";
    private static final String JSON_TAG_STATUS = "work_item_status";
    private static final String JSON_TAG_CLOUD_ID = "work_item_cloud_id";
    private static final String JSON_TAG_WORK_DONE = "work_item_work_done";
    private static final String JSON_TAG_WORK_TOTAL = "work_item_work_total";
    private static final String JSON_TAG_MAX_RETRY = "work_item_max_retry_times";
    private static final String JSON_TAG_START_TIME = "work_item_start_time";
    private static final String JSON_TAG_RESULT_CODE = "work_item_result_code";
    private static final String JSON_TAG_RESULT_DESCRIPTION = "work_item_result_description";

    /**
     * The outcome of one run of a job.
     */
    public static class WorkExecutionResult {
        public final boolean mOk;
        public final boolean mUserCanceled;
        public final int mCode;
        public final String mDescription;
        /** Whether the job may run again later (else it failed for good). */
        public final boolean mRecoverable;
        /** Whether it may be retried at once, without the user. */
        public final boolean mAutoRetriable;

        private WorkExecutionResult(boolean ok, boolean userCanceled, int code, String description,
                                    boolean recoverable, boolean autoRetriable) {
            mOk = ok;
            mUserCanceled = userCanceled;
            mCode = code;
            mDescription = description == null ? "" : description;
            mRecoverable = recoverable;
            mAutoRetriable = autoRetriable;
        }

        public static WorkExecutionResult createForOk(int code, boolean recoverable, boolean autoRetriable) {
            return new WorkExecutionResult(true, false, code, "", recoverable, autoRetriable);
        }

        public static WorkExecutionResult createForFail(int code, boolean recoverable, boolean autoRetriable) {
            return createForFail(code, "", recoverable, autoRetriable);
        }

        public static WorkExecutionResult createForFail(int code, String description, boolean recoverable, boolean autoRetriable) {
            return new WorkExecutionResult(false, false, code, description, recoverable, autoRetriable);
        }

        public static WorkExecutionResult createForUserCancel(int code, boolean recoverable, boolean autoRetriable) {
            return new WorkExecutionResult(false, true, code, "", recoverable, autoRetriable);
        }

        public boolean isOk() {
            return mOk;
        }

        public boolean isUserCanceled() {
            return mUserCanceled;
        }

        @Override
        public String toString() {
            return (mOk ? "ok" : (mUserCanceled ? "canceled" : "failed")) + "(" + mCode + ")" + mDescription;
        }
    }

    private final JSONObject mDataObject;
    private String mLocalId;
    private int mType;
    private int mPriority;
    private int mStatus = STATUS_PENDING;
    private String mCloudId = "";
    private long mWorkDone = 0;
    private long mWorkTotal = 0;
    private int mMaxRetryTimes = 3;
    private long mStartTime = 0;
    private int mResultCode = 0;
    private String mResultDescription = "";

    protected AsyncWorkItem(String workId, int type, int priority) {
        mDataObject = new JSONObject();
        mLocalId = workId == null || workId.length() == 0 ? UUID.randomUUID().toString() : workId;
        mType = type;
        mPriority = priority;
    }

    protected AsyncWorkItem(JSONObject jsonObject) throws JSONException {
        mDataObject = jsonObject;
        parseTypeDetails(jsonObject);
    }

    /**
     * Reads the item's fields from its stored JSON; subclasses read theirs after calling this.
     */
    protected void parseTypeDetails(JSONObject jsonObject) throws JSONException {
        mLocalId = jsonObject.getString(JSON_TAG_LOCAL_ID);
        mType = jsonObject.optInt(JSON_TAG_TYPE);
        mPriority = jsonObject.optInt(JSON_TAG_PRIORITY);
        mStatus = jsonObject.optInt(JSON_TAG_STATUS, STATUS_PENDING);
        mCloudId = jsonObject.optString(JSON_TAG_CLOUD_ID);
        mWorkDone = jsonObject.optLong(JSON_TAG_WORK_DONE);
        mWorkTotal = jsonObject.optLong(JSON_TAG_WORK_TOTAL);
        mMaxRetryTimes = jsonObject.optInt(JSON_TAG_MAX_RETRY, 3);
        mStartTime = jsonObject.optLong(JSON_TAG_START_TIME);
        mResultCode = jsonObject.optInt(JSON_TAG_RESULT_CODE);
        mResultDescription = jsonObject.optString(JSON_TAG_RESULT_DESCRIPTION);
        // A job that was running when the process ended runs again when resumed.
        if (mStatus == STATUS_STARTED || mStatus == STATUS_EXECUTING) {
            mStatus = STATUS_PAUSED_AUTOMATICALLY;
        }
    }

    /**
     * Writes the item's fields into the JSON; subclasses write theirs after calling this.
     */
    protected void syncTypeDetails(JSONObject jsonObject) {
        try {
            jsonObject.put(JSON_TAG_LOCAL_ID, mLocalId);
            jsonObject.put(JSON_TAG_TYPE, mType);
            jsonObject.put(JSON_TAG_PRIORITY, mPriority);
            jsonObject.put(JSON_TAG_STATUS, mStatus);
            jsonObject.put(JSON_TAG_CLOUD_ID, mCloudId);
            jsonObject.put(JSON_TAG_WORK_DONE, mWorkDone);
            jsonObject.put(JSON_TAG_WORK_TOTAL, mWorkTotal);
            jsonObject.put(JSON_TAG_MAX_RETRY, mMaxRetryTimes);
            jsonObject.put(JSON_TAG_START_TIME, mStartTime);
            jsonObject.put(JSON_TAG_RESULT_CODE, mResultCode);
            jsonObject.put(JSON_TAG_RESULT_DESCRIPTION, mResultDescription);
        } catch (JSONException e) {
            // the values are plain, so put doesn't fail
        }
    }

    /**
     * Brings the stored JSON up to date with the fields and returns it.
     */
    public final synchronized JSONObject syncDataObject() {
        syncTypeDetails(mDataObject);
        return mDataObject;
    }

    public final synchronized JSONObject getDataObject() {
        return mDataObject;
    }

    // ---- identity

    public final String getLocalId() {
        return mLocalId;
    }

    public final int getType() {
        return mType;
    }

    public final int getPriority() {
        return mPriority;
    }

    public final synchronized String getCloudId() {
        return mCloudId;
    }

    public final synchronized void updateCloudId(String cloudId) {
        mCloudId = cloudId == null ? "" : cloudId;
    }

    public int getMaxRetryTimes() {
        return mMaxRetryTimes;
    }

    public final void setMaxRetryTimes(int times) {
        mMaxRetryTimes = times;
    }

    // ---- progress

    public final synchronized void updateProgress(long workDone, long workTotal) {
        mWorkDone = workDone;
        mWorkTotal = workTotal;
    }

    public final synchronized long getWorkDone() {
        return mWorkDone;
    }

    public final synchronized long getWorkTotal() {
        return mWorkTotal;
    }

    public final synchronized long getStartTimeInMilliseconds() {
        return mStartTime;
    }

    public final synchronized int getResultCode() {
        return mResultCode;
    }

    public final synchronized String getResultDescription() {
        return mResultDescription;
    }

    // ---- status

    public final synchronized int getWorkStatus() {
        return mStatus;
    }

    public final synchronized boolean isPending() {
        return mStatus == STATUS_PENDING;
    }

    public final synchronized boolean isStarted() {
        return mStatus == STATUS_STARTED;
    }

    public final synchronized boolean isExecuting() {
        return mStatus == STATUS_EXECUTING;
    }

    public final synchronized boolean isPaused() {
        return mStatus == STATUS_PAUSED || mStatus == STATUS_PAUSED_AUTOMATICALLY;
    }

    public final synchronized boolean isPausedAutomatically() {
        return mStatus == STATUS_PAUSED_AUTOMATICALLY;
    }

    public final synchronized boolean isSucceeded() {
        return mStatus == STATUS_SUCCEEDED;
    }

    public final synchronized boolean isFailed() {
        return mStatus == STATUS_FAILED;
    }

    public final synchronized boolean isCanceled() {
        return mStatus == STATUS_CANCELED;
    }

    /**
     * Whether the job still has work to do (not finished, failed or canceled).
     */
    public final synchronized boolean isExecutable() {
        return mStatus == STATUS_PENDING || mStatus == STATUS_STARTED || mStatus == STATUS_EXECUTING
                || mStatus == STATUS_PAUSED_AUTOMATICALLY;
    }

    /**
     * Starts (or restarts) the job; false when it is finished, failed for good or canceled.
     */
    public final synchronized boolean start() {
        if (mStatus == STATUS_SUCCEEDED || mStatus == STATUS_CANCELED) {
            return false;
        }
        if (mStatus != STATUS_STARTED && mStatus != STATUS_EXECUTING) {
            mStatus = STATUS_STARTED;
            if (mStartTime == 0) {
                mStartTime = System.currentTimeMillis();
            }
        }
        return true;
    }

    /**
     * Moves a started job to executing; false when it was paused or stopped meanwhile.
     */
    public final synchronized boolean execute() {
        if (mStatus == STATUS_STARTED || mStatus == STATUS_EXECUTING) {
            mStatus = STATUS_EXECUTING;
            return true;
        }
        return false;
    }

    /**
     * Pauses the job; with resume true, marks it to run again (paused automatically) instead.
     */
    public final synchronized boolean pause(boolean resume) {
        if (mStatus == STATUS_SUCCEEDED || mStatus == STATUS_CANCELED) {
            return false;
        }
        mStatus = resume ? STATUS_PAUSED_AUTOMATICALLY : STATUS_PAUSED;
        return true;
    }

    public final synchronized boolean cancel() {
        if (mStatus == STATUS_SUCCEEDED || mStatus == STATUS_CANCELED) {
            return false;
        }
        mStatus = STATUS_CANCELED;
        return true;
    }

    public final synchronized void succeed(WorkExecutionResult result) {
        mStatus = STATUS_SUCCEEDED;
        keepResult(result);
    }

    public final synchronized void fail(WorkExecutionResult result) {
        mStatus = STATUS_FAILED;
        keepResult(result);
    }

    private void keepResult(WorkExecutionResult result) {
        if (result != null) {
            mResultCode = result.mCode;
            mResultDescription = result.mDescription;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mLocalId + ", status=" + mStatus + ")";
    }
}
