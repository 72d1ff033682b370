/*
 * Checks that a local file matches server metadata: it must exist and have exactly the given
 * modified time and size. The String overload first rejects a null or empty path, then delegates.
 */
package com.evlerio.reader.domain.micloud;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    public static boolean isFileCorrect(File file, long lastModifyTime, long fileSize) {
        if (!file.exists()) {
            return false;
        }
        // 本地时间与服务器时间不一样也相当于有变化
        if (file.lastModified() != lastModifyTime) {
            return false;
        }

        // 下载出来的文件与服务器上文件大小不一致
        if (file.length() != fileSize) {
            return false;
        }
        return true;
    }

    public static boolean isFileCorrect(String path, long lastModifyTime, long fileSize) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return isFileCorrect(file, lastModifyTime, fileSize);
    }
}
