package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;

import com.evlerio.core.sys.Optional;

import org.json.JSONObject;

/**
 * What a book downloads and how far it got: the target file, the source, its revision and md5,
 * and bit flags (1 and 2 finished steps, 16 paused, 32 delayed until Wi-Fi, 64 done or stopped,
 * 128 aborted, 1024 Wi-Fi only, 2048 any network). Stored as JSON in the books table.
 */
public class BookDownloadInfo {
    public static final int FLAG_WIFI_ONLY = 1024;
    public static final int FLAG_ANY_NETWORK = 2048;

    public String targetUri = "";
    public String sourceUri = "";
    public String sourceRevision = "";
    public String sourceMd5 = "";
    public int flags = 0;

    public BookDownloadInfo() {
    }

    public BookDownloadInfo(String targetUri, String sourceUri, String sourceRevision, String sourceMd5) {
        this.targetUri = nonNull(targetUri);
        this.sourceUri = nonNull(sourceUri);
        this.sourceRevision = nonNull(sourceRevision);
        this.sourceMd5 = nonNull(sourceMd5);
    }

    public BookDownloadInfo(BookDownloadInfo other) {
        if (other != null) {
            targetUri = other.targetUri;
            sourceUri = other.sourceUri;
            sourceRevision = other.sourceRevision;
            sourceMd5 = other.sourceMd5;
            flags = other.flags;
        }
    }

    public BookDownloadInfo(String serialized) {
        if (TextUtils.isEmpty(serialized)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(serialized);
            targetUri = json.optString("target_uri", "");
            sourceUri = json.optString("source_uri", "");
            sourceRevision = json.optString("source_revision", "");
            sourceMd5 = json.optString("source_md5", "");
            flags = json.optInt("flags", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Chooses the network rule: an explicit choice wins (true Wi-Fi only, false any network); with
     * none, strategy asks for Wi-Fi only and otherwise the reader's setting applies.
     */
    public void setStrategyFlags(boolean strategy, Optional<Boolean> wifiOnly) {
        clearFlags(FLAG_WIFI_ONLY | FLAG_ANY_NETWORK);
        if (wifiOnly != null && wifiOnly.hasValue()) {
            addFlags(wifiOnly.getValue() ? FLAG_WIFI_ONLY : FLAG_ANY_NETWORK);
        } else if (strategy) {
            addFlags(FLAG_WIFI_ONLY);
        }
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(targetUri) && TextUtils.isEmpty(sourceUri);
    }

    public void addFlags(int f) {
        flags |= f;
    }

    public void clearFlags(int f) {
        flags &= ~f;
    }

    public boolean hasAnyFlag(int f) {
        return (flags & f) != 0;
    }

    public boolean hasAllFlags(int f) {
        return (flags & f) == f;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("target_uri", targetUri);
            json.put("source_uri", sourceUri);
            json.put("source_revision", sourceRevision);
            json.put("source_md5", sourceMd5);
            json.put("flags", flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
