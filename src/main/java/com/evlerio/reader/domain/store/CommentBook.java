package com.evlerio.reader.domain.store;

/**
 * A book a review or a recommendation refers to.
 */
public class CommentBook {
    public String mBookUuid = "";
    public String mTitle = "";
    public String mCoverUri = "";
    public String mAuthors = "";
    /**
     * The text of the review on the book (empty for a plain recommendation).
     */
    public String mContent = "";

    public CommentBook() {
    }
}
