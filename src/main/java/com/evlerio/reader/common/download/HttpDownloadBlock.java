package com.evlerio.reader.common.download;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A download block fetched over HTTP with a Range request from its offset. Its handshake reads
 * the length, content type, ETag and Last-Modified of the answer; each block's progress is kept in
 * the "http_blocks" table so a task can tell what it got.
 */
public class HttpDownloadBlock extends DownloadBlock {
    static final String TABLE = "http_blocks";

    private final String mSourceUri;
    private final SQLiteDatabase mDatabase;
    private final Map<String, String> mHeaders;
    private final DefaultHttpClient mHttpClient;
    private final long mTaskId;
    private HttpGet mRequest = null;

    public HttpDownloadBlock(long offset, String sourceUri, SQLiteDatabase database, Map<String, String> headers,
                             DownloadTask task, DownloadTask.Logger logger, DefaultHttpClient httpClient) {
        super(offset, task, logger);
        mSourceUri = sourceUri;
        mDatabase = database;
        mHeaders = headers;
        mHttpClient = httpClient;
        mTaskId = task.getTaskId();
    }

    public static void onDatabaseCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (task_id INTEGER, block_offset INTEGER, downloaded INTEGER, PRIMARY KEY (task_id, block_offset))");
    }

    public static void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onDatabaseCreate(db);
    }

    @Override
    protected DownloadHandshakeResult newHandshakeResult() {
        return new HttpDownloadHandshakeResult();
    }

    @Override
    protected InputStream openStream(DownloadHandshakeResult handshake) throws IOException {
        HttpDownloadHandshakeResult result = (HttpDownloadHandshakeResult) handshake;
        mRequest = new HttpGet(mSourceUri);
        if (mHeaders != null) {
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                if (!"sha1".equalsIgnoreCase(header.getKey())) {
                    mRequest.addHeader(header.getKey(), header.getValue());
                }
            }
        }
        if (mOffset > 0) {
            mRequest.addHeader("Range", "bytes=" + mOffset + "-");
        }
        HttpResponse response = mHttpClient.execute(mRequest);
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        if (status != 200 && status != 206) {
            if (entity != null) {
                entity.consumeContent();
            }
            mFailCode = status == 416 ? DownloadFailCode.BAD_SIZE : DownloadFailCode.SERVER_ERROR;
            return null;
        }
        if (mOffset > 0 && status == 200) {
            // The server ignored the range: the body starts at byte 0, so it can't continue here.
            entity.consumeContent();
            mFailCode = DownloadFailCode.SERVER_ERROR;
            return null;
        }
        long length = entity == null ? -1 : entity.getContentLength();
        result.mDownloadLength = length < 0 ? -1 : length + mOffset;
        result.mSupportsMultiblocked = status == 206 || hasHeader(response, "Accept-Ranges", "bytes");
        Header type = response.getFirstHeader("Content-Type");
        result.mContentType = type == null ? null : type.getValue();
        Header etag = response.getFirstHeader("ETag");
        result.mETag = etag == null ? null : etag.getValue();
        Header modified = response.getFirstHeader("Last-Modified");
        result.mLastModifiedTime = modified == null ? null : modified.getValue();
        Header disposition = response.getFirstHeader("Content-Disposition");
        if (disposition != null && disposition.getValue().contains("filename=")) {
            result.mSuggestedTargetName = disposition.getValue().substring(disposition.getValue().indexOf("filename=") + 9).replace("\"", "");
        }
        return entity == null ? null : entity.getContent();
    }

    private static boolean hasHeader(HttpResponse response, String name, String value) {
        Header header = response.getFirstHeader(name);
        return header != null && header.getValue().contains(value);
    }

    @Override
    protected void closeStream() {
        saveProgress();
        mRequest = null;
    }

    @Override
    public void stop() {
        super.stop();
        HttpGet request = mRequest;
        if (request != null) {
            request.abort();
        }
    }

    private void saveProgress() {
        if (mDatabase == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("task_id", mTaskId);
            values.put("block_offset", mOffset);
            values.put("downloaded", getDownloadedLength());
            mDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
