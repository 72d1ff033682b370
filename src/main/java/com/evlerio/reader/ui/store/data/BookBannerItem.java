/*
 * Builds a banner for one book advertisement. It splits the ad description into up to three lines
 * and takes the author and cover from the given BookItem. The background drawable and text color
 * come from two static tables keyed by ad.extend.bannerImg.
 */
package com.evlerio.reader.ui.store.data;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.store.R;

public class BookBannerItem extends AdItem {
    public final BookItem mBookItem;
    public String desc1 = "";
    public String desc2 = "";
    public String desc3 = "";
    public final String author;
    public final String coverUrl;

    public final int colorId;
    public final int bgResId;
    /**
     * Filled once in the static block and shared by every instance; keys 1 to 6 map to drawables
     * and colors.
     */
    static final SparseArray<Integer> sBgMap = new SparseArray<>();
    static final SparseArray<Integer> sColorMap = new SparseArray<>();

    static {
        sBgMap.put(1, R.drawable.store__feed_banner_book_bg1);
        sBgMap.put(2, R.drawable.store__feed_banner_book_bg2);
        sBgMap.put(3, R.drawable.store__feed_banner_book_bg3);
        sBgMap.put(4, R.drawable.store__feed_banner_book_bg4);
        sBgMap.put(5, R.drawable.store__feed_banner_book_bg5);
        sBgMap.put(6, R.drawable.store__feed_banner_book_bg6);

        sColorMap.put(1, R.color.store__feed_banner_book_color1);
        sColorMap.put(2, R.color.store__feed_banner_book_color2);
        sColorMap.put(3, R.color.store__feed_banner_book_color3);
        sColorMap.put(4, R.color.store__feed_banner_book_color4);
        sColorMap.put(5, R.color.store__feed_banner_book_color5);
        sColorMap.put(6, R.color.store__feed_banner_book_color6);
    }

    public BookBannerItem(@NonNull Advertisement ad, String pageTrackInfo, BookItem bookItem) {
        super(ad, pageTrackInfo);
        this.mBookItem = bookItem;
        if (this.desc != null) {
            // Lines beyond the third are ignored and missing ones stay empty, so "a\nb" gives
            // desc1 "a", desc2 "b" and desc3 "".
            String[] temp = this.desc.split("\n");
            for (int i = 0; i < temp.length; i++) {
                switch (i) {
                    case 0:
                        desc1 = temp[i];
                        break;
                    case 1:
                        desc2 = temp[i];
                        break;
                    case 2:
                        desc3 = temp[i];
                        break;
                }
            }
        }
        // bookItem is dereferenced here, so it must be non-null.
        this.author = bookItem.authors;
        this.coverUrl = bookItem.coverUrl;
        // bannerImg values 1 to 6 are mapped. Any other value falls back to the entry for 1.
        this.bgResId = sBgMap.get(ad.extend.bannerImg, sBgMap.get(1));
        this.colorId = sColorMap.get(ad.extend.bannerImg, sColorMap.get(1));
    }
}
