// Stand-in for the DangDang reader SDK: its download modules.
package com.dangdang.zframework.network.download;

public class DownloadManagerFactory {
    /** A named group of downloads. */
    public static class DownloadModule {
        private final String mName;

        public DownloadModule(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
}
