// Stand-in for the KSS cloud-storage SDK: a file's sha1 and its block list (4 MiB blocks, each
// with sha1, md5 and size), as KSS uploads it.
package cn.sybedor.android.kss.upload;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.kss.KssMaster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class UploadFileInfo {
    public static final int BLOCK_SIZE = 4 * 1024 * 1024;

    private final String mSha1;
    private final JSONArray mBlockInfos;

    public UploadFileInfo(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        mSha1 = object.optString("sha1");
        JSONArray blocks = object.optJSONArray("block_infos");
        mBlockInfos = blocks == null ? new JSONArray() : blocks;
    }

    private UploadFileInfo(String sha1, JSONArray blockInfos) {
        mSha1 = sha1;
        mBlockInfos = blockInfos;
    }

    /**
     * Reads the file once for its sha1 and the sha1, md5 and size of each block.
     */
    public static UploadFileInfo getFileInfo(File file) throws KscException, InterruptedException {
        try {
            MessageDigest whole = MessageDigest.getInstance("SHA-1");
            JSONArray blocks = new JSONArray();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    MessageDigest blockSha1 = MessageDigest.getInstance("SHA-1");
                    MessageDigest blockMd5 = MessageDigest.getInstance("MD5");
                    long size = 0;
                    int n = 0;
                    while (size < BLOCK_SIZE && (n = in.read(buffer, 0, (int) Math.min(buffer.length, BLOCK_SIZE - size))) > 0) {
                        whole.update(buffer, 0, n);
                        blockSha1.update(buffer, 0, n);
                        blockMd5.update(buffer, 0, n);
                        size += n;
                    }
                    if (size > 0 || blocks.length() == 0) {
                        JSONObject block = new JSONObject();
                        block.put("sha1", hex(blockSha1.digest()));
                        block.put("md5", hex(blockMd5.digest()));
                        block.put("size", size);
                        blocks.put(block);
                    }
                    if (n <= 0) {
                        break;
                    }
                }
            } finally {
                in.close();
            }
            return new UploadFileInfo(hex(whole.digest()), blocks);
        } catch (IOException e) {
            throw new KscException(KssMaster.ERROR_LOCAL_FILE, "can't read " + file, e);
        } catch (JSONException e) {
            throw new KscException(KssMaster.ERROR_LOCAL_FILE, "can't describe " + file, e);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new KscException(KssMaster.ERROR_LOCAL_FILE, "no digest", e);
        }
    }

    static String hex(byte[] digest) {
        return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
    }

    public String getSha1() {
        return mSha1;
    }

    public JSONArray getBlockInfos() {
        return mBlockInfos;
    }
}
