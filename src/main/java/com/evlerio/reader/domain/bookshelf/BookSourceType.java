package com.evlerio.reader.domain.bookshelf;

/**
 * Where a shelf book comes from, as the int that Book.getBookSourceType returns and the cloud
 * shelf stores: -1 local file, 0 purchased store book, 1 purchased fiction, 2 store book in its
 * other form, 3 the user's cloud storage.
 */
public class BookSourceType {
    public static final int UNKNOWN = -1;
    public static final int DK_BOOK = 0;
    public static final int DK_FICTION = 1;
    public static final int DK_OTHER = 2;
    public static final int MI_CLOUD = 3;

    /**
     * The source types that the cloud shelf and the cloud read history keep.
     */
    public static final int[] mSupportedBookSourceTypes = new int[]{DK_BOOK, DK_FICTION, MI_CLOUD};

    private BookSourceType() {
    }

    /**
     * True for the books of the app's own store (books and fictions).
     */
    public static boolean isFromEvleRio(int bookSourceType) {
        return bookSourceType == DK_BOOK || bookSourceType == DK_FICTION || bookSourceType == DK_OTHER;
    }
}
