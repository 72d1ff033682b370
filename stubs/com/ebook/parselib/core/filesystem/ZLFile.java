// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.core.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A file on disk, named by its path. */
public class ZLFile {
    private final String myPath;

    protected ZLFile(String path) {
        myPath = path;
    }

    public static ZLFile createFileByPath(String path) {
        return path == null ? null : new ZLFile(path);
    }

    public String getPath() {
        return myPath;
    }

    public String getShortName() {
        return new File(myPath).getName();
    }

    public String getExtension() {
        String name = getShortName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    public boolean exists() {
        return new File(myPath).exists();
    }

    public long size() {
        return new File(myPath).length();
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(myPath);
    }
}
