package com.evlerio.reader.ui.store.data.cms;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A comic as a CMS item.
 */
public class ComicBook extends Data {
    @SerializedName("comic_id")
    public String comic_id;
    @SerializedName("title")
    public String title;
    @SerializedName("authors")
    public String authors;
    @SerializedName("cover")
    public String cover;
    @SerializedName("cover_big")
    public String cover_big;
    @SerializedName("summary")
    public String summary;
    @SerializedName("chapter_count")
    public int chapterCount;
    @SerializedName("vip_status")
    public int vipStatus;
    @SerializedName("first_categories")
    public List<Categorie> firstCategories;
    @SerializedName("categories")
    public List<Categorie> categories;
    @SerializedName("extend")
    public Extend extend;
}
