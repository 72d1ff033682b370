package com.evlerio.reader.domain.micloud.webservice;

import android.text.TextUtils;

import com.evlerio.reader.common.webservices.XiaomiWebServiceResult;
import com.evlerio.reader.domain.micloud.KssFileBlockInfos;
import com.evlerio.reader.domain.micloud.KssFileCommitData;
import com.evlerio.reader.domain.micloud.MiCloudFileDownloadData;
import com.evlerio.reader.domain.micloud.MiCloudFileUploadData;
import com.evlerio.reader.domain.micloud.MiCloudItemInfo;
import com.evlerio.reader.domain.micloud.MiCloudQuota;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.norlatix.common.account.ExtendedAuthToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of the user's cloud file service (the directory tree, quota, and the create,
 * commit, download and delete steps around KSS transfers). Every call is a POST of form fields to
 * &lt;base&gt;/micloud/... with the account and namespace, answered by JSON {code, description,
 * data}; code 0 is success, 50202 "no such item", 50010 "try again later" (data.retry.delay
 * seconds).
 */
public class MiCloudFileSystemService {
    private final String mMiAccountId;
    private final ExtendedAuthToken mAuthToken;
    private final String mNamespace;

    public static class Retry {
        private final int mDelayedSeconds;

        Retry(JSONObject json) {
            mDelayedSeconds = json.optInt("delay", 1);
        }

        public int getDelayedSecondsForRetry() {
            return mDelayedSeconds;
        }
    }

    public static class ItemInfoQueryResult {
        public MiCloudItemInfo mItemInfo;
    }

    public static class CreateDirectoryResult {
        public MiCloudItemInfo mItemInfo;
    }

    public static class FileCreationRequestResult {
        public boolean mFileUploaded;
        public MiCloudItemInfo mFileInfo;
        public MiCloudFileUploadData mUpload;
        public Retry mRetry;
    }

    public static class FileCommitResult {
        public MiCloudItemInfo mFileInfo;
        public Retry mRetry;
    }

    public static class FileDownloadRequestResult {
        public MiCloudFileDownloadData mDownload;
        public Retry mRetry;
    }

    public static class ListItemsResult {
        public List<MiCloudItemInfo> mItems = new ArrayList<MiCloudItemInfo>();
    }

    public static class QuotaQueryResult {
        public MiCloudQuota mQuota;
    }

    public MiCloudFileSystemService(String miAccountId, ExtendedAuthToken authToken, String namespace) {
        mMiAccountId = miAccountId;
        mAuthToken = authToken;
        mNamespace = namespace;
    }

    private JSONObject post(String path, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        params.put("account", mMiAccountId == null ? "" : mMiAccountId);
        params.put("ns", mNamespace == null ? "" : mNamespace);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(DkServerUriConfig.get().getBaseUri() + "/micloud" + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while (in != null && (n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            if (in != null) {
                in.close();
            }
            String text = buffer.toString("UTF-8");
            return TextUtils.isEmpty(text) ? new JSONObject().put("code", connection.getResponseCode()) : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    private static <T> XiaomiWebServiceResult<T> result(JSONObject json, T value) {
        XiaomiWebServiceResult<T> result = new XiaomiWebServiceResult<T>();
        result.mCode = json.optInt("code", -1);
        result.mDescription = json.optString("description");
        result.mValue = value;
        return result;
    }

    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static JSONObject data(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    private static Retry retry(JSONObject data) {
        JSONObject retry = data.optJSONObject("retry");
        return retry == null ? null : new Retry(retry);
    }

    public XiaomiWebServiceResult<ItemInfoQueryResult> queryItemInfo(String path) throws Exception {
        JSONObject json = post("/file/info", params("path", path));
        ItemInfoQueryResult value = new ItemInfoQueryResult();
        JSONObject item = data(json).optJSONObject("item");
        value.mItemInfo = item == null ? null : new MiCloudItemInfo(item);
        return result(json, value);
    }

    public XiaomiWebServiceResult<CreateDirectoryResult> createDirectory(String path) throws Exception {
        JSONObject json = post("/dir/create", params("path", path));
        CreateDirectoryResult value = new CreateDirectoryResult();
        JSONObject item = data(json).optJSONObject("item");
        value.mItemInfo = item == null ? null : new MiCloudItemInfo(item);
        return result(json, value);
    }

    public XiaomiWebServiceResult<FileCreationRequestResult> requestCreateFile(String parentId, String parentPath, String name,
                                                                               String sha1, int retryTimes, KssFileBlockInfos blockInfos) throws Exception {
        JSONObject json = post("/file/create", params("parent_id", parentId, "parent_path", parentPath, "name", name,
                "sha1", sha1, "retry", Integer.toString(retryTimes),
                "block_infos", blockInfos == null ? "{}" : blockInfos.getData().toString()));
        JSONObject data = data(json);
        FileCreationRequestResult value = new FileCreationRequestResult();
        value.mFileUploaded = data.optBoolean("uploaded", false);
        JSONObject item = data.optJSONObject("item");
        value.mFileInfo = item == null ? null : new MiCloudItemInfo(item);
        JSONObject upload = data.optJSONObject("upload");
        value.mUpload = upload == null ? null : new MiCloudFileUploadData(upload);
        value.mRetry = retry(data);
        return result(json, value);
    }

    public XiaomiWebServiceResult<FileCommitResult> commitFile(String uploadId, String parentPath, int retryTimes,
                                                               KssFileCommitData commitData) throws Exception {
        JSONObject json = post("/file/commit", params("upload_id", uploadId, "parent_path", parentPath,
                "retry", Integer.toString(retryTimes), "commit", commitData == null ? "{}" : commitData.getData().toString()));
        JSONObject data = data(json);
        FileCommitResult value = new FileCommitResult();
        JSONObject item = data.optJSONObject("item");
        value.mFileInfo = item == null ? null : new MiCloudItemInfo(item);
        value.mRetry = retry(data);
        return result(json, value);
    }

    public XiaomiWebServiceResult<FileDownloadRequestResult> requestDownloadFile(String fileId, int retryTimes) throws Exception {
        JSONObject json = post("/file/download", params("id", fileId, "retry", Integer.toString(retryTimes)));
        JSONObject data = data(json);
        FileDownloadRequestResult value = new FileDownloadRequestResult();
        JSONObject download = data.optJSONObject("download");
        value.mDownload = download == null ? null : new MiCloudFileDownloadData(download);
        value.mRetry = retry(data);
        return result(json, value);
    }

    public XiaomiWebServiceResult<ListItemsResult> listItems(String dirId, String dirPath, int offset, int limit) throws Exception {
        JSONObject json = post("/dir/list", params("id", dirId, "path", dirPath, "offset", Integer.toString(offset),
                "limit", Integer.toString(limit)));
        ListItemsResult value = new ListItemsResult();
        JSONArray items = data(json).optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                value.mItems.add(new MiCloudItemInfo(items.getJSONObject(i)));
            }
        }
        return result(json, value);
    }

    public XiaomiWebServiceResult<QuotaQueryResult> queryQuota() throws Exception {
        JSONObject json = post("/quota", params());
        QuotaQueryResult value = new QuotaQueryResult();
        JSONObject quota = data(json).optJSONObject("quota");
        value.mQuota = quota == null ? new MiCloudQuota() : new MiCloudQuota(quota);
        return result(json, value);
    }

    public XiaomiWebServiceResult<Void> batchDeleteFiles(List<String> ids, boolean permanent) throws Exception {
        JSONArray array = new JSONArray();
        for (String id : ids) {
            array.put(id);
        }
        JSONObject json = post("/file/delete", params("ids", array.toString(), "permanent", Boolean.toString(permanent)));
        return result(json, null);
    }
}
