package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A book file's format. The ordinals travel to the home process as ints (1 EPUB, 2 TXT, 3 PDF, 6
 * OTHER are read there), so new formats go at the end.
 */
public enum BookFormat {
    UNKNOWN,
    EPUB,
    TXT,
    PDF,
    SBK,
    ABK,
    OTHER,
    MOBI,
    AZW3;

    private static final Set<String> sOtherFormats = new HashSet<String>();

    /**
     * Extensions (upper case, no dot) that open as OTHER, e.g. office files handed to another app.
     */
    public static synchronized void setOtherFormats(String... formats) {
        sOtherFormats.clear();
        for (String format : formats) {
            sOtherFormats.add(format.toUpperCase(Locale.US));
        }
    }

    public static synchronized boolean isOtherFormat(String value) {
        return !TextUtils.isEmpty(value) && sOtherFormats.contains(value.toUpperCase(Locale.US));
    }

    /**
     * Reads a format name or a file extension; a registered other extension gives OTHER and
     * anything unknown gives UNKNOWN.
     */
    public static BookFormat fromString(String value) {
        if (TextUtils.isEmpty(value)) {
            return UNKNOWN;
        }
        String name = value.trim().toUpperCase(Locale.US);
        if (name.startsWith(".")) {
            name = name.substring(1);
        }
        for (BookFormat format : values()) {
            if (format.name().equals(name)) {
                return format;
            }
        }
        if (isOtherFormat(name)) {
            return OTHER;
        }
        return UNKNOWN;
    }

    public static Set<String> getOtherFormats() {
        synchronized (BookFormat.class) {
            return new HashSet<String>(sOtherFormats);
        }
    }

}
