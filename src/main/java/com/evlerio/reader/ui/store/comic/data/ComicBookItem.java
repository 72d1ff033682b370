/*
 * Turns one ComicBook record into a feed item that the comic view holders read. setData copies the
 * id, cover, title, summary, authors and chapter count, then derives the first-level category, a
 * joined label string and the display options from the extend block. It also sets adType and works
 * out a book tag. areContentsTheSame extends the base comparison with the comic-only fields, so
 * the feed can tell when a row must be redrawn.
 */
package com.evlerio.reader.ui.store.comic.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.BookTag;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Categorie;
import com.evlerio.reader.ui.store.data.cms.ComicBook;
import com.evlerio.reader.ui.store.data.cms.Data;

public class ComicBookItem extends BookItem {
    /**
     * Set by setData from BookTag.getBookTag, and cleared to null when hideTag rejects it.
     */
    private BookTag bookTag;
    /**
     * Never null after construction, because setData only replaces it with a non-empty value. The
     * view holders call showInfo.equals directly.
     */
    public String showInfo = "";
    /**
     * Also non-null by the same rule. Horizontal1ComicViewHolder calls layout.equals("rank")
     * without a null check.
     */
    public String layout = "";
    public int bookInfo;
    public int vipStatus;
    public String coverBigUrl;
    public String categoryAll;



    public ComicBookItem(@NonNull ComicBook data, String mark, Advertisement advertisement, int index) {
        super(mark, advertisement, index);
        setData(data);
    }

    @Override
    public void setData(Data data) {
        setData((ComicBook) data);
    }

    public void setData(ComicBook data) {
        this.id = data.comic_id; //漫画id
        this.coverUrl = data.cover;//封面地址
        this.title = data.title; //漫画名称
        this.summary = data.summary; //漫画描述
        // Only the first first-level category is used. With a null or empty list, category keeps
        // whatever value it already had.
        if (data.firstCategories != null && data.firstCategories.size() > 0)
            this.category = data.firstCategories.get(0).label; //一级分类
        this.authors = data.authors; //作者
        this.chapterCount = data.chapterCount; //总章节数量
        this.coverBigUrl = data.cover_big; //大封面URL
        // Each label is followed by one space, so labels "A" and "B" give "A B " with a trailing
        // space. With no categories the result is an empty string, never null.
        StringBuilder tempSB = new StringBuilder();
        if (data.categories != null && data.categories.size() > 0) {
            for (Categorie c : data.categories) {
                tempSB.append(c.label);
                tempSB.append(" ");
            }
        }
        this.categoryAll = tempSB.toString();
        if (data.extend != null) {//扩展字段
            if (!TextUtils.isEmpty(data.extend.showInfo))
                showInfo = data.extend.showInfo;
            if (!TextUtils.isEmpty(data.extend.layout))
                layout = data.extend.layout; //rank排名
            // Copied even when it is zero. When extend is null, bookInfo, showInfo and layout keep
            // their earlier values.
            bookInfo = data.extend.bookInfo;//书籍描述

        }

        this.vipStatus = data.vipStatus;  //vip标识

        this.adType = 10000; // 将这一项设置为漫画类别

        // Must run last, after every field above is set, because getBookTag is given this whole
        // item to read.
        this.bookTag = BookTag.getBookTag(this);
        if (this.bookTag != null && this.hideTag(this.bookTag)) {
            this.bookTag = null;
        }
    }

    /**
     * Adds the comic-only fields to the base comparison. vipStatus and bookTag are not compared
     * here.
     */
    @Override
    public boolean areContentsTheSame(FeedItem other) {
        if (!super.areContentsTheSame(other)) {
            return false;
        }
        if (!(other instanceof ComicBookItem)) {
            return false;
        }
        ComicBookItem otherComicBookItem = (ComicBookItem) other;
        return bookInfo == otherComicBookItem.bookInfo
                && TextUtils.equals(showInfo, otherComicBookItem.showInfo)
                && TextUtils.equals(categoryAll, otherComicBookItem.categoryAll)
                && TextUtils.equals(layout, otherComicBookItem.layout)
                && TextUtils.equals(coverBigUrl, otherComicBookItem.coverBigUrl);
    }
}
