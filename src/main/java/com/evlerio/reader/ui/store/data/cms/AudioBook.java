package com.evlerio.reader.ui.store.data.cms;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An audio book as a CMS item.
 */
public class AudioBook extends Data {
    @SerializedName("audio_id")
    public String audioId;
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
    @SerializedName("play_count")
    public int playCount;
    @SerializedName("vip_status")
    public int vipStatus;
    @SerializedName("chapter_price")
    public int chapterPrice;
    @SerializedName("special")
    public String special;
    @SerializedName("quality")
    public int quality;
    @SerializedName("first_categories")
    public List<Categorie> firstCategories;

    public boolean isQuality() {
        return quality == 1;
    }
}
