// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.core.util;

public interface SystemInfo {
    String tempDirectory();

    String networkCacheDirectory();
}
