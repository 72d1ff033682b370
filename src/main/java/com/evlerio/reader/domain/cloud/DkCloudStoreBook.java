package com.evlerio.reader.domain.cloud;

import android.text.TextUtils;

import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.store.DkCloudStoreBookInfo;
import com.evlerio.reader.domain.store.DkStoreBookSourceType;

import java.text.Collator;

/**
 * A store book the user owns: the book's facts (uuid, title, cover, authors, editors), when it
 * was bought and last updated (seconds), how it came (bought, gift) and its label groups.
 */
public abstract class DkCloudStoreBook extends DkCloudBook {
    protected DkCloudStoreBookInfo mInfo;
    protected DkStoreBookSourceType mSourceType = DkStoreBookSourceType.NORMAL;
    protected String[][] mLabels = new String[0][];

    protected DkCloudStoreBook(DkCloudStoreBookInfo info) {
        mInfo = info == null ? new DkCloudStoreBookInfo() : info;
    }

    public String getBookUuid() {
        return mInfo.mBookUuid;
    }

    @Override
    public String getTitle() {
        return mInfo.mTitle;
    }

    public String getCoverUri() {
        return mInfo.mCoverUri;
    }

    public String getAuthorLine() {
        return mInfo.mAuthors == null ? "" : TextUtils.join(" ", mInfo.mAuthors);
    }

    public String getEditorLine() {
        return mInfo.mEditors == null ? "" : TextUtils.join(" ", mInfo.mEditors);
    }

    public String getOrderUuid() {
        return mInfo.mOrderUuid;
    }

    public long getPurchaseTimeInSeconds() {
        return mInfo.getPurchaseTimeInSeconds();
    }

    public long getUpdateTimeInSeconds() {
        return mInfo.mUpdateTime;
    }

    public DkStoreBookSourceType getBookSourceType() {
        return mSourceType;
    }

    public void setBookSourceType(DkStoreBookSourceType type) {
        mSourceType = type == null ? DkStoreBookSourceType.NORMAL : type;
    }

    public String[][] getLabels() {
        return mLabels;
    }

    @Override
    public DkCloudBookFormat getBookType() {
        if (Book.checkAudioId(getBookUuid())) {
            return DkCloudBookFormat.AUDIO;
        } else if (Book.checkComicId(getBookUuid())) {
            return DkCloudBookFormat.COMIC;
        } else if (Book.checkFictionId(getBookUuid())) {
            return DkCloudBookFormat.SERIAL;
        }
        return DkCloudBookFormat.EPUB;
    }

    public int compareNameTo(Collator collator, DkCloudStoreBook other) {
        return collator.compare(getTitle(), other.getTitle());
    }

    /**
     * Newer purchases first.
     */
    public int comparePurchaseTimeTo(DkCloudStoreBook other) {
        return Long.compare(other.getPurchaseTimeInSeconds(), getPurchaseTimeInSeconds());
    }
}
