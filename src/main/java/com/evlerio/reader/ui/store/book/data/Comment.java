package com.evlerio.reader.ui.store.book.data;

import com.evlerio.reader.ui.store.data.cms.Data;
import com.google.gson.annotations.SerializedName;

/**
 * A highlighted review with the book it is on (the best-comment reply).
 */
public class Comment extends Data {
    @SerializedName("comment_id")
    public long id;
    @SerializedName("book_id")
    public String book_id;
    @SerializedName("book_title")
    public String book_title;
    @SerializedName("book_author")
    public String book_author;
    @SerializedName("book_cover")
    public String book_cover;
    @SerializedName("score")
    public double score;
    @SerializedName("score_count")
    public int score_count;
    @SerializedName("author")
    public long author;
    @SerializedName("author_nick")
    public String author_nick;
    @SerializedName("author_icon")
    public String author_icon;
    @SerializedName("content")
    public String content;
    @SerializedName("create_time")
    public long create_time;
}
