// Stand-in for the KSS cloud-storage SDK: what KSS answers once all blocks of a file are stored.
package cn.sybedor.android.kss.upload;

import org.json.JSONArray;

public class KssUploadInfo {
    private final String mFileMeta;
    private final JSONArray mCommitMetas;

    public KssUploadInfo(String fileMeta, JSONArray commitMetas) {
        mFileMeta = fileMeta;
        mCommitMetas = commitMetas;
    }

    public String getFileMeta() {
        return mFileMeta;
    }

    public JSONArray getCommitMetas() {
        return mCommitMetas;
    }
}
