/*
 * Feed entry for a book-subject advertisement that shows one cover. The constructor picks the
 * cover from the advertisement's data, and bookId and traceId with it, using either the first book
 * or a random one. getTrackValue builds a tracking string from those values. The diff check
 * compares only the cover url beyond the base check.
 */
package com.evlerio.reader.ui.store.book.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Book;
import com.evlerio.reader.ui.store.data.cms.Data;

import java.util.Random;

public class BookSubjectItem extends AdItem {
    public String coverUrl;
    public int isRandom;
    public int adType;

    public String bookId;
    public String traceId;
    public int adIndex;

    @Override
    public String getTrackValue() {
        // With adIndex 2, adType 1 and bookId "77" this reads "pos:<track>.10_2-<adId>*cnt:1_77".
        // "*trace_id:<traceId>" is appended only when traceId has text.
        String result = "pos:"+track+".10_" + adIndex + "-"+adId +"*cnt:"+ adType +"_" + bookId ;
        if(!TextUtils.isEmpty(traceId)){
            result += "*trace_id:"+traceId;
        }
        return result;
    }

    /**
     * getCoverUrl sets bookId and traceId while it picks a book, so both stay null whenever no
     * cover is found.
     */
    public BookSubjectItem(@NonNull Advertisement advertisement, int isRandom, String pageTrackInfo, int adIndex) {
        super(advertisement, pageTrackInfo);
        this.isRandom = isRandom;
        this.coverUrl = getCoverUrl(advertisement, isRandom);
        this.adIndex = adIndex;
        this.adType = 1; // 1代表书籍广告
    }

    /**
     * A nested Advertisement as first entry is unwrapped by recursing on it; otherwise the first
     * entry must be a Book. A single entry or randomMod 0 returns the first book. randomMod 1 with
     * several entries returns a random one, and any other randomMod returns null.
     */
    private String getCoverUrl(Advertisement advertisement, int randomMod) {
        if (advertisement.dataInfo == null || advertisement.dataInfo.datas == null || advertisement.dataInfo.datas.size() == 0) {
            return null;
        }
        Data data = advertisement.dataInfo.datas.get(0);
        if (data == null) {
            return null;
        }
        if (data instanceof Advertisement) {
            return getCoverUrl((Advertisement) data, randomMod);
        }
        if (!(data instanceof Book)) {
            return null;
        }
        Book book = (Book) advertisement.dataInfo.datas.get(0);
        if (advertisement.dataInfo.datas.size() == 1) {
            this.bookId = book.bookId;
            this.traceId = book.traceId;
            return book.cover;
        } else if (randomMod == 0) {
            this.bookId = book.bookId;
            this.traceId = book.traceId;
            return book.cover;
        } else if (advertisement.dataInfo.datas.size() > 1 && randomMod == 1) {
            int size = advertisement.dataInfo.datas.size();
            // nextInt(size) yields 0 to size-1, so any entry, the first included, can be picked. A
            // pick that is not a Book returns null and leaves bookId and traceId unset.
            int randomPos = new Random().nextInt(size);
            data = advertisement.dataInfo.datas.get(randomPos);
            if (data instanceof Book) {
                book =  (Book) data;
                this.bookId = book.bookId;
                this.traceId = book.traceId;
                return book.cover;
            }
        }
        return null;
    }

    @Override
    public boolean areContentsTheSame(FeedItem newItem) {
        if (!super.areContentsTheSame(newItem)) {
            return false;
        }
        if (!(newItem instanceof BookSubjectItem)) {
            return false;
        }
        BookSubjectItem item = (BookSubjectItem) newItem;
        // Entries with the same cover url count as the same even if bookId differs.
        return TextUtils.equals(coverUrl, item.coverUrl);
    }
}
