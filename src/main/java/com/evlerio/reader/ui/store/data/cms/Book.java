package com.evlerio.reader.ui.store.data.cms;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A published book as a CMS item (keys as in the book detail reply).
 */
public class Book extends Data {
    @SerializedName("book_id")
    public String bookId;
    @SerializedName("title")
    public String title;
    @SerializedName("authors")
    public String authors;
    @SerializedName("cover")
    public String cover;
    @SerializedName("summary")
    public String summary;
    @SerializedName("price")
    public double price;
    @SerializedName("new_price")
    public double newPrice;
    @SerializedName("score")
    public double score;
    @SerializedName("vip_status")
    public int vipStatus;
    @SerializedName("vip_end")
    public long vipEnd;
    @SerializedName("main_tag")
    public String mainTag;
    @SerializedName("du")
    public String du;
    @SerializedName("category_name")
    public String categoryName;
    @SerializedName("categories")
    public List<PubCategory> categories;
    @SerializedName("has_ad")
    public int hasAd;
    @SerializedName("sp_end_time")
    public long spEndTime;
    @SerializedName("sp_end_price")
    public double spEndPrice;
    @SerializedName("limited_time")
    public long limitedTime;
    @SerializedName("allow_free_read")
    public int allowFreeRead;
    @SerializedName("trace_id")
    public String traceId;
    @SerializedName("word_count")
    public long wordCount;
    @SerializedName("reason")
    public String reason;
}
