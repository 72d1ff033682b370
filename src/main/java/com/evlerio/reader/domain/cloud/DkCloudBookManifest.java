package com.evlerio.reader.domain.cloud;

import com.evlerio.reader.domain.store.DkStoreCertification;

/**
 * What the cloud says to download for a purchased book: its revision, the full EPUB (uri and md5),
 * the OPF for reading piece by piece, and the book's certificate.
 */
public class DkCloudBookManifest {
    private final String mBookUuid;
    private final String mBookRevision;
    private final String mBookUri;
    private final String mBookMd5;
    private final String mOpfUri;
    private final String mOpfMd5;
    private final DkStoreCertification mCertification;

    public DkCloudBookManifest(String bookUuid, String bookRevision, String bookUri, String bookMd5, String opfUri,
                               String opfMd5, DkStoreCertification certification) {
        mBookUuid = bookUuid;
        mBookRevision = bookRevision == null ? "" : bookRevision;
        mBookUri = bookUri == null ? "" : bookUri;
        mBookMd5 = bookMd5 == null ? "" : bookMd5;
        mOpfUri = opfUri == null ? "" : opfUri;
        mOpfMd5 = opfMd5 == null ? "" : opfMd5;
        mCertification = certification;
    }

    public String getBookUuid() {
        return mBookUuid;
    }

    public String getBookRevision() {
        return mBookRevision;
    }

    public String getBookUri() {
        return mBookUri;
    }

    public String getBookMd5() {
        return mBookMd5;
    }

    public String getOpfUri() {
        return mOpfUri;
    }

    public String getOpfMd5() {
        return mOpfMd5;
    }

    public DkStoreCertification getBookCertification() {
        return mCertification;
    }
}
