package com.evlerio.reader.common.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One download of a source into a target file, kept in the download database ("tasks") so that
 * it survives a restart and continues where it stopped. The bytes go to "&lt;target&gt;.tmp"
 * first; a finished download is checked against its md5 (when given) and then renamed to the
 * target. The task's state (succeeded, failed, unfinished) and status (running, pending, paused,
 * stopped) are reported to its listener (the manager).
 */
public abstract class DownloadTask implements IDownloadTask, DownloadBlockListener {
    static final String TABLE = "tasks";

    /**
     * Writes a task's progress notes to the debug log.
     */
    public static class Logger {
        private final String mTag;

        Logger(String tag) {
            mTag = tag;
        }

        public void log(String message) {
            Debugger.get().printLine(LogLevel.INFO, mTag, message);
        }
    }

    protected final Context mContext;
    protected final long mTaskId;
    protected final SQLiteDatabase mDownloadDatabase;
    protected final DownloadTaskListener mListener;
    protected final File mTargetFile;
    protected final Logger mLogger;
    protected String mSourceUri = "";
    protected String mTitle = "";
    protected String mTag = "";
    protected String mMd5 = "";
    protected Map<String, String> mRequestHeaders = new HashMap<String, String>();
    protected DownloadHandshakeResult mHandshakeResult = null;
    private JSONObject mUserValue = new JSONObject();
    private volatile TaskState mState = TaskState.UNFINISHED;
    private volatile TaskStatus mStatus = TaskStatus.PENDING;
    private volatile DownloadFailCode mFailCode = DownloadFailCode.NONE;
    private volatile long mDownloadedLength = 0;
    private volatile long mFinishedTime = 0;
    private volatile DownloadBlock mCurrentBlock = null;
    private volatile long mSpeed = 0;
    private long mSpeedWindowStart = 0;
    private long mSpeedWindowBytes = 0;

    protected DownloadTask(Context context, long taskId, SQLiteDatabase database, DownloadTaskListener listener, File targetFile) {
        mContext = context;
        mTaskId = taskId;
        mDownloadDatabase = database;
        mListener = listener;
        mTargetFile = targetFile;
        mLogger = new Logger("download");
    }

    static void onDatabaseCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (task_id INTEGER PRIMARY KEY, title TEXT, source_uri TEXT, "
                + "target_uri TEXT, md5 TEXT, tag TEXT, user_value TEXT, headers TEXT, state TEXT, status TEXT, "
                + "fail_code TEXT, handshake TEXT, finished_time INTEGER)");
    }

    protected abstract DownloadBlock newBlock(long offset);

    public long getTaskId() {
        return mTaskId;
    }

    /**
     * Fills a new task from a request.
     */
    void initFromRequest(DownloadRequest request) {
        mSourceUri = request.mSourceUri == null ? "" : request.mSourceUri;
        mTitle = request.mTitle == null ? "" : request.mTitle;
        mTag = request.mTag == null ? "" : request.mTag;
        mMd5 = request.mMd5 == null ? "" : request.mMd5;
        mRequestHeaders = new HashMap<String, String>(request.mRequestHeaders);
        if (!TextUtils.isEmpty(request.mUserValue)) {
            try {
                mUserValue = new JSONObject(request.mUserValue);
            } catch (JSONException e) {
                mUserValue = new JSONObject();
            }
        }
        save();
    }

    /**
     * Restores a stored task; a task that was running when the process ended waits again.
     */
    void initFromCursor(Cursor c) {
        mTitle = c.getString(c.getColumnIndex("title"));
        mSourceUri = c.getString(c.getColumnIndex("source_uri"));
        mMd5 = c.getString(c.getColumnIndex("md5"));
        mTag = c.getString(c.getColumnIndex("tag"));
        try {
            mUserValue = new JSONObject(c.getString(c.getColumnIndex("user_value")));
        } catch (Exception e) {
            mUserValue = new JSONObject();
        }
        try {
            JSONObject headers = new JSONObject(c.getString(c.getColumnIndex("headers")));
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mRequestHeaders.put(key, headers.optString(key));
            }
        } catch (Exception ignored) {
        }
        mState = TaskState.valueOf(c.getString(c.getColumnIndex("state")));
        TaskStatus status = TaskStatus.valueOf(c.getString(c.getColumnIndex("status")));
        mStatus = status == TaskStatus.RUNNING ? TaskStatus.PENDING : status;
        mFailCode = DownloadFailCode.valueOf(c.getString(c.getColumnIndex("fail_code")));
        mFinishedTime = c.getLong(c.getColumnIndex("finished_time"));
        String handshake = c.getString(c.getColumnIndex("handshake"));
        if (!TextUtils.isEmpty(handshake)) {
            try {
                decodeHandshakeResult(new JSONObject(handshake));
            } catch (JSONException ignored) {
            }
        }
        mDownloadedLength = mState == TaskState.SUCCEEDED ? mTargetFile.length() : getTempFile().length();
    }

    synchronized void save() {
        if (mDownloadDatabase == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("task_id", mTaskId);
            values.put("title", mTitle);
            values.put("source_uri", mSourceUri);
            values.put("target_uri", getTargetUri());
            values.put("md5", mMd5);
            values.put("tag", mTag);
            values.put("user_value", mUserValue.toString());
            values.put("headers", new JSONObject(mRequestHeaders).toString());
            values.put("state", mState.name());
            values.put("status", mStatus.name());
            values.put("fail_code", mFailCode.name());
            values.put("handshake", mHandshakeResult == null ? "" : encodeHandshakeResult(mHandshakeResult).toString());
            values.put("finished_time", mFinishedTime);
            mDownloadDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected JSONObject encodeHandshakeResult(DownloadHandshakeResult result) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("download_length", result.mDownloadLength);
        json.put("supports_multiblocked", result.mSupportsMultiblocked);
        json.putOpt("content_type", result.mContentType);
        json.putOpt("suggested_target_name", result.mSuggestedTargetName);
        return json;
    }

    protected void decodeHandshakeResult(JSONObject json) {
        if (mHandshakeResult == null) {
            mHandshakeResult = new DownloadHandshakeResult();
        }
        mHandshakeResult.mDownloadLength = json.optLong("download_length", -1);
        mHandshakeResult.mSupportsMultiblocked = json.optBoolean("supports_multiblocked", false);
        mHandshakeResult.mContentType = json.optString("content_type", null);
        mHandshakeResult.mSuggestedTargetName = json.optString("suggested_target_name", null);
    }

    File getTempFile() {
        return new File(mTargetFile.getPath() + ".tmp");
    }

    // ------------------------------------------------------------ running

    /**
     * Downloads on the calling (worker) thread until the task succeeds, fails or is paused.
     */
    void run() {
        synchronized (this) {
            if (mState != TaskState.UNFINISHED || mStatus != TaskStatus.PENDING) {
                return;
            }
            setStatus(TaskStatus.RUNNING);
        }
        File temp = getTempFile();
        long offset = temp.exists() ? temp.length() : 0;
        DownloadBlock block = newBlock(offset);
        mCurrentBlock = block;
        if (mStatus != TaskStatus.RUNNING) {
            // Paused or cancelled while the block was being made: it stops at its first read.
            block.stop();
        }
        mDownloadedLength = offset;
        mSpeedWindowStart = System.currentTimeMillis();
        mSpeedWindowBytes = 0;
        DownloadBlock.BlockState result = block.download(temp);
        mCurrentBlock = null;
        mSpeed = 0;
        if (result == DownloadBlock.BlockState.STOPPED) {
            if (mStatus == TaskStatus.RUNNING) {
                setStatus(TaskStatus.PAUSED);
            }
            return;
        }
        if (result == DownloadBlock.BlockState.FAILED) {
            if (block.getFailCode() == DownloadFailCode.BAD_SIZE) {
                temp.delete();
            }
            fail(block.getFailCode());
            return;
        }
        long expected = mHandshakeResult == null ? -1 : mHandshakeResult.mDownloadLength;
        if (expected >= 0 && temp.length() != expected) {
            temp.delete();
            fail(DownloadFailCode.BAD_SIZE);
            return;
        }
        if (!TextUtils.isEmpty(mMd5) && !mMd5.equalsIgnoreCase(md5Of(temp))) {
            temp.delete();
            fail(DownloadFailCode.BAD_MD5);
            return;
        }
        mTargetFile.getParentFile().mkdirs();
        if (mTargetFile.exists()) {
            mTargetFile.delete();
        }
        if (!temp.renameTo(mTargetFile)) {
            fail(DownloadFailCode.STORAGE_ERROR);
            return;
        }
        mDownloadedLength = mTargetFile.length();
        mFinishedTime = System.currentTimeMillis();
        mState = TaskState.SUCCEEDED;
        mStatus = TaskStatus.STOPPED;
        save();
        if (mListener != null) {
            mListener.onTaskStateChanged(this, mState);
            mListener.onTaskStatusChanged(this, mStatus);
        }
    }

    private void fail(DownloadFailCode code) {
        mFailCode = code == DownloadFailCode.NONE ? DownloadFailCode.UNKNOWN : code;
        mFinishedTime = System.currentTimeMillis();
        mState = TaskState.FAILED;
        mStatus = TaskStatus.STOPPED;
        save();
        mLogger.log("task " + mTaskId + " failed: " + mFailCode);
        if (mListener != null) {
            mListener.onTaskStateChanged(this, mState);
            mListener.onTaskStatusChanged(this, mStatus);
        }
    }

    static String md5Of(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return "";
        }
    }

    void pause() {
        synchronized (this) {
            if (mState != TaskState.UNFINISHED) {
                return;
            }
            setStatus(TaskStatus.PAUSED);
        }
        DownloadBlock block = mCurrentBlock;
        if (block != null) {
            block.stop();
        }
    }

    /**
     * Makes a paused or failed task wait for a worker again.
     */
    void resume() {
        if (mState == TaskState.SUCCEEDED) {
            return;
        }
        if (mState == TaskState.FAILED) {
            mState = TaskState.UNFINISHED;
            mFailCode = DownloadFailCode.NONE;
            if (mListener != null) {
                mListener.onTaskStateChanged(this, mState);
            }
        }
        if (mStatus != TaskStatus.RUNNING) {
            setStatus(TaskStatus.PENDING);
        }
    }

    void cancel() {
        DownloadBlock block = mCurrentBlock;
        mStatus = TaskStatus.STOPPED;
        if (block != null) {
            block.stop();
        }
    }

    private void setStatus(TaskStatus status) {
        mStatus = status;
        save();
        if (mListener != null) {
            mListener.onTaskStatusChanged(this, status);
        }
    }

    // ------------------------------------------------------------ block callbacks

    @Override
    public void onHandshaked(DownloadBlock block, DownloadHandshakeResult result, boolean success) {
        if (success) {
            mHandshakeResult = result;
            save();
        }
        if (mListener != null) {
            mListener.onHandshaked(this, success);
        }
    }

    @Override
    public void onDataArrived(DownloadBlock block, long pos, long length) {
        mDownloadedLength += length;
        long now = System.currentTimeMillis();
        mSpeedWindowBytes += length;
        if (now - mSpeedWindowStart >= 1000) {
            mSpeed = mSpeedWindowBytes * 1000 / Math.max(1, now - mSpeedWindowStart);
            mSpeedWindowStart = now;
            mSpeedWindowBytes = 0;
        }
        if (mListener != null) {
            mListener.onBlockDataArrived(this, pos, length);
        }
    }

    @Override
    public void onBlockStateChanged(DownloadBlock block, DownloadBlock.BlockState state) {
    }

    // ------------------------------------------------------------ IDownloadTask

    @Override
    public String getTargetUri() {
        return Uri.fromFile(mTargetFile).toString();
    }

    public String getSourceUri() {
        return mSourceUri;
    }

    @Override
    public long getDownloadSpeed() {
        return mSpeed;
    }

    @Override
    public float getDownloadProgress() {
        long length = getDownloadLength();
        if (mState == TaskState.SUCCEEDED) {
            return 100f;
        }
        return length <= 0 ? 0f : Math.min(100f, mDownloadedLength * 100f / length);
    }

    @Override
    public long getDownloadedLength() {
        return mDownloadedLength;
    }

    @Override
    public long getDownloadLength() {
        return mHandshakeResult == null ? -1 : mHandshakeResult.mDownloadLength;
    }

    @Override
    public TaskState getTaskState() {
        return mState;
    }

    @Override
    public TaskStatus getTaskStatus() {
        return mStatus;
    }

    @Override
    public DownloadFailCode getFailCode() {
        return mFailCode;
    }

    @Override
    public boolean getCanResumeFromBreakpoint() {
        return mHandshakeResult != null && mHandshakeResult.mSupportsMultiblocked;
    }

    @Override
    public String getTaskTitle() {
        return mTitle;
    }

    @Override
    public String getTaskTag() {
        return mTag;
    }

    @Override
    public JSONObject getUserValue() {
        return mUserValue;
    }

    @Override
    public void setUserValue(JSONObject value) {
        mUserValue = value == null ? new JSONObject() : value;
        save();
    }

    @Override
    public long getFinishedTime() {
        return mFinishedTime;
    }
}
