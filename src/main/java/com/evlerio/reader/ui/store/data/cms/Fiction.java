package com.evlerio.reader.ui.store.data.cms;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A serial fiction as a CMS item.
 */
public class Fiction extends Data {
    @SerializedName("fiction_id")
    public String fictionId;
    @SerializedName("title")
    public String title;
    @SerializedName("authors")
    public String authors;
    @SerializedName("cover")
    public String cover;
    @SerializedName("summary")
    public String summary;
    @SerializedName("chapter_count")
    public int chapterCount;
    @SerializedName("word_count")
    public int wordCount;
    @SerializedName("price")
    public int price;
    @SerializedName("has_ad")
    public int hasAd;
    @SerializedName("limited_time")
    public long limitedTime;
    @SerializedName("allow_free_read")
    public int allowFreeRead;
    @SerializedName("vip_status")
    public int vipStatus;
    @SerializedName("vip_end")
    public long vipEnd;
    @SerializedName("allow_discount")
    public String allowDiscount;
    @SerializedName("finish")
    public boolean finish;
    @SerializedName("trace_id")
    public String traceId;
    @SerializedName("qmss_popular")
    public int qmssPopular;
    @SerializedName("qmss_score")
    public double qmssScore;
    @SerializedName("score")
    public double score;
    @SerializedName("reason")
    public String reason;
    @SerializedName("hot")
    public int hot;
    @SerializedName("updated")
    public long updated;
    @SerializedName("dkfree_new_tags")
    public List<String> dkfreeNewTags;
    @SerializedName("categories")
    public List<Categorie> categories;
}
