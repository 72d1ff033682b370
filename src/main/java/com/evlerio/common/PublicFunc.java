/*
 * Static helpers with no state of their own, used across the app: file and path handling, size and
 * day formatting, network and screen queries, view geometry and animation, manifest meta-data
 * lookup, Gson-based JSON round trips, a request checksum and zip packing. Most methods stand
 * alone. Where they call each other, it is for recursion (delete, zip), for overloads that fill in
 * defaults, or for small building blocks such as isSameFile, the two connectivity checks,
 * getMetaData and generate.
 */
package com.evlerio.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.evlerio.core.io.StreamUtils;
import com.evlerio.reader.BaseEnv;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicFunc {

    /**
     * Deletes a file, or a directory tree depth first, because a non-empty directory cannot be
     * deleted until its children are gone. Returns false only for a null or empty path. A missing
     * path or a failed delete still returns true, so the result does not confirm that anything was
     * removed.
     */
    public static boolean delFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    delFile(files[i].getAbsolutePath());
                }
                file.delete();
            }
        }
        return true;
    }

    /**
     * Uses "0.00K" as the text for a zero length.
     */
    public static String changeFileLengthToString(long iLen) {
        return changeFileLengthToString(iLen, "0.00K");
    }

    /**
     * Converts a byte count to K, M or G with up to two decimals, working from kilobytes. 1536
     * bytes gives 1.5 and "1.5K". 5242880 bytes gives 5120K, which is over 1024 and so becomes
     * "5M". Only an exact zero returns defString. A larger unit is chosen only when the kilobyte
     * value is strictly greater than the limit, so exactly 1024K prints as "1024K".
     */
    public static String changeFileLengthToString(long iLen, String defString) {
        if (iLen == 0)
            return defString;

        DecimalFormat df = new DecimalFormat("0.##");
        float fLen = iLen / 1024.0f;
        if (fLen > 1024 * 1024) {
            return df.format(fLen / (1024.0f * 1024.0f)).toString() + "G";
        } else if (fLen > 1024) {
            return df.format(fLen / 1024.0f).toString() + "M";
        } else
            return df.format(fLen).toString() + "K";

    }

    /**
     * Returns the absolute path of an existing file, or defStr when inStr is null or names nothing
     * on disk. When the absolute form starts with /sdcard and is the same pathname as inStr, it is
     * returned with a /mnt prefix. A relative inStr never matches that test, so it keeps the plain
     * absolute path.
     */
    public static String getAbsolutePath(String inStr, String defStr) {
        if (inStr == null) {
            return defStr;
        }
        File perFile = new File(inStr);
        if (perFile.exists() == false) {
            return defStr;
        }
        String retVal = perFile.getAbsolutePath();
        if (retVal.startsWith("/sdcard")) {
            String nextVal = "/mnt" + retVal;

            if (isSameFile(retVal, inStr)) {
                return nextVal;
            }
        }
        return retVal;
    }

    /**
     * Compares abstract pathnames only, without touching the filesystem, so two different
     * spellings of one file compare unequal.
     */
    public static boolean isSameFile(String aStr, String bStr) {
        return (new File(aStr)).equals(new File(bStr));
    }

    // 通过后缀名获取文件类型
    public static String getFileExt(String name) {
        // No dot, or a dot as the last character, yields an empty extension. Otherwise the text
        // after the last dot is lower-cased, so "Book.EPUB" gives "epub". The name must not be
        // null.
        int splitIndex = name.lastIndexOf(".");
        if ((splitIndex == -1) || (splitIndex >= name.length() - 1)) {
            return "";
        }
        return name.substring(splitIndex + 1).toLowerCase();
    }

    public static String getFileNameWithoutExt(String name) {
        // Mirrors getFileExt: the name comes back unchanged when there is no dot or the dot is
        // last, so "a." stays "a.". Otherwise everything before the last dot is kept, so
        // "x.tar.gz" gives "x.tar".
        int splitIndex = name.lastIndexOf(".");
        if ((splitIndex == -1) || (splitIndex >= name.length() - 1)) {
            return name;
        }
        return name.substring(0, splitIndex);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values: 3dp at
        // density 1.5 is 4.5, and adding 0.5 gives 5.
        return (int) (dpValue * scale + 0.5f);
    }

    public static String getFileNameByPath(String srcStr) {

        // Strips the directory and the extension only when the path has a slash and the last dot
        // comes after it, so "/a/b.txt" gives "b". Any other input comes back unchanged, such as
        // "b.txt" with no slash or "/a.d/b" whose only dot is in a directory name.
        int splitIndex = srcStr.lastIndexOf("/");

        int suffixIndex = srcStr.lastIndexOf(".");
        if (splitIndex != -1 && suffixIndex != -1
                && suffixIndex > splitIndex) {
            return srcStr.substring(splitIndex + 1, suffixIndex);
        }

        return srcStr;
    }

    public static String getFileNameByShortPath(String srcStr) {

        // Adding one turns a missing slash into index 0, so unlike getFileNameByPath a bare
        // "b.txt" still gives "b". Without a dot after the start of the name the result is empty,
        // which includes names like ".hidden".
        int splitIndex = srcStr.lastIndexOf("/") + 1;
        int suffixIndex = srcStr.lastIndexOf(".");

        if (suffixIndex != -1 && suffixIndex > splitIndex) {
            return srcStr.substring(splitIndex, suffixIndex);
        }

        return "";
    }

    public static long getFileSize(String FilePath) {
        // File.length gives 0 for a missing file, so absence and an empty file look the same here.
        File file = new File(FilePath);
        return file.length();
    }

    /**
     * Replaces only the first occurrence of forChar. The char is regex-quoted, so characters like
     * '.' or '$' match literally. Returns null, not the original text, when scrStr is null or does
     * not contain forChar. changeStr is still a regex replacement string, so a dollar sign or
     * backslash in it has special meaning.
     */
    public static String replace(String scrStr, char forChar,
                                 String changeStr) {
        if (scrStr == null)
            return null;

        if (scrStr.indexOf(forChar) == -1)
            return null;
        char[] forCharArr = new char[1];
        forCharArr[0] = forChar;
        return scrStr.replaceFirst(Pattern.quote(new String(forCharArr)), changeStr);

    }

    /**
     * True when Wi-Fi is connected or, failing that, when any active network is connected, so a
     * mobile-data connection also returns true.
     */
    public static boolean checkWirelessEnable(Context context) {
        if (!ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
            return false;
        }

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (checkWiFiEnable(connectivity)) {
            return true;
        }
        if (checkActiveEnable(connectivity)) {
            return true;
        }
        return false;
    }

    public static boolean checkWiFiEnable(ConnectivityManager connectivity) {
        NetworkInfo networkInfo = connectivity
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the CONNECTED state counts. A missing Wi-Fi entry, or a connecting or suspended
        // state, gives false.
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }

        return false;

    }

    public static boolean checkActiveEnable(ConnectivityManager connectivity) {
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

        // A null active network means no connectivity, which gives false.
        if (networkInfo == null) {
            return false;
        }

        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }

        return false;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Fills the metrics from the default display. Width and height come from the same call,
        // read through separate methods.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /* 关闭硬件加速 */
    @SuppressLint("NewApi")
    public static void closeHardwareAcceleration(View view) {
        // setLayerType is invoked by reflection and only from API 11 on. A software layer turns
        // off hardware acceleration for this view, and any reflection failure is printed and
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // 3.0以后才支持
            try {
                Method method = View.class.getMethod("setLayerType",
                        new Class[]{int.class, Paint.class});
                method.invoke(view, new Object[]{View.LAYER_TYPE_SOFTWARE,
                        null});
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static Rect transViewCoord2ScreenCoord(View clickedView, Rect rc) {
        // Works on a copy so the caller's rect is left untouched. The copy is shifted by the
        // view's top-left screen position, which turns view-local coordinates into screen ones.
        // With a null view the copy comes back unshifted.
        Rect clipRect = new Rect(rc);
        if (clickedView != null) {
            int[] location = new int[2];
            clickedView.getLocationOnScreen(location);
            clipRect.offset(location[0], location[1]);
        }
        return clipRect;
    }

    public static Rect getViewRectOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Built from the on-screen top-left plus the view's current width and height, both of
        // which are zero before layout.
        return new Rect(location[0], location[1], location[0] + view.getWidth(),
                location[1] + view.getHeight());
    }

    public static void animateView(View targetView, float bx, float ex,
                                   float by, float ey, long duraction, Boolean fillAfter,
                                   Animation.AnimationListener mListener) {
        // The four floats are absolute pixel offsets from the view's own position. fillAfter is
        // unboxed, so it must not be null.
        TranslateAnimation mTransAnim = new TranslateAnimation(bx, ex, by, ey);
        mTransAnim.setDuration(duraction);
        mTransAnim.setFillAfter(fillAfter);
        mTransAnim.setAnimationListener(mListener);
        targetView.startAnimation(mTransAnim);
    }

    public static void openBrowser(Context context, String url) {
        // Any failure, such as a null URL or no activity able to view it, is swallowed, so the
        // caller gets no signal.
        try {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(it);
        } catch (Exception e) {
        }
    }

    public static Object getMetaData(Context context, String key) {
        try {
            // Reads the application's own manifest meta-data. A NameNotFoundException is printed
            // and yields null.
            ApplicationInfo info = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            return info.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    public static String getDkDistChannel(Context context) {
        // Both channel getters cast the meta-data value to String, so the manifest entry must hold
        // a string value.
        return (String) getMetaData(context, "DK_DIST_CHANNEL");
    }

    public static String getChannelName(Context context) {
        return (String) getMetaData(context, "UMENG_CHANNEL");
    }

    public static boolean isEvlerioChannel(Context context) {
        // equals is called on the literal, so a missing channel value gives false rather than an
        // exception.
        return "Evlerio".equals(getChannelName(context));
    }

    public static int localDayCount() {
        return localDayCount(System.currentTimeMillis());
    }

    public static int localDayCount(long timeMillis) {
        // Counts whole days since the epoch in local time by adding the raw zone offset before
        // dividing by 86,400,000 ms. At UTC+8, 20:00 UTC already counts as the next day.
        // getRawOffset leaves out daylight saving.
        return (int) ((timeMillis + TimeZone.getDefault().getRawOffset()) / (24 * 3600000));
    }

    /**
     * Copies a raw resource into stream through a 1 MiB buffer until read returns -1. Only the
     * input is closed here, with close errors ignored. The output stays open and belongs to the
     * caller, and read or write errors propagate.
     */
    public static void extractRawResource(Context context, OutputStream stream, int resid) throws Throwable {
        InputStream istream = null;
        try {
            istream = context.getResources().openRawResource(resid);
            byte[] buffer = new byte[1 << 20];
            while (true) {
                int len = istream.read(buffer);
                if (len < 0) {
                    break;
                }
                stream.write(buffer, 0, len);
            }
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    public static <T extends Serializable> String serializeToJsonText(T obj) {
        if (obj == null) {
            // A null object gives "{}" rather than Gson's "null" text.
            return new JSONObject().toString();
        }
        Gson gson = new Gson();
        return gson.toJson(obj).toString();
    }

    public static <T extends Serializable> T deserializeFromJsonText(String jsonText, Class<T> type) {
        return deserializeFromJsonText(jsonText, null, type);
    }

    public static <T extends Serializable> T deserializeFromJsonText(String jsonText, T defaultValue, Class<T> type) {
        // Empty text or any parse error returns defaultValue, so bad input does not throw here.
        // The two-argument form passes null as the default.
        if (TextUtils.isEmpty(jsonText)) {
            return defaultValue;
        }
        Gson gson = new Gson();
        try {
            return gson.fromJson(jsonText, type);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 判断一个json对象是否为空
     */
    public static boolean isEmpty(JSONObject json) {
        // Null and an object with no keys both count as empty.
        if (json == null || json.length() == 0) {
            return true;
        }
        return false;
    }

    public static <T extends Serializable> JSONObject serializeToJson(T obj) {
        if (obj == null) {
            return new JSONObject();
        }
        Gson gson = new Gson();
        try {
            // Goes through Gson text and back into org.json. If that text is not a JSON object,
            // the JSONException is caught and an empty object is returned, the same as for null
            // input.
            return new JSONObject(gson.toJson(obj).toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static <T extends Serializable> T deserializeFromJson(JSONObject json, Class<T> type) {
        return deserializeFromJson(json, null, type);
    }

    public static <T extends Serializable> T deserializeFromJson(JSONObject json, T defaultValue,
                                                                 Class<T> type) {
        // Null or key-less JSON returns defaultValue without parsing. Otherwise the object is
        // printed to text and read by Gson, and any failure also gives defaultValue.
        if (json == null || json.length() == 0) {
            return defaultValue;
        }
        String text = json.toString();
        Gson gson = new Gson();
        try {
            return gson.fromJson(text, type);
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * 用于产生CSRF攻击的报文校验码
     *
     * @return
     */
    public static String[] genCsrfCode() {
        // Builds a checksum over the device id and the current time in seconds. It is returned as
        // two name-value pairs: "_t" with the seconds and "_c" with the checksum.
        long time = System.currentTimeMillis();
        int t = (int) (time / 1000);
        BaseEnv env = BaseEnv.get();
        String s = env.getDeviceId() + "&" + t;
        String execlSplit[] = s.split("");
        String res = "";
        int c = 0;
        // Splitting on the empty string gives one-character strings, but some Java versions put an
        // empty string first, so index 0 is skipped when it is empty.
        for (int i = execlSplit[0].isEmpty() ? 1 : 0; i < execlSplit.length; i++) {
            // Each character feeds a rolling hash: for the text "ab", c goes 0, then 97, then 97 *
            // 131 + 98 = 12805.
            c = generate(c, execlSplit[i]);
        }
        res = res + c;
        return new String[]{"_t", String.valueOf(t), "_c", res};
    }

    private static int generate(int C, String ch) {
        // C stays below 65536, so C * 131 cannot overflow an int. Only the first byte of each
        // character, in the platform default charset, is used.
        return (C * 131 + ch.getBytes()[0]) % 65536;
    }

    public static boolean isMiui() {
        String manufacturer = Build.MANUFACTURER;
        // Case-sensitive substring test of the manufacturer against one fixed maker name.
        if (manufacturer.contains("Xiaomi")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param srcFile     要压缩的文件或文件夹
     * @param destFile    压缩生成的zip文件
     * @param isRetainDir 是否要保留父目录
     */
    public static boolean zipFile(File srcFile, File destFile, boolean isRetainDir) {
        // Writes srcFile, a single file or a directory tree, into a new zip at destFile and
        // reports whether every file was added. Any Throwable gives false. The stream is closed on
        // every path, and closing it finishes the archive.
        ZipOutputStream outZip = null;
        try {
            outZip = new ZipOutputStream(new FileOutputStream(destFile));
            return zip(srcFile, outZip, "", isRetainDir);
        } catch (Throwable e) {
            StreamUtils.safeClose(outZip);
        } finally {
            StreamUtils.safeClose(outZip);
        }
        return false;
    }

    /**
     * Recursive worker in which parentFileName is the entry name chosen by the caller, empty only
     * at the top. A file becomes one entry named parentFileName, or its own name at the top level.
     * A directory recurses into its children and stops at the first failure, and an empty
     * directory adds no entry.
     */
    private static boolean zip(File file, ZipOutputStream out, String parentFileName, boolean isRetainDir) {
        if (file == null) return false;
        if (file.isFile()) {
            //如果是单个文件那么压缩成.zip文件便执行如下操作
            //设定读入缓冲区尺寸
            int bufferSize = 1024;
            BufferedInputStream in = null;
            try {
                //实例化一个缓存区域，读取数据的时候需要

                byte[] data = new byte[bufferSize];
                //获取文件名
                String fileName = TextUtils.isEmpty(parentFileName) ? file.getName() : parentFileName;
                //将条目添加到压缩文件中

                out.putNextEntry(new ZipEntry(fileName));
                //读入文件的内容，打包到zip文件
                in = new BufferedInputStream(new FileInputStream(file));
                int readByte;
                // Copies the file into the current entry in 1024-byte chunks. The finally block
                // closes both the input and the entry whether or not the copy succeeded.
                while ((readByte = in.read(data, 0, bufferSize)) != -1) {
                    out.write(data, 0, readByte);
                }
                return true;
            } catch (Throwable e) {
                StreamUtils.safeClose(in);
                try {
                    out.closeEntry();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } finally {
                StreamUtils.safeClose(in);
                try {
                    out.closeEntry();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            File listFiles[] = file.listFiles();
            for (File f : listFiles) {
                // Children keep a path prefix only when isRetainDir is set and a parent name
                // exists, which at the top level it does not, so the source directory's own name
                // never appears. For src/a/b.txt the entry is a/b.txt with isRetainDir and b.txt
                // without it. In that flat case, files in different folders need distinct names,
                // since ZipOutputStream rejects a duplicate entry.
                String entryName = isRetainDir && !TextUtils.isEmpty(parentFileName) ? (parentFileName + "/" + f.getName()) : f.getName();
                if (!zip(f, out, entryName, isRetainDir)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static boolean objectEquals(Object lhs, Object rhs) {
        // Null-safe equality: two nulls are equal, and a null lhs never equals a non-null rhs.
        if (lhs == rhs) {
            return true;
        } else {
            return lhs != null && lhs.equals(rhs);
        }
    }
}
