package com.evlerio.core.io;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * File helpers; the "safe" ones report failure by their result instead of throwing.
 */
public class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes the file, or the directory with all it holds; true when nothing is left.
     */
    public static boolean safeDelete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    safeDelete(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * The files and directories right under the directory (none when it is not one).
     */
    public static List<File> listSubFiles(File dir) {
        ArrayList<File> result = new ArrayList<File>();
        if (dir == null) {
            return result;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            result.addAll(Arrays.asList(files));
        }
        return result;
    }

    /**
     * Writes the stream to the file through a temporary file beside it, so a failure leaves no
     * half-written file; true when it is written.
     */
    public static boolean safeSaveAsFile(InputStream in, File file) {
        if (in == null || file == null) {
            return false;
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File temp = new File(dir, file.getName() + "." + UUID.randomUUID() + ".tmp");
        OutputStream out = null;
        try {
            out = new java.io.FileOutputStream(temp);
            StreamUtils.copy(in, out);
            out.close();
            out = null;
            if (file.exists() && !file.delete()) {
                return false;
            }
            return temp.renameTo(file);
        } catch (IOException e) {
            return false;
        } finally {
            StreamUtils.safeClose(out);
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * Makes a new, uniquely named directory in the parent; null on failure.
     */
    public static File safeCreateTempDir(File parent) {
        if (parent == null) {
            return null;
        }
        if (!parent.exists() && !parent.mkdirs()) {
            return null;
        }
        for (int i = 0; i < 16; ++i) {
            File dir = new File(parent, "tmp_" + UUID.randomUUID().toString().replace("-", ""));
            if (!dir.exists() && dir.mkdir()) {
                return dir;
            }
        }
        return null;
    }

    /**
     * Makes a new, uniquely named empty file in the parent; null on failure.
     */
    public static File safeCreateTempFile(File parent) {
        if (parent == null) {
            return null;
        }
        if (!parent.exists() && !parent.mkdirs()) {
            return null;
        }
        try {
            return File.createTempFile("tmp_", ".tmp", parent);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the file over the target (its directory is made when missing); true on success.
     */
    public static boolean copyFile(File from, File to) {
        if (from == null || to == null || !from.isFile()) {
            return false;
        }
        File dir = to.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new java.io.FileInputStream(from);
            out = new java.io.FileOutputStream(to);
            StreamUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            StreamUtils.safeClose(in);
            StreamUtils.safeClose(out);
        }
    }

    /**
     * Copies the directory with all it holds into the target directory (under its own name);
     * true when all of it is copied.
     */
    public static boolean copyDir(File from, File toParent) {
        if (from == null || toParent == null || !from.isDirectory()) {
            return false;
        }
        File to = new File(toParent, from.getName());
        if (!to.exists() && !to.mkdirs()) {
            return false;
        }
        boolean ok = true;
        for (File child : listSubFiles(from)) {
            if (child.isDirectory()) {
                ok &= copyDir(child, to);
            } else {
                ok &= copyFile(child, new File(to, child.getName()));
            }
        }
        return ok;
    }

    /**
     * Removes the directory if it holds no files (empty directories inside go too) and tells the
     * media store; true when it is gone.
     */
    public static boolean delEmptyDir(Context context, File dir) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        for (File child : listSubFiles(dir)) {
            if (child.isDirectory()) {
                delEmptyDir(context, child);
            }
        }
        String[] left = dir.list();
        if (left != null && left.length > 0) {
            return false;
        }
        boolean deleted = dir.delete();
        if (deleted && context != null) {
            MediaScannerConnection.scanFile(context, new String[]{dir.getAbsolutePath()}, null, null);
        }
        return deleted;
    }

    /**
     * A reader of the file in the charset; null when it cannot be opened.
     */
    public static BufferedReader safeReadFile(File file, String charset) {
        try {
            return new BufferedReader(new InputStreamReader(new java.io.FileInputStream(file), charset));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file opened for reading; null when it cannot be.
     */
    public static java.io.FileInputStream safeOpenInputFile(File file) {
        try {
            return new java.io.FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether the file is still as recorded: same last-modified time and size.
     */
    public static boolean isFileCorrect(File file, long lastModifiedTime, long size) {
        return file != null && file.isFile() && file.lastModified() == lastModifiedTime && file.length() == size;
    }

    /**
     * The file's name without its last suffix ("a.b.txt" gives "a.b").
     */
    public static String parseFileNameNoSuffix(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The file's suffix without the dot, lower case; empty when it has none.
     */
    public static String getFileSuffix(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /**
     * The suffix of the last name in a path or URL, as {@link #getFileSuffix(File)} gives it.
     */
    public static String getFileSuffix(String path) {
        return getFileSuffix(new File(path == null ? "" : path));
    }

    /**
     * The storage roots the device has (primary first).
     */
    public static List<File> scanStorages(Context context) {
        LinkedHashSet<File> roots = new LinkedHashSet<File>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null && primary.exists()) {
            roots.add(primary);
        }
        if (context != null) {
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs != null) {
                for (File dir : dirs) {
                    File root = storageRootOf(dir);
                    if (root != null && root.exists()) {
                        roots.add(root);
                    }
                }
            }
        }
        return new ArrayList<File>(roots);
    }

    /**
     * The storage roots that can be written to.
     */
    public static List<File> scanWritableStorages(Context context) {
        ArrayList<File> result = new ArrayList<File>();
        for (File root : scanStorages(context)) {
            if (root.canWrite()) {
                result.add(root);
            }
        }
        return result;
    }

    private static File storageRootOf(File appDir) {
        if (appDir == null) {
            return null;
        }
        // <root>/Android/data/<package>/files
        String path = appDir.getAbsolutePath();
        int index = path.indexOf("/Android/data/");
        if (index > 0) {
            return new File(path.substring(0, index));
        }
        return appDir;
    }
}
