/*
 * Feed item for one audio book inside an ad. setData copies the AudioBook's fields into the
 * BookItem fields and into the audio-only fields, then picks a tag that getLabel and
 * getLabelBgResId turn into label text and a background. getPrice builds the price text, and
 * areContentsTheSame adds the audio fields to the base comparison.
 */
package com.evlerio.reader.ui.store.audio.data;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.BookTag;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.AudioBook;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.store.R;

public class AudioBookItem extends BookItem {
    private BookTag bookTag;
    public boolean isQuality;
    public boolean isVip;
    public int chapterPrice;
    public String special;

    public int playCount;

    public AudioBookItem(@NonNull AudioBook book, String refName, Advertisement ad, int posInAd) {
        super(refName, ad, posInAd);
        setData(book);
    }

    /**
     * Any Data given here is cast to AudioBook, so other Data types throw ClassCastException.
     */
    @Override
    public void setData(Data data) {
        setData((AudioBook) data);
    }

    public void setData(AudioBook book) {
        coverUrl = book.cover;
        title = book.title;
        summary = book.summary;
        // Only the first category's label is used; with no categories, category keeps whatever
        // value it already had.
        if (book.firstCategories != null && book.firstCategories.size() > 0) {
            category = book.firstCategories.get(0).label;
        }
        chapterCount = book.chapterCount;
        authors = book.authors;
        playCount = book.playCount;
        id = book.audioId;
        isQuality = book.isQuality();
        // Only a vipStatus of exactly 1 counts as VIP.
        isVip = (book.vipStatus == 1);
        chapterPrice = book.chapterPrice;
        special = book.special;
        adType = 100000;
        // The tag is looked up last, from this item, so that it sees the fields set above; hideTag
        // can then drop it.
        bookTag = BookTag.getBookTag(this);
        if (bookTag != null && hideTag(bookTag)) {
            bookTag = null;
        }
    }

    @Override
    public String getLabel(Context context) {
        return null == bookTag ? "" : context.getString(bookTag.tagId);
    }

    @Override
    public int getLabelBgResId(Context context) {
        return null == bookTag ? 0 : bookTag.drawableId;
    }

    /**
     * A non-empty special wins and gets the yuan unit, so special 9.9 gives 9.9 followed by that
     * unit; otherwise a chapterPrice of 5 gives 5, the cash unit, a slash and the chapter word; a
     * price of zero or less gives an empty string.
     */
    public String getPrice(Context context) {
        if (!TextUtils.isEmpty(special)) {
            return special + context.getString(R.string.general__shared__unit_yuan);
        } else if (chapterPrice > 0) {
            return chapterPrice + context.getString(R.string.general__shared__cash_unit) + "/" +
                    context.getString(R.string.general__shared__audio_chapter);
        } else {
            return "";
        }
    }

    /**
     * Beyond the base check, playCount, isVip, isQuality, chapterPrice and special are
     * compared.
     */
    @Override
    public boolean areContentsTheSame(FeedItem other) {
        if (!super.areContentsTheSame(other)) {
            return false;
        }

        if (!(other instanceof AudioBookItem)) {
            return false;
        }

        AudioBookItem audioBookItem = (AudioBookItem) other;
        return playCount == audioBookItem.playCount &&
                isVip == audioBookItem.isVip &&
                isQuality == audioBookItem.isQuality &&
                chapterPrice == audioBookItem.chapterPrice &&
                TextUtils.equals(special, audioBookItem.special);
    }
}
