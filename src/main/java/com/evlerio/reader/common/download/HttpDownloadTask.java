/*
 * Specializes the download task for HTTP sources: each block it creates is an HttpDownloadBlock,
 * and all of them share one class-wide HTTP client whose socket buffer is set when the class
 * loads. Database schema creation and upgrade are forwarded unchanged to the block class. The
 * handshake result is saved as JSON with the server's ETag and last-modified values added to what
 * the base class writes, and on reading those two fields are filled in before the base class
 * decodes the rest.
 */
package com.evlerio.reader.common.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evlerio.reader.common.network.HttpClientManager;

import java.io.File;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

class HttpDownloadTask extends DownloadTask {
    private static final DefaultHttpClient mHttpClient;
    
    static {
        mHttpClient = HttpClientManager.get().newHttpClient(HttpDownloadTask.class.getName());
        HttpParams params = mHttpClient.getParams();
        // 128 * 1024 = 131072 bytes per socket buffer, applied to every block because the client
        // is static.
        HttpConnectionParams.setSocketBufferSize(params, 128 * 1024);
        mHttpClient.setParams(params);
    }
    
    public HttpDownloadTask(Context context, long taskId, SQLiteDatabase database, DownloadTaskListener listener,
            File targetFile) {
        super(context, taskId, database, listener, targetFile);
    }
    
    public static void onDatabaseCreate(SQLiteDatabase db) {
        HttpDownloadBlock.onDatabaseCreate(db);
    }
    
    public static void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        HttpDownloadBlock.onDatabaseUpgrade(db, oldVersion, newVersion);
    }

    @Override
    protected DownloadBlock newBlock(long offset) {
        return new HttpDownloadBlock(offset, mSourceUri, mDownloadDatabase, mRequestHeaders, this, mLogger, mHttpClient);
    }
    
    @Override
    protected JSONObject encodeHandshakeResult(DownloadHandshakeResult result) throws JSONException {
        JSONObject json = super.encodeHandshakeResult(result);
        // The cast assumes every handshake result for this task is an HttpDownloadHandshakeResult,
        // so any other type throws ClassCastException here.
        HttpDownloadHandshakeResult httpRes = (HttpDownloadHandshakeResult) result;
        // putOpt skips null values, so a missing ETag or time is left out of the JSON rather than
        // stored.
        json.putOpt(JsonNames.HandshakeResult.ETAG, httpRes.mETag);
        json.putOpt(JsonNames.HandshakeResult.LAST_MODIFIED_TIME, httpRes.mLastModifiedTime);
        return json;
    }

    @Override
    protected void decodeHandshakeResult(JSONObject json) {
        // Created on demand so the cast below succeeds when no handshake result exists yet.
        if (mHandshakeResult == null) {
            mHandshakeResult = new HttpDownloadHandshakeResult();
        }
        HttpDownloadHandshakeResult httpRes = (HttpDownloadHandshakeResult) mHandshakeResult;
        // optString does not throw on absent keys, so JSON saved without these fields still
        // decodes.
        httpRes.mETag = json.optString(JsonNames.HandshakeResult.ETAG);
        httpRes.mLastModifiedTime = json.optString(JsonNames.HandshakeResult.LAST_MODIFIED_TIME);
        super.decodeHandshakeResult(json);
    }
    
    private static class JsonNames {
        public static class HandshakeResult {
            public static final String ETAG = "etag";
            
            public static final String LAST_MODIFIED_TIME = "last_modified_time";
        }
    }
}
