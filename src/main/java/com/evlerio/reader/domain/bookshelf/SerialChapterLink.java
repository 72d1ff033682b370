package com.evlerio.reader.domain.bookshelf;

/**
 * Where one serial chapter's file can be fetched: its url, sha1 and size, and the outcome of the
 * query (error code -1, the default, while the link is usable).
 */
public class SerialChapterLink {
    public String httpUrl = "";
    public String sha1 = "";
    public long size = 0;
    public String errorMsg = "";
    public final PullFileResult result = new PullFileResult();

    public SerialChapterLink() {
    }
}
