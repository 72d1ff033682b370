/*
 * Models one entry of a net-disk file listing, built from a JSON object in the listing reply, and
 * also serves as a container whose mFiles holds the parsed children. parseFilsInfos walks the
 * reply's list array and keeps only entries that pass isValidJSON. Each kept entry goes through
 * the JSON constructor, which also builds the prefixed file id and an upper-case type from the
 * file name.
 */
package com.evlerio.home.domain.netdisc;

import android.text.TextUtils;

import com.evlerio.common.ReaderUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduFile {
    /**
     * Prefix put before every non-empty fs_id, so fs_id 123 becomes netbaidu123; BaiduHttpService
     * strips it off again when sending ids back.
     */
    public static final String sBaiduNetBookIdPre = "netbaidu";
    public long mTime = 0;                  // 最后一次修改时间
    public int mCategory = 6;               // 文件分类
    public int mIsDir = 1;                  // 是否是目录
    public String mFsId = "";        // 百度文件ID
    public long mOpenId = 0;                // 文件操作ID
    public long mSize = 0;                  // 文件大小
    public String mMd5 = "";                // MD5
    public String mPath = "";               // 路径
    public String mFileName = "";                 // 文件名
    public String mFileType;         // 文件类型
    public String mDlink;              // 下载链接
    public List<BaiduFile> mFiles = new LinkedList<>();  // 文件（夹）数组
    public int mCurrentPageIndex = 0;             // 当前页索引

    public BaiduFile() {
    }

    public BaiduFile(JSONObject json) {
        mTime = json.optLong("server_mtime", 0);
        // Missing fields take these fallbacks, which differ from the field initializers: category
        // becomes 0 here instead of 6.
        mCategory = json.optInt("category", 0);
        String fid = json.optString("fs_id", "");
        mFsId = TextUtils.isEmpty(fid) ? "" : sBaiduNetBookIdPre + fid;
        mOpenId = json.optLong("oper_id", 0);
        mIsDir = json.optInt("isdir", 1);
        mSize = json.optLong("size", 0);
        mMd5 = json.optString("md5", "");
        mPath = json.optString("path", "");
        mFileName = json.optString("server_filename", "");
        // server_filename is preferred and filename is the fallback, the same order isValidJSON
        // uses.
        if (TextUtils.isEmpty(mFileName)) {
            mFileName = json.optString("filename", "");
        }
        mDlink = json.optString("dlink", "");
        mFileType = getFileType(mFileName);
    }

    /**
     * A null object leaves the entry unchanged, and so does a missing or empty list. Otherwise
     * mFiles is replaced, not added to, and entries that fail to read or to validate are skipped.
     */
    public void parseFilsInfos(JSONObject json) {
        if (json == null) {
            // TODO：解析异常处理？
            return;
        }
        JSONArray fils = json.optJSONArray("list");
        if (fils != null && fils.length() > 0) {
            LinkedList<BaiduFile> files = new LinkedList<>();
            for (int i = 0; i < fils.length(); i++) {
                try {
                    JSONObject fileObject = fils.getJSONObject(i);
                    if (isValidJSON(fileObject)) {
                        BaiduFile bd = new BaiduFile(fileObject);
                        files.add(bd);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mFiles = files;
        }
    }

    private boolean isValidJSON(JSONObject json) {
        if (json == null) return false;
        int cg = json.optInt("category", 0);
        int isDir = json.optInt("isdir");
        String f = json.optString("server_filename", "");
        if (TextUtils.isEmpty(f)) {
            f = json.optString("filename", "");
        }
        String fileExt = getFileExt(f).toUpperCase(Locale.US);
        // Accepts directories, and category 4 entries whose upper-case extension ReaderUtils
        // supports. A missing isdir counts as 0 here, while the constructor defaults it to 1.
        if ((cg == 4 && ReaderUtils.checkSupportFormat(fileExt)) || isDir == 1) {
            return true;
        }
        return false;
    }

    private String getFileType(String name) {
        // Upper-cases the extension, so mFileType for "x.pdf" is "PDF", or "" when there is no
        // extension.
        return getFileExt(name).toUpperCase();
    }

    /**
     * Returns the lower-cased text after the last dot: "a.b.EPUB" gives "epub", while "book." and
     * "book" both give "".
     */
    private String getFileExt(String fileName) {
        int lastIndex = fileName.lastIndexOf(".");
        if (lastIndex != -1 && lastIndex < (fileName.length() - 1)) {
            return fileName.substring(lastIndex + 1).toLowerCase();
        }
        return "";
    }
}
