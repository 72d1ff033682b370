package com.evlerio.core.io;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file system kept in one place on disk (a directory at the given URI). File URIs are paths
 * inside it ("file:///chapters/1.xhtml"); other file systems may be mounted under a path.
 */
public class VirtualFileSystem extends FileSystem {
    private final File mRoot;
    private final LinkedHashMap<String, VirtualFileSystem> mMounts = new LinkedHashMap<String, VirtualFileSystem>();
    private final Object mLock = new Object();
    private int mBatchDepth = 0;
    private boolean mClosed = false;

    private VirtualFileSystem(File root) {
        mRoot = root;
    }

    /**
     * Opens the file system at the URI, making it when missing; null when it cannot be.
     */
    public static VirtualFileSystem open(String uri) {
        String path = Uri.parse(uri).getPath();
        if (path == null) {
            return null;
        }
        File root = new File(path);
        if (root.isFile()) {
            // An older plain file in the way: the file system cannot live there.
            return null;
        }
        if (!root.exists() && !root.mkdirs()) {
            return null;
        }
        return new VirtualFileSystem(root);
    }

    public File getRoot() {
        return mRoot;
    }

    private static String pathOf(String fileUri) {
        String path = Uri.parse(fileUri).getPath();
        if (path == null) {
            path = fileUri;
        } else if (Uri.parse(fileUri).getFragment() != null) {
            // A "#" belongs to the file's name (e.g. "0.txt#md5=f4be"), not a fragment to drop.
            path += "#" + Uri.parse(fileUri).getFragment();
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * The real file for a URI, through the mounts.
     */
    private File resolve(String fileUri) throws IOException {
        if (mClosed) {
            throw new IOException("the file system is closed");
        }
        String path = pathOf(fileUri);
        synchronized (mLock) {
            for (Map.Entry<String, VirtualFileSystem> mount : mMounts.entrySet()) {
                String point = mount.getKey();
                if (path.equals(point) || path.startsWith(point + "/")) {
                    return mount.getValue().resolve("file:///" + path.substring(point.length()));
                }
            }
        }
        if (path.contains("..")) {
            throw new IOException("bad path: " + fileUri);
        }
        return new File(mRoot, path);
    }

    @Override
    public boolean fileExists(String fileUri) {
        try {
            return resolve(fileUri).isFile();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void createFile(String fileUri, long size) throws IOException {
        File file = resolve(fileUri);
        if (file.exists()) {
            throw new FileAlreadyExistsException(fileUri);
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new OutputException("cannot make " + dir);
        }
        if (!file.createNewFile()) {
            throw new FileAlreadyExistsException(fileUri);
        }
    }

    @Override
    public boolean deleteFile(String fileUri) {
        try {
            return resolve(fileUri).delete();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean moveFile(String fromUri, String toUri) {
        try {
            File from = resolve(fromUri);
            File to = resolve(toUri);
            if (!from.isFile() || to.exists()) {
                return false;
            }
            File dir = to.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            return from.renameTo(to);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public FileInputStream openInputFile(String fileUri) throws IOException {
        return new FileInputStream(resolve(fileUri));
    }

    @Override
    public FileOutputStream openOutputFile(String fileUri) throws IOException {
        File file = resolve(fileUri);
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        return new FileOutputStream(file);
    }

    @Override
    public void beginBatchOperation() {
        synchronized (mLock) {
            mBatchDepth++;
        }
    }

    @Override
    public void endBatchOperation() {
        synchronized (mLock) {
            if (mBatchDepth > 0) {
                mBatchDepth--;
            }
        }
    }

    @Override
    public void mount(String name, String fileSystemUri, String mountPoint) throws IOException {
        VirtualFileSystem fs = open(fileSystemUri);
        if (fs == null) {
            throw new IOException("cannot open " + name + " at " + fileSystemUri);
        }
        synchronized (mLock) {
            mMounts.put(pathOf(mountPoint), fs);
        }
    }

    @Override
    public void close() {
        synchronized (mLock) {
            for (VirtualFileSystem fs : mMounts.values()) {
                fs.close();
            }
            mMounts.clear();
            mClosed = true;
        }
    }
}
