// Stand-in for the DangDang reader SDK: a download task.
package com.dangdang.zframework.network.download;

import java.io.File;

public interface IDownload {
    String getUrl();

    long getStartPosition();

    long getTotalSize();

    File getLoaclFile();

    DownloadManagerFactory.DownloadModule getDownloadModule();

    /** A download fetched with GET that may add the common parameters. */
    abstract class GetDownload implements IDownload {
        public boolean addPublicParams() {
            return true;
        }
    }
}
