/*
 * Parcelable snapshot of one shelf book with plain public fields. It can be filled by the full
 * constructor, from a ShelfBookItem, by copying another BookInfo, or from a Parcel. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, title through
 * newChapterCount, or every later read lands in the wrong field.
 */
package com.evlerio.reader.services;

import android.os.Parcel;
import android.os.Parcelable;

public class BookInfo implements Parcelable {

    public String  title;

    public String  bookId;

    public String  author;

    public float   progress;

    public String  coverLocalUri;

    public String  onlineCoverUri;

    /**
     * Filled from ShelfBookItem.lastReadTime by the conversion constructor, and from the matching
     * argument elsewhere.
     */
    public long    lasePurchasedTime;

    public int     newChapterCount;

    public BookInfo(String title, String bookId,
            String author, float progress, String coverLocalUri,
            String onlineCoverUri, long lasePurchasedTime, int newChapterCount) {
        this.title = title;
        this.bookId = bookId;
        this.author = author;
        this.progress = progress;
        this.coverLocalUri = coverLocalUri;
        this.onlineCoverUri = onlineCoverUri;
        this.lasePurchasedTime = lasePurchasedTime;
        this.newChapterCount = newChapterCount;
    }

    /**
     * author is not set here and stays null. bookId comes from getValidBookId on the item's id, so
     * a null bookId on the item throws here.
     */
    public BookInfo(ShelfBookItem shelfBookItem) {
        this.title = shelfBookItem.title;
        this.bookId = shelfBookItem.bookId.getValidBookId();
        this.progress = shelfBookItem.progress;
        this.coverLocalUri = shelfBookItem.coverLocalUri;
        this.onlineCoverUri = shelfBookItem.onlineCoverUri;
        this.lasePurchasedTime = shelfBookItem.lastReadTime;
        this.newChapterCount = shelfBookItem.newChapterCount;
    }

    /**
     * Reads in the exact order writeToParcel writes: four strings and a float interleaved, then a
     * long and an int.
     */
    private BookInfo(Parcel in) {
        title = in.readString();
        bookId = in.readString();
        author = in.readString();
        progress = in.readFloat();
        coverLocalUri = in.readString();
        onlineCoverUri = in.readString();
        lasePurchasedTime = in.readLong();
        newChapterCount = in.readInt();
    }

    /**
     * Field-by-field copy. Strings are immutable and the rest are primitives, so later changes to
     * either object do not show in the other.
     */
    public BookInfo(BookInfo other) {
        this.title = other.title;
        this.bookId = other.bookId;
        this.author = other.author;
        this.progress = other.progress;
        this.coverLocalUri = other.coverLocalUri;
        this.onlineCoverUri = other.onlineCoverUri;
        this.lasePurchasedTime = other.lasePurchasedTime;
        this.newChapterCount = other.newChapterCount;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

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
    }

    public static final Creator<BookInfo> CREATOR = new Creator<BookInfo>() {
        @Override
        public BookInfo createFromParcel(Parcel in) {
            return new BookInfo(in);
        }

        @Override
        public BookInfo[] newArray(int size) {
            return new BookInfo[size];
        }
    };
}
