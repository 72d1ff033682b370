/*
 * Uploads SDK logs and network-detection reports as gzip-compressed, URL-safe Base64 inside a JSON
 * body, and separately uploads a whole log file synchronously. sendData is the core path: it
 * enforces a per-day cellular upload limit, caches the log in StorageCapability when there is no
 * authorization or the asynchronous request fails, and on cellular success bumps a counter stored
 * under today's date key. onCheckCachedLog drains that cache through sendData using resend types 3
 * and 4, which are never cached again. uploadFile enforces a minimum interval between file uploads
 * with a stored seconds timestamp and deletes the file after success. Every read-modify-write of
 * the shared storage keys happens under a lock on the class object.
 */
package com.xiaomi.ai.android.impl;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.xiaomi.ai.android.capability.LogUploadCapability;
import com.xiaomi.ai.android.capability.StorageCapability;
import com.xiaomi.ai.android.core.Engine;
import com.xiaomi.ai.android.utils.NetworkUtils2;
import com.xiaomi.ai.api.Network;
import com.xiaomi.ai.api.common.APIUtils;
import com.xiaomi.ai.core.UrlBuilder;
import com.xiaomi.ai.log.Logger;
import com.xiaomi.ai.transport.TransportInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The count and the file-upload time are cached in instance fields, but they are reloaded from
 * StorageCapability before use, so separate instances see each other's persisted values.
 */
public class LogUploadCapabilityImpl extends LogUploadCapability {
    /**
     * One client serves both the asynchronous enqueue in sendData and the blocking execute in
     * uploadFile.
     */
    private OkHttpClient httpClient;
    /**
     * Seconds since the epoch; 0 until a stored value is loaded or an upload succeeds.
     */
    private long lastUploadFileTime = 0;
    /**
     * Today's cellular upload count as last read from or written to storage.
     */
    private int dailyUploadTimes;

    public LogUploadCapabilityImpl(Engine engine) {
        super(engine);
        // The connect timeout is read from "connection.connect_timeout" and applied in seconds.
        this.httpClient = new OkHttpClient.Builder()
                .addInterceptor(new TransportInterceptor())
                .connectTimeout(this.engine.getConfig().getInt("connection.connect_timeout"),
                        TimeUnit.SECONDS)
                .build();
        loadUploadTimes();
    }

    // 1、3 为日志，2、4 为网络检测；3、4 表示从缓存重发
    private String getFileType(int type) {
        // The returned string is sent as both fileType and refText, so a resend (3 or 4) looks the
        // same to the server as the first attempt (1 or 2); any other code yields "unknown".
        switch (type) {
            case 1:
            case 3:
                return "aivs.sdk.log.upload.log";
            case 2:
            case 4:
                return "aivs.sdk.log.upload.network_detect";
            default:
                return "unknown";
        }
    }

    /**
     * Reads the whole file into one buffer sized by available(), gzips it and encodes with NO_WRAP
     * and URL_SAFE, which gives a single line using '-' and '_'. It returns null when the file is
     * over maxSize or on any exception, and uploadFile treats null as failure.
     */
    public static String readFileAsBase64(String uploadFileName, int maxSize) {
        String base64Value = null;
        InputStream in = null;
        try {
            File localFile = new File(uploadFileName);
            in = new FileInputStream(localFile);
            // With maxSize 1048576, a 2 MB file returns null here before anything is read; the
            // finally block still closes the stream.
            if (in.available() > maxSize) {
                Logger.e("LogUploadCapabilityImpl", "uploadFile file too large");
                return null;
            }

            byte[] datas = new byte[in.available()];
            in.read(datas);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            GZIPOutputStream gosStream = new GZIPOutputStream(bas);
            gosStream.write(datas);
            // Closing the gzip stream writes its trailer, so it must happen before
            // bas.toByteArray() or the output would be an incomplete gzip stream.
            gosStream.close();

            base64Value = android.util.Base64.encodeToString(bas.toByteArray(), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception e) {
            Logger.e("LogUploadCapabilityImpl", "uploadFile fiel->base64 error" + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.e("LogUploadCapabilityImpl", "in close error" + e);
                }
            }
        }
        return base64Value;
    }

    /**
     * Works out how many cached entries may be sent. On cellular it is the remaining quota, for
     * example limit 10 with 7 used gives 3. On Wi-Fi there is no limit. On any other network it is
     * 0, so the loop sends nothing but the array is still written back.
     */
    private void resendCachedLogs() {
        if (!engine.getConfig().getBoolean("logupload.file_cache_enable")) {
            return;
        }
        int checkNum = 0;
        // Refreshes the count so the quota includes uploads recorded elsewhere and resets after a
        // date change.
        loadUploadTimes();
        if (NetworkUtils2.getNetworkType(engine.getContext()) == Network.NetworkType.DATA
                && dailyUploadTimes < engine.getConfig().getInt("logupload.cellular_limit_num")) {
            checkNum = engine.getConfig().getInt("logupload.cellular_limit_num") - dailyUploadTimes;
        }
        if (NetworkUtils2.getNetworkType(engine.getContext()) == Network.NetworkType.WIFI) {
            checkNum = Integer.MAX_VALUE;
        }
        // The lock spans the read, the loop and the write-back of "log_cache", so saveLogToCache
        // cannot interleave. Nested calls from sendData take the same lock, which Java allows
        // because monitors are reentrant.
        synchronized (LogUploadCapabilityImpl.class) {
            StorageCapability capability = engine.getCapability(StorageCapability.class);
            if (capability != null) {
                String logs = capability.readKeyValue("log_cache");
                if (!TextUtils.isEmpty(logs)) {
                    try {
                        final ArrayNode logArray = (ArrayNode) APIUtils.getObjectMapper().readTree(logs);
                        Logger.i("LogUploadCapabilityImpl", "doCheckCachedLog: local size=" + logArray.size());
                        // The loop stops after checkNum entries, when the array is empty, or at
                        // the first false from sendData, which means the cellular limit was
                        // reached.
                        for (int i = 0; i < checkNum && logArray.size() > 0; i++) {
                            // Takes the oldest entry first, because saveLogToCache appends new
                            // entries at the end.
                            JsonNode logNode = logArray.remove(0);
                            // 重发时使用缓存类型，失败后不再重复缓存
                            int type = logNode.get("type").asInt() == 1 ? 3 : 4;
                            if (!sendData(type, logNode.get("id").asText(), logNode.get("log").asText())) {
                                break;
                            }
                        }
                        // Persists the shortened array. If the stored text fails to parse, the
                        // IOException skips this write and the cache is left unchanged.
                        capability.writeKeyValue("log_cache", logArray.toString());
                    } catch (IOException e) {
                        Logger.e("LogUploadCapabilityImpl", Log.getStackTraceString(e));
                    }
                }
            }
        }
    }


    /**
     * Called only after a successful file upload. It clears the "log_upload_file_name" key and
     * deletes the file if present, and the result of delete() is ignored.
     */
    private void deleteUploadedFile(String filePath) {
        Logger.d("LogUploadCapabilityImpl", "uploadFile deleteFile:" + filePath);
        StorageCapability capability = engine.getCapability(StorageCapability.class);
        if (capability != null) {
            capability.removeKeyValue("log_upload_file_name");
        }
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    private static byte[] gzipCompress(String source, String charsetName) {
        // Null or empty input gives null, which compressToBase64 passes on unchanged.
        if (source == null || source.length() == 0) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gos;
        try {
            gos = new GZIPOutputStream(bos);
            gos.write(source.getBytes(charsetName));
            // The close must come before toByteArray so the gzip trailer is included.
            gos.close();
        } catch (IOException e) {
            Logger.e("gzip compress error.", e.getMessage());
        }
        return bos.toByteArray();
    }

    private static String compressToBase64(String source, String charsetName) {
        byte[] data = gzipCompress(source, charsetName);
        if (data == null) {
            return null;
        }
        // Uses the same flags as readFileAsBase64, so both upload paths send the same encoding.
        return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private void incrementUploadTimes() {
        addUploadTimes(1);
    }

    /**
     * The key is today's date formatted yyyyMMdd with Locale.US, which keeps the digits ASCII. For
     * example, a stored count of 4 plus n=1 writes 5 under today's key.
     */
    private void addUploadTimes(int n) {
        synchronized (LogUploadCapabilityImpl.class) {
            StorageCapability capability = engine.getCapability(StorageCapability.class);
            if (capability == null) {
                Logger.e("LogUploadCapabilityImpl", "addUploadTimes: StorageCapability not register");
                return;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String key = sdf.format(System.currentTimeMillis());
            // This reloads today's stored count, adds to it and then persists it.
            loadUploadTimes();
            dailyUploadTimes += n;
            // The new object holds only today's key, so any other date's entry is dropped on
            // write.
            ObjectNode node = new ObjectMapper().createObjectNode();
            node.put(key, dailyUploadTimes);
            capability.writeKeyValue("log_upload_times", node.toString());
            Logger.d("LogUploadCapabilityImpl", "addUploadTimes:" + dailyUploadTimes + " at " + key);
        }
    }

    /**
     * Keeps a bounded first-in-first-out list of {type, id, log} objects. When the list already
     * holds file_cache_max_num entries, the oldest one is removed before the new one is appended;
     * for example a max of 50 with 50 stored stays at 50.
     */
    private void saveLogToCache(int type, String id, String log) {
        if (!engine.getConfig().getBoolean("logupload.file_cache_enable")) {
            return;
        }
        synchronized (LogUploadCapabilityImpl.class) {
            StorageCapability capability = engine.getCapability(StorageCapability.class);
            if (capability != null) {
                String logs = capability.readKeyValue("log_cache");
                ArrayNode logArray = null;
                if (!TextUtils.isEmpty(logs)) {
                    try {
                        logArray = (ArrayNode) APIUtils.getObjectMapper().readTree(logs);
                    } catch (IOException e) {
                        // Cache text that cannot be parsed is discarded and replaced by a fresh
                        // array below.
                        capability.removeKeyValue("log_cache");
                        Logger.e("LogUploadCapabilityImpl", Log.getStackTraceString(e));
                    }
                }
                if (logArray == null) {
                    logArray = APIUtils.getObjectMapper().createArrayNode();
                }
                int maxNum = engine.getConfig().getInt("logupload.file_cache_max_num");
                if (logArray.size() >= maxNum) {
                    Logger.w("LogUploadCapabilityImpl", "save: remove old log " + logArray.remove(0));
                }
                ObjectNode node = APIUtils.getObjectMapper().createObjectNode();
                node.put("type", type);
                node.put("id", id);
                node.put("log", log);
                logArray.add(node);
                capability.writeKeyValue("log_cache", logArray.toString());
                Logger.d("LogUploadCapabilityImpl", "save: " + node);
            } else {
                Logger.e("LogUploadCapabilityImpl", "save: StorageCapability was not registered");
            }
        }
    }

    /**
     * Sets dailyUploadTimes from the value under today's key. A missing or non-numeric value, such
     * as when only an earlier date is stored, removes the key and resets the count to 0, which is
     * how the limit resets each day. It returns early without touching the field when
     * StorageCapability is absent.
     */
    private void loadUploadTimes() {
        synchronized (LogUploadCapabilityImpl.class) {
            StorageCapability capability = engine.getCapability(StorageCapability.class);
            if (capability == null) {
                Logger.e("LogUploadCapabilityImpl", "loadUploadTimes: StorageCapability not register");
                return;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String key = sdf.format(System.currentTimeMillis());
            String str = capability.readKeyValue("log_upload_times");
            try {
                if (!TextUtils.isEmpty(str)) {
                    ObjectNode node = (ObjectNode) APIUtils.getObjectMapper().readTree(str);
                    if (node != null) {
                        // path() returns a missing node rather than null for an absent key, so
                        // isNumber() is false and the reset branch runs.
                        JsonNode value = node.path(key);
                        if (value != null && value.isNumber()) {
                            dailyUploadTimes = value.asInt();
                            Logger.d("LogUploadCapabilityImpl", "loadUploadTimes:" + dailyUploadTimes + " at " + key);
                            return;
                        } else {
                            capability.removeKeyValue("log_upload_times");
                        }
                    }
                }
            } catch (IOException e) {
                Logger.e("LogUploadCapabilityImpl", Log.getStackTraceString(e));
            }
            dailyUploadTimes = 0;
            Logger.d("LogUploadCapabilityImpl", "no loadUploadTimes recorded : at " + key);
        }
    }

    private void loadUploadFileTime() {
        synchronized (LogUploadCapabilityImpl.class) {
            StorageCapability capability = engine.getCapability(StorageCapability.class);
            if (capability == null) {
                Logger.e("LogUploadCapabilityImpl", "uploadFile loadUploadTimes: StorageCapability not register");
                return;
            }

            String str = capability.readKeyValue("log_upload_file_time");
            try {
                // A missing value makes Long.valueOf throw NumberFormatException, which the empty
                // catch absorbs.
                lastUploadFileTime = Long.valueOf(str);
            } catch (Exception e) {
                // 无记录或格式错误时保留原值
            }
        }
    }

    private void saveUploadFileTime() {
        synchronized (LogUploadCapabilityImpl.class) {
            StorageCapability capability = engine.getCapability(StorageCapability.class);
            if (capability == null) {
                Logger.e("LogUploadCapabilityImpl", "uploadFile addUploadTimes: StorageCapability not register");
                return;
            }
            // Stored in seconds to match the seconds-based comparison in uploadFile.
            lastUploadFileTime = System.currentTimeMillis() / 1000L;
            capability.writeKeyValue("log_upload_file_time", String.valueOf(lastUploadFileTime));
            Logger.d("LogUploadCapabilityImpl", "uploadFile addUploadFileTime:" + lastUploadFileTime);
        }
    }

    /**
     * Returns false only when on cellular with the daily count at or above
     * "logupload.cellular_limit_num", for example a count of 10 with a limit of 10. Every other
     * case returns true, including when nothing is sent or the asynchronous request fails later;
     * resendCachedLogs relies on this false to stop.
     */
    public boolean sendData(final int fileType, final String extra, final String file) {
        if (NetworkUtils2.getNetworkType(engine.getContext()) == Network.NetworkType.DATA) {
            loadUploadTimes();
            if (dailyUploadTimes >= engine.getConfig().getInt("logupload.cellular_limit_num")) {
                Logger.d("LogUploadCapabilityImpl", "sendData: reach max track time " +
                        engine.getConfig().getInt("logupload.cellular_limit_num") + " in 4g");
                return false;
            }
        }
        // Without authorization nothing is sent, and only first attempts (types 1 and 2) are
        // cached for a later resend.
        String authorization = engine.getAuthorization();
        if (TextUtils.isEmpty(authorization)) {
            if (fileType != 3 && fileType != 4) {
                // 从缓存重发的日志不再重复缓存
                saveLogToCache(fileType, extra, file);
            }
            return true;
        }
        // An empty file is neither sent nor cached, and the method still returns true.
        if (!TextUtils.isEmpty(file)) {
            String url = new UrlBuilder(engine.getConfig()).getLogUploadUrl();
            ObjectNode body = APIUtils.getObjectMapper().createObjectNode();
            // extra carries the cache id and file carries the compressed log text.
            body.put("fileType", getFileType(fileType))
                    .put("file", compressToBase64(file, "utf-8"))
                    .put("extra", extra)
                    .put("appId", engine.getConfig().getString("auth.client_id"))
                    .put("deviceId", engine.getEnvironment().getDeviceInfo().getDeviceId().get())
                    .put("refText", getFileType(fileType));
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", authorization)
                    .post(requestBody)
                    .build();

            // The callbacks run on an OkHttp thread after sendData has already returned, so their
            // outcome never reaches the caller.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.d("LogUploadCapabilityImpl", "upload failure " + e.getMessage());
                    if (fileType != 3 && fileType != 4) {
                        // 从缓存重发的日志不再重复缓存
                        saveLogToCache(fileType, extra, file);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the body fully and closes it.
                    String resMsg = String.format(Locale.US, "%d %s\n%s",
                            response.code(),
                            response.message(),
                            response.body().string());
                    if (response.isSuccessful()) {
                        Logger.d("LogUploadCapabilityImpl", "upload success:" + resMsg);
                        // The network type is checked when the response arrives, and only
                        // successful cellular uploads count toward the daily limit.
                        if (NetworkUtils2.getNetworkType(engine.getContext()) == Network.NetworkType.DATA) {
                            incrementUploadTimes();
                        }
                    } else {
                        Logger.e("LogUploadCapabilityImpl", "upload failed:" + resMsg);
                        if (fileType != 3 && fileType != 4) {
                            // 从缓存重发的日志不再重复缓存
                            saveLogToCache(fileType, extra, file);
                        }
                    }
                }
            });
        }
        return true;
    }

    @Override
    public boolean onCheckCachedLog() {
        resendCachedLogs();
        return true;
    }

    @Override
    public boolean onUploadLog(int fileType, String extra, String file) {
        sendData(fileType, extra, file);
        return true;
    }

    @Override
    public boolean uploadFile(String uploadFilePath) {
        String failurePrefixString = "uploadFile fail: ";
        if (!NetworkUtils2.isNetworkConnected(engine.getContext())) {
            Logger.w("LogUploadCapabilityImpl", failurePrefixString + "no net  ");
            return false;
        }
        loadUploadFileTime();
        long nowTime = System.currentTimeMillis() / 1000;
        // The interval is in seconds. For example, with an interval of 3600, a last upload at 1000
        // and now at 2000, the difference of 1000 is under 3600, so the call returns false.
        if (nowTime - lastUploadFileTime < engine.getConfig().getInt("logupload.file_upload_internal")) {
            Logger.w("LogUploadCapabilityImpl", failurePrefixString + " wait more" + engine.getConfig().getInt("logupload.file_upload_internal"));
            return false;
        }

        // Null means the file was too large or could not be read.
        String base64Value = readFileAsBase64(uploadFilePath, engine.getConfig().getInt("logupload.file_upload_max_size"));
        if (TextUtils.isEmpty(base64Value)) {
            return false;
        }
        if (!TextUtils.isEmpty(uploadFilePath)) {
            // The extra field names the upload with the device id plus the current time in
            // milliseconds.
            String fileName = engine.getEnvironment().getDeviceInfo().getDeviceId().get() + "-" + System.currentTimeMillis();
            String url = new UrlBuilder(engine.getConfig()).getLogUploadUrl();

            ObjectNode body = APIUtils.getObjectMapper().createObjectNode();
            body.put("fileType", getFileType(1))
                    .put("file", base64Value)
                    .put("extra", fileName)
                    .put("appId", engine.getConfig().getString("auth.client_id"))
                    .put("deviceId", engine.getEnvironment().getDeviceInfo().getDeviceId().get())
                    .put("refText", getFileType(1));
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", engine.getAuthorization())
                    .post(requestBody)
                    .build();
            try {
                Response response = httpClient.newCall(request).execute();
                if (response != null) {
                    // Closing only releases the body; isSuccessful() below uses the
                    // already-received status code.
                    response.close();
                }
                if (response != null && response.isSuccessful()) {
                    // The time is recorded only on success, so a failed attempt can be retried
                    // without waiting out the interval.
                    saveUploadFileTime();
                    try {
                        // A failure while deleting is logged, and the upload still reports true.
                        deleteUploadedFile(uploadFilePath);
                    } catch (Exception e) {
                        Logger.w("LogUploadCapabilityImpl", "uploadFile deleteFile error " + e);
                    }
                } else {
                    Logger.w("LogUploadCapabilityImpl", "uploadFile net fail  response" + (response == null ? "null" : response.toString()));
                    return false;
                }
            } catch (IOException e) {
                Logger.e("LogUploadCapabilityImpl", "uploadFile send file error " + e);
                return false;
            }
        } else {
            Logger.w("LogUploadCapabilityImpl", failurePrefixString + " file empty");
            return false;
        }
        return true;
    }
}
