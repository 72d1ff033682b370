/*
 * Mutable book record that DkHomeImpl passes over the binder for shelf, recent, recommended and
 * single-book queries. Values are written and read in one fixed field order, and format holds one
 * of the BOOK_FORMAT constants.
 */
package com.evlerio.home.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class DkHomeBookInfo implements Parcelable {

    public String title;

    public String bookId;

    public String author;

    /**
     * Recent and recommended books arrive with 0 here; shelf books carry the shelf item's
     * progress.
     */
    public float progress;

    public String coverLocalUri;

    public String onlineCoverUri;

    /**
     * DkHomeImpl fills this from the shelf item's last read time, and with zero for recent and
     * recommended books.
     */
    public long lasePurchasedTime;

    public int newChapterCount;

    /**
     * Defaults to BOOK_FORMAT_UNKOWN; the Parcel constructor and the public constructor both
     * overwrite it.
     */
    public int format = 0;

    public static final int BOOK_FORMAT_UNKOWN = 0;

    public static final int BOOK_FORMAT_EPUB = 1;

    public static final int BOOK_FORMAT_TXT = 2;

    public static final int BOOK_FORMAT_PDF = 3;

    public static final int BOOK_FORMAT_SBK = 4;

    public static final int BOOK_FORMAT_ABK = 5;

    /**
     * Private, so other code obtains parceled instances through CREATOR; the field order must
     * mirror writeToParcel exactly, including the float, long and int widths.
     */
    private DkHomeBookInfo(Parcel in) {
        title = in.readString();
        bookId = in.readString();
        author = in.readString();
        progress = in.readFloat();
        coverLocalUri = in.readString();
        onlineCoverUri = in.readString();
        lasePurchasedTime = in.readLong();
        newChapterCount = in.readInt();
        format = in.readInt();
    }

    public static final Creator<DkHomeBookInfo> CREATOR = new Creator<DkHomeBookInfo>() {
        @Override
        public DkHomeBookInfo createFromParcel(Parcel in) {
            return new DkHomeBookInfo(in);
        }

        @Override
        public DkHomeBookInfo[] newArray(int size) {
            return new DkHomeBookInfo[size];
        }
    };

    public DkHomeBookInfo(String title,
                          String bookId,
                          String author,
                          float progress,
                          String coverLocalUri,
                          String onlineCoverUri,
                          long lasePurchasedTime,
                          int newChapterCount,
                          int format) {
        this.title = title;
        this.bookId = bookId;
        this.author = author;
        this.progress = progress;
        this.coverLocalUri = coverLocalUri;
        this.onlineCoverUri = onlineCoverUri;
        this.lasePurchasedTime = lasePurchasedTime;
        this.newChapterCount = newChapterCount;
        this.format = format;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads; a new field needs the same position on
     * both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(bookId);
        dest.writeString(author);
        dest.writeFloat(progress);
        dest.writeString(coverLocalUri);
        dest.writeString(onlineCoverUri);
        dest.writeLong(lasePurchasedTime);
        dest.writeInt(newChapterCount);
        dest.writeInt(format);
    }
}
