package com.evlerio.reader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.evlerio.core.sys.ParamRunnable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Shared helpers of the reader: JSON (de)serialization of plain objects, files, zips, raw
 * resources and assets, versions and a few device checks.
 */
public class DkPublic {
    private static final Gson sGson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    // ---- JSON

    public static JSONObject serializeToJson(Object object) {
        try {
            return new JSONObject(serializeToJsonText(object));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static String serializeToJsonText(Object object) {
        return sGson.toJson(object);
    }

    /**
     * Reads the object from the JSON; returns the given default when the JSON can't be read.
     */
    public static <T> T deserializeFromJson(JSONObject json, T defaultValue, Class<T> clazz) {
        if (json == null) {
            return defaultValue;
        }
        final T value = deserializeFromJsonText(json.toString(), clazz);
        return value == null ? defaultValue : value;
    }

    public static <T> T deserializeFromJsonText(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return sGson.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- files

    /**
     * The file's text (UTF-8); empty when it can't be read.
     */
    public static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[16 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Unpacks the zip into the directory; false when any entry fails or would land outside it.
     */
    public static boolean unzip(ZipInputStream zip, File dir) {
        try {
            final String root = dir.getCanonicalPath();
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(zip, out);
                    }
                }
                zip.closeEntry();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean unzipRawResource(Context context, int resId, File dir) {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(context.getResources().openRawResource(resId)))) {
            dir.mkdirs();
            return unzip(zip, dir);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the asset into the stream.
     */
    public static boolean extractAsset(Context context, OutputStream out, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean extractRawResource(Context context, OutputStream out, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            copy(in, out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lists the books unpacked under bookDir/BookInfos into the map: folder name to kind (0 a
     * book, its detail.json holds "book"; 1 a fiction, it holds "item"). False when none is found.
     */
    public static boolean getBookListFromStorage(File bookDir, LinkedHashMap<String, Integer> resources) {
        final File[] infos = new File(bookDir, "BookInfos").listFiles();
        if (infos == null) {
            return false;
        }
        Arrays.sort(infos);
        for (File info : infos) {
            final File detail = new File(info, "detail.json");
            if (!detail.isFile()) {
                continue;
            }
            try {
                final JSONObject json = new JSONObject(readFile(detail));
                if (json.has("book")) {
                    resources.put(info.getName(), 0);
                } else if (json.has("item")) {
                    resources.put(info.getName(), 1);
                }
            } catch (Exception e) {
                // not a book folder
            }
        }
        return !resources.isEmpty();
    }

    // ---- versions, channels, ids

    /**
     * True when version a is below version b, comparing dot-separated numbers ("1.2" < "1.10").
     */
    public static boolean isVersionLessorThen(String a, String b) {
        final String[] pa = (a == null ? "" : a).split("\\.");
        final String[] pb = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); ++i) {
            final long va = i < pa.length ? parseLeadingNumber(pa[i]) : 0;
            final long vb = i < pb.length ? parseLeadingNumber(pb[i]) : 0;
            if (va != vb) {
                return va < vb;
            }
        }
        return false;
    }

    private static long parseLeadingNumber(String text) {
        long value = 0;
        for (int i = 0; i < text.length() && Character.isDigit(text.charAt(i)); ++i) {
            value = value * 10 + (text.charAt(i) - '0');
        }
        return value;
    }

    /**
     * The distribution channel named by the application's "dist_channel" meta-data; empty when
     * none.
     */
    public static String getDkDistChannel(Context context) {
        try {
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = info.metaData;
            if (metaData != null && metaData.get("dist_channel") != null) {
                return String.valueOf(metaData.get("dist_channel"));
            }
        } catch (Throwable t) {
            // no meta-data
        }
        return "";
    }

    /**
     * Store user ids are the account system's numeric ids.
     */
    public static boolean isXiaomiId(String userId) {
        return !TextUtils.isEmpty(userId) && TextUtils.isDigitsOnly(userId);
    }

    /**
     * Runs the job with the book's store id. The store serves books under the ids the shelf keeps,
     * so the id needs no exchange; an empty id runs the failure job instead.
     */
    public static void exchangeNewIdThenDo(String bookUuid, String traceId, ParamRunnable<String> onOk, Runnable onFailed) {
        if (!TextUtils.isEmpty(bookUuid)) {
            if (onOk != null) {
                onOk.run(bookUuid);
            }
        } else if (onFailed != null) {
            onFailed.run();
        }
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isMiui() {
        try {
            final Class<?> c = Class.forName("android.os.SystemProperties");
            final String name = (String) c.getMethod("get", String.class, String.class).invoke(null, "ro.miui.ui.version.name", "");
            return !TextUtils.isEmpty(name);
        } catch (Throwable t) {
            return false;
        }
    }
}
