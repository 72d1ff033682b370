package com.evlerio.reader.domain.cloud;

/**
 * A book of the user's cloud (a purchase or an uploaded file).
 */
public abstract class DkCloudBook {
    public enum DkCloudBookFormat {
        EPUB,
        TXT,
        PDF,
        SERIAL,
        AUDIO,
        COMIC
    }

    public abstract String getTitle();

    public abstract DkCloudBookFormat getBookType();
}
