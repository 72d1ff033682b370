package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book's DRM certificate as the shelf keeps it: the device id and cert versions, the cert text
 * (two hex parts joined by a line break, or for a third-party book its cert uri line and body)
 * and, for a time-limited cert, its expiry. Immutable; a change is a new object.
 */
public class BookDrmInfo {
    public static final BookDrmInfo EMPTY = new BookDrmInfo(0, 0, "", 0);
    public static final int TIME_CERT_VERSION = 100;
    private static final String DANGDANG_CERT_PREFIX = "dangdang-cert://";
    private static final String DANGDANG_FULL_CERT_PREFIX = "dangdang-cert://full/";

    public final int deviceIdVersion;
    public final int bookCertVersion;
    public final String bookCert;
    public final long expiryTime;

    public BookDrmInfo(int deviceIdVersion, int bookCertVersion, String bookCert, long expiryTime) {
        this.deviceIdVersion = deviceIdVersion;
        this.bookCertVersion = bookCertVersion;
        this.bookCert = bookCert == null ? "" : bookCert;
        this.expiryTime = expiryTime;
    }

    public BookDrmInfo(String serialized) throws JSONException {
        JSONObject json = new JSONObject(serialized);
        deviceIdVersion = json.optInt("device_id_version", 0);
        bookCertVersion = json.optInt("book_cert_version", 0);
        bookCert = json.optString("book_cert", "");
        expiryTime = json.optLong("expiry_time", 0);
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(bookCert);
    }

    public boolean isTimeCert() {
        return bookCertVersion == TIME_CERT_VERSION;
    }

    public boolean isDangDangCert() {
        return bookCert.startsWith(DANGDANG_CERT_PREFIX);
    }

    public boolean isDangDangFullCert() {
        return bookCert.startsWith(DANGDANG_FULL_CERT_PREFIX);
    }

    /**
     * The media id at the end of a third-party cert uri, or "" when the cert is not one.
     */
    public String getDangDangMediaId() {
        if (!isDangDangCert()) {
            return "";
        }
        String uri = getThirdPartyCertUri();
        int slash = uri.lastIndexOf('/');
        return slash < 0 ? "" : uri.substring(slash + 1);
    }

    public String getThirdPartyCertUri() {
        int lineEnd = bookCert.indexOf('\n');
        return lineEnd < 0 ? bookCert : bookCert.substring(0, lineEnd);
    }

    public String getThirdPartyCertBody() {
        int lineEnd = bookCert.indexOf('\n');
        return lineEnd < 0 ? "" : bookCert.substring(lineEnd + 1);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("device_id_version", deviceIdVersion);
        json.put("book_cert_version", bookCertVersion);
        json.put("book_cert", bookCert);
        json.put("expiry_time", expiryTime);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BookDrmInfo)) {
            return false;
        }
        BookDrmInfo that = (BookDrmInfo) o;
        return deviceIdVersion == that.deviceIdVersion && bookCertVersion == that.bookCertVersion
                && expiryTime == that.expiryTime && bookCert.equals(that.bookCert);
    }

    @Override
    public int hashCode() {
        return bookCert.hashCode() * 31 + bookCertVersion;
    }
}
