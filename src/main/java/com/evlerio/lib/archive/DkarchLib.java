/*
 * Exposes native archive extraction through static methods that both call the single native
 * extract method, whose library is loaded by the DkarchNative superclass.
 */
package com.evlerio.lib.archive;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public class DkarchLib extends DkarchNative {

    // 解压内部存储里的压缩包
    public static void extractInternalFile(String archive, String dir) {
        extract(archive, dir);
    }

    // 解压SD卡上的压缩包，仅在已有写外部存储权限时执行
    public static void extractExternalFile(@NonNull Context context, @NonNull String archive, @NonNull String dir) {
        // Without the storage permission the method returns silently: nothing is extracted and the
        // caller gets no error or result.
        if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
            extract(archive, dir);
        }
    }

    private static native void extract(String archive, String dir);
}
