// Stand-in for the KSS cloud-storage SDK: moves file bytes to and from the cloud's block store.
// Here the store is a directory on this machine (system property "evlerio.kss.dir", else
// <tmp>/evlerio-kss) holding each stored file under its sha1; the cloud file service (the web API
// stand-in) keeps the directory tree and hands out the sha1 in its upload and download data.
package cn.sybedor.android.kss;

import android.content.Context;
import android.text.TextUtils;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.kss.upload.KssUploadInfo;
import cn.sybedor.android.kss.upload.UploadFileInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class KssMaster<T extends KssMaster.IRemote> {
    public static final int ERROR_BAD_RESPONSE = 220001;
    public static final int ERROR_LOCAL_FILE = 220002;
    public static final int ERROR_REMOTE_FILE_MISSING = 240401;
    public static final int ERROR_REQUEST_REFUSED = 220208;

    public interface IRemote {
        String getIdentity();
    }

    private final Context mContext;
    private final IKssRequestor<T> mRequestor;

    public KssMaster(Context context, IKssRequestor<T> requestor, Object options) {
        mContext = context;
        mRequestor = requestor;
    }

    public static File getStoreDirectory() {
        String dir = System.getProperty("evlerio.kss.dir");
        File root = TextUtils.isEmpty(dir) ? new File(System.getProperty("java.io.tmpdir"), "evlerio-kss") : new File(dir);
        root.mkdirs();
        return root;
    }

    /**
     * The stored copy of a file, by its sha1; null when the store has none.
     */
    public static File getStoredFile(String sha1) {
        if (TextUtils.isEmpty(sha1) || sha1.contains("/") || sha1.contains("..")) {
            return null;
        }
        File file = new File(getStoreDirectory(), sha1);
        return file.exists() ? file : null;
    }

    /**
     * Stores a file's bytes, after the service agreed, and tells the service what was stored.
     */
    public void upload(File file, T remote, UploadFileInfo info, IKscTransferListener listener)
            throws KscException, InterruptedException {
        IKssUploadRequestResult request = mRequestor.requestUpload(file, remote, info);
        if (request == null || !request.isOk()) {
            throw new KscException(ERROR_REQUEST_REFUSED, "upload refused");
        }
        File target = new File(getStoreDirectory(), info.getSha1());
        File temp = new File(getStoreDirectory(), info.getSha1() + "." + Math.abs(remote.getIdentity().hashCode()) + ".part");
        if (listener != null) {
            listener.setSendTotal(file.length());
            listener.setSendPos(0);
        }
        copy(file, temp, 0, listener, true);
        if (!temp.renameTo(target) && !target.exists()) {
            throw new KscException(ERROR_LOCAL_FILE, "can't store " + file);
        }
        JSONArray commitMetas = new JSONArray();
        JSONArray blocks = info.getBlockInfos();
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject meta = new JSONObject();
            try {
                meta.put("commit_meta", blocks.getJSONObject(i).optString("sha1"));
            } catch (JSONException e) {
                throw new KscException(ERROR_BAD_RESPONSE, "bad block list", e);
            }
            commitMetas.put(meta);
        }
        mRequestor.commitUpload(file, remote, new KssUploadInfo(info.getSha1(), commitMetas));
    }

    /**
     * Fetches a stored file into file (continuing after its present length when resume is set).
     */
    public void download(T remote, File file, IKscTransferListener listener, boolean resume)
            throws KscException, InterruptedException {
        IKssDownloadRequestResult request = mRequestor.requestDownload(remote);
        if (request == null || !request.isOk()) {
            throw new KscException(ERROR_REQUEST_REFUSED, "download refused");
        }
        JSONObject data = request.getData();
        String sha1 = data.optString("sha1", data.optString("file_meta"));
        File stored = getStoredFile(sha1);
        if (stored == null) {
            throw new KscException(ERROR_REMOTE_FILE_MISSING, "no stored file " + sha1);
        }
        long offset = resume && file.exists() && file.length() <= stored.length() ? file.length() : 0;
        if (listener != null) {
            listener.setReceiveTotal(stored.length());
            listener.setReceivePos(offset);
        }
        copy(stored, file, offset, listener, false);
    }

    private static void copy(File from, File to, long offset, IKscTransferListener listener, boolean sending)
            throws KscException, InterruptedException {
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            in = new FileInputStream(from);
            long skipped = 0;
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            to.getParentFile().mkdirs();
            out = new RandomAccessFile(to, "rw");
            out.setLength(offset);
            out.seek(offset);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                out.write(buffer, 0, n);
                if (listener != null) {
                    if (sending) {
                        listener.sended(n);
                    } else {
                        listener.received(n);
                    }
                }
            }
        } catch (IOException e) {
            throw new KscException(ERROR_LOCAL_FILE, "transfer failed: " + e.getMessage(), e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
