/*
 * Talks to the feedback service under one fixed base path. It fetches the category list, posts a
 * feedback message, asks for an upload URL for log files, and packs and uploads those logs with
 * delayed retries. Every request goes through the overridden execute, which attaches a Cookie
 * header describing the app and device. queryUploadUrl and uploadFile follow a similar packing
 * rule: several logs or a directory travel as one zip, and a lone plain file travels as itself.
 * The upload path builds a temp copy in the private cache directory, and the retry step deletes
 * that copy once its tries end.
 */
package com.evlerio.home.domain.feedback;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.sys.MiuiUtils;
import com.evlerio.core.sys.NamedValue;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.DkHomeEnv;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.CookieAddUtils;
import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.services.LoginAccountInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackService extends DkUserWebService {

    /**
     * Allows up to three further tries after the first, each scheduled RETRY_INTERVAL ms (2 s)
     * after a reply asks for one.
     */
    private static final int RETRY_COUNT = 3;
    private static final long RETRY_INTERVAL = 2 * 1000;

    public FeedbackService(WebSession session, LoginAccountInfo account) {
        super(session, account);
    }

    /**
     * Flattens a two-level list: each secondary entry becomes one channel carrying its primary's
     * id and title. Two primaries with 3 and 2 secondaries give 5 channels, and a primary with an
     * empty inner array adds none. On a non-zero result, mValue is left unset, and missing id,
     * name or data keys make org.json throw.
     */
    public WebQueryResult<List<FeedbackChannel>> getChannelList() throws Exception {
        final String url = getFeedbackBaseUrl() + "report_bug/feedback/kind/list";
        final HttpRequest request = createGetRequest(true, url);
        final HttpResponse response = execute(request);
        final JSONObject sessionJson = getJsonContent(response, "UTF-8");
        final WebQueryResult<List<FeedbackChannel>> result = new WebQueryResult<>();
        result.mStatusCode = sessionJson.getInt("result");
        result.mStatusMessage = sessionJson.optString("msg", "");
        if (result.mStatusCode != 0) {
            return result;
        }
        final List<FeedbackChannel> list = new ArrayList<>();
        final JSONArray jsonArray = sessionJson.getJSONArray("data");
        for (int i = 0; i < jsonArray.length(); ++i) {
            final JSONObject primaryJson = jsonArray.getJSONObject(i);
            final String primaryId = primaryJson.getString("id");
            final String primaryTitle = primaryJson.getString("name");
            final JSONArray secondaryJsonArray = primaryJson.getJSONArray("data");
            for (int j = 0; j < secondaryJsonArray.length(); ++j) {
                final JSONObject secondaryJson = secondaryJsonArray.getJSONObject(j);
                final FeedbackChannel channel = new FeedbackChannel();
                channel.mPrimaryId = primaryId;
                channel.mPrimaryTitle = primaryTitle;
                channel.mSecondaryId = secondaryJson.getString("id");
                channel.mSecondaryTitle = secondaryJson.getString("name");
                list.add(channel);
            }
        }
        result.mValue = list;
        return result;
    }

    /**
     * Builds a flat name, value, name, value list for createPostRequest. log_urls is sent only
     * when urls is non-empty, and custom_info is JSON object text holding the sn value from
     * BaseEnv.
     */
    public WebQueryResult<Void> sendMessage(final String primary_id,
                                            final String secondary_id,
                                            final String content, final String urls)
            throws Exception {
        final List<String> params = new ArrayList<>();
        params.add("primary_id");
        params.add(primary_id);
        params.add("secondary_id");
        params.add(secondary_id);
        params.add("content");
        params.add(content);
        params.add("region");
        params.add(DkHomeEnv.getDeviceRegion());
        if (!TextUtils.isEmpty(urls)) {
            params.add("log_urls");
            params.add(urls);
        }
        final String sn = BaseEnv.get().getSn();
        params.add("custom_info");
        params.add("{\"sn\":\"" + sn + "\"}");
        final String url = getFeedbackBaseUrl() + "report_bug/feedback/create";
        final HttpRequest request = createPostRequest(true, url, params.toArray(new String[0]));
        final HttpResponse response = execute(request);
        final JSONObject sessionJson = getJsonContent(response, "UTF-8");
        final WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = sessionJson.getInt("result");
        // Unlike getChannelList, a missing msg key throws here rather than defaulting to empty.
        result.mStatusMessage = sessionJson.getString("msg");
        return result;
    }

    public String queryUploadUrl(final UploadLogFile... logFiles) throws Exception {
        return queryUploadUrl(false, logFiles);
    }

    /**
     * Returns empty for null or no logs, no existing logs or a non-zero result. Otherwise it asks
     * for one URL and reads it from data, keyed by the same file name it sent.
     */
    public String queryUploadUrl(boolean isZipFile, final UploadLogFile... logFiles)
            throws Exception {
        if (logFiles == null || logFiles.length == 0) {
            return "";
        }

        final List<String> params = new ArrayList<>();
        params.add("file_names");
        String fileName = "";
        if (isZipFile) {
            fileName = "diagnostic.zip";
        } else {
            File logFile = null;
            int logFilesCount = 0;
            // Only paths that exist are counted, and logFile ends as the last existing one.
            for (UploadLogFile uploadFile : logFiles) {
                File tmp = new File(uploadFile.getFileUrl());
                if (tmp.exists()) {
                    logFilesCount++;
                    logFile = tmp;
                }
            }

            if (logFilesCount == 0) {
                return "";
            } else if (logFilesCount > 1 || logFile.isDirectory()) {
                fileName = "diagnostic.zip";
            } else {
                fileName = logFile.getAbsolutePath();
            }
        }
        params.add(fileName);

        final String url = getFeedbackBaseUrl() + "report_bug/feedback/file/url/get";
        final HttpRequest request = createGetRequest(true, url, params.toArray(new String[0]));
        final HttpResponse response = execute(request);
        final JSONObject sessionJson = getJsonContent(response, "UTF-8");

        if (sessionJson.getInt("result") != 0) {
            return "";
        }

        return sessionJson.getJSONObject("data").getString(fileName);

    }

    /**
     * Copies or zips the logs into a temp file and hands it to the retrying upload. Unlike
     * queryUploadUrl, the decision to assemble a folder looks at the list size and the first
     * entry, not at how many entries exist.
     */
    public void uploadFile(String url, LinkedList<UploadLogFile> logFiles) throws Exception {
        if (TextUtils.isEmpty(url) || logFiles == null || logFiles.isEmpty()) {
            return;
        }
        final File logFile = new File(logFiles.get(0).getFileUrl());
        File file = logFile;
        if (logFiles.size() > 1 || logFile.isDirectory()) {
            // Each existing log goes into a subfolder named by its type, so a.log as Common and a
            // folder as Crash become Common/a.log and Crash/... under the new temp dir. Missing
            // logs and subfolders that fail to be made are skipped.
            file = FileUtils.safeCreateTempDir(DkHomeEnv.get().getPrivateCacheDirectory());
            for (UploadLogFile uploadFile : logFiles) {
                File tmp = new File(uploadFile.getFileUrl());
                if (!tmp.exists()) {
                    continue;
                }
                File type = new File(file.getAbsoluteFile() + File.separator + uploadFile.getType());
                if (!type.exists()) {
                    if (!type.mkdir()) {
                        continue;
                    }
                }
                if (tmp.isDirectory()) {
                    FileUtils.copyDir(tmp, type);
                } else {
                    FileUtils.copyFile(tmp, new File(type.getAbsoluteFile() + File.separator + tmp.getName()));
                }

            }
        }
        // The private uploadFile deletes this temp file once its tries end; the catch below
        // deletes it if an exception escapes.
        final File fileTmp = FileUtils.safeCreateTempFile(DkHomeEnv.get().getPrivateCacheDirectory());
        try {
            if (file.isDirectory()) {
                if (PublicFunc.zipFile(file, fileTmp, true)) {
                    uploadFile(url, fileTmp, RETRY_COUNT, logFiles);
                }
            } else {
                if (FileUtils.copyFile(file, fileTmp)) {
                    uploadFile(url, fileTmp, RETRY_COUNT, logFiles);
                }
            }
        } catch (Exception e) {
            FileUtils.safeDelete(fileTmp);
            throw e;
        } finally {
            // In the single-file case, file is the source log itself, so it is kept here.
            if (file != logFile) {
                FileUtils.safeDelete(file);
            }
        }
    }

    /**
     * A result and code of 0 counts as success, and every source log path is deleted. A result of
     * 0 with a non-zero code schedules another try and keeps the temp file for it. Every other
     * outcome deletes the temp file. Exceptions thrown by a scheduled try delete the temp file and
     * are otherwise discarded.
     */
    private void uploadFile(final String url, final File file, int retry, final LinkedList<UploadLogFile> logFiles)
            throws Exception {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        List<NamedValue> params = new LinkedList<>();
        List<String> paramList = new ArrayList<>();
        paramList.add("url");
        paramList.add(url);
        // Pairs the flat list into NamedValue body fields, which here is just the url field.
        for (int i = 0; i < paramList.size(); i = i + 2) {
            params.add(new NamedValue(paramList.get(i), paramList.get(i + 1)));
        }
        // The multipart boundary is derived from a random number, so it differs per request.
        byte[] bytes = Base64.encode(String.valueOf(Math.random()).getBytes(), Base64.DEFAULT);
        String boundary = Arrays.toString(bytes);
        final String uploadUrl = getFeedbackBaseUrl() + "report_bug/feedback/file/url/upload";
        final HttpRequest request = new HttpRequest.Builder()
                .url(handlerUrl(true, uploadUrl))
                .method("POST")
                .body(params)
                .file(file)
                .boundary(boundary)
                .build();
        final HttpResponse response = execute(request);
        final JSONObject sessionJson = getJsonContent(response, "UTF-8");
        int result = sessionJson.getInt("result");
        int code = sessionJson.getInt("code");
        // Traced with RETRY_COUNT 3: while codes stay non-zero, calls with retry 2, 1 and 0 are
        // scheduled, and the call at 0 deletes the file, giving at most four tries.
        if (result == 0) {
            if (code != 0) {
                if (retry > 0) {
                    // The decremented value is copied to a final local so the Runnable can capture
                    // it.
                    final int finalRetry = --retry;
                    PooledThread.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                uploadFile(url, file, finalRetry, logFiles);
                            } catch (Throwable ex) {
                                FileUtils.safeDelete(file);
                            }
                        }
                    }, RETRY_INTERVAL);
                    // Returning here keeps the temp file for the scheduled try.
                    return;
                }
            } else {
                // On success the source logs are deleted as well as the temp copy.
                for (UploadLogFile uploadFile : logFiles) {
                    FileUtils.safeDelete(new File(uploadFile.getFileUrl()));
                }
            }
        }
        FileUtils.safeDelete(file);
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws Exception {
        StringBuilder cookies = new StringBuilder();
        // Six app and device fields start the cookie string; the same builder then goes to
        // CookieAddUtils.addAllCookie before it becomes the header value.
        cookies.append(String.format(
                "visitor=%s;" +
                        "app_name=%s;" +
                        "app_version_name=%s;" +
                        "app_version_code=%s;" +
                        "device_model=%s;" +
                        "device_name=%s;",
                DkHomeApp.get().getDeviceIdPrefix(),
                DkHomeApp.get().getAppName(),
                DkHomeEnv.get().getVersionName(),
                DkHomeEnv.get().getVersionCode(),
                Build.MODEL,
                Build.DEVICE));
        CookieAddUtils.addAllCookie(cookies);
        addHeader(request, "Cookie", cookies.toString());

        // When MiuiUtils.onMiui() holds and a version string is known, that version is sent in an
        // additional Cookie header.
        if (MiuiUtils.onMiui() && !TextUtils.isEmpty(DkHomeEnv.get().miuiVersion())) {
            addHeader(request, "Cookie", String.format("mi_version=%s;", DkHomeEnv.get().miuiVersion()));
        }
        return super.execute(request);
    }

    /**
     * The base has no scheme; handlerUrl adds one for the upload request, which builds its own URL
     * instead of going through createGetRequest or createPostRequest.
     */
    private String getFeedbackBaseUrl() {
        return "www.reader-service.example/sync/";
    }

    /**
     * A URL without scheme gets https on the online server when SSL is permitted, else http; it is then
     * pointed at the configured server, as every other request of this service is.
     */
    public String handlerUrl(boolean permitSSL, String url) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = (permitSSL && DkServerUriConfig.get().isOnlineServer() ? "https://" : "http://") + url;
        }
        return mapUrl(url);
    }
}
