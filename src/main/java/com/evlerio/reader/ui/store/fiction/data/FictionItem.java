/*
 * Holds one book in the store feed, flattened from a Fiction record. setData copies and normalises
 * the fields, choosing a tag, adjusting scores and picking a category. The getters then build the
 * strings the views show. mShowInfos comes from the advertisement and decides which parts
 * getDetailInfo joins, and in what order. areContentsTheSame compares the copied values so that
 * list diffing can tell when a row must be redrawn.
 */
package com.evlerio.reader.ui.store.fiction.data;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.common.PublicFunc;
import com.evlerio.reader.ui.store.BookTag;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Categorie;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.data.cms.Fiction;
import com.evlerio.store.R;

import java.util.Arrays;
import java.util.List;

public class FictionItem extends BookItem {
    public int wordCount;
    public int price;
    public boolean hasAd;
    public boolean allowFreeRead;
    public boolean isVip;
    public long limitedTime;
    public long vipEnd;
    public boolean allowDiscount;
    public boolean isFinish;

    /**
     * Ordered list of info types such as "price" or "count"; unknown types are ignored by
     * getDetailInfo.
     */
    protected String[] mShowInfos;

    private BookTag bookTag;

    public int qmssPopular;
    public String reason;

    public int hot;
    public double score;
    public double qmssScore;
    public List<String> dkfreeNewTags;

    public long updated;

    public FictionItem(@NonNull Fiction fiction, String trackRef, Advertisement advertisement, int type) {
        super(trackRef, advertisement, type);
        // setData runs before mShowInfos is assigned, so nothing called from it may rely on
        // mShowInfos.
        setData(fiction);
        this.mShowInfos = advertisement.getShowInfoTypes();
        this.adType = 100;
    }

    @Override
    public void setData(Data item) {
        // Casts without a check; passing any Data that is not a Fiction throws ClassCastException.
        setData((Fiction) item);
    }

    public void setData(Fiction fiction) {
        this.id = fiction.fictionId;
        this.coverUrl = fiction.cover;
        this.title = fiction.title;
        this.summary = fiction.summary;
        this.chapterCount = fiction.chapterCount;
        this.authors = fiction.authors;
        this.wordCount = fiction.wordCount;
        this.price = fiction.price;
        this.hasAd = fiction.hasAd == 1;
        // The L suffix makes the multiplication use long arithmetic, so a large source value
        // cannot overflow int.
        this.limitedTime = fiction.limitedTime * 1000L;
        this.allowFreeRead = fiction.allowFreeRead == 1;
        this.isVip = fiction.vipStatus > 0;
        this.vipEnd = fiction.vipEnd;
        // Accepts "1", or "true" in any case. Null or any other string gives false.
        this.allowDiscount = "1".equals(fiction.allowDiscount) || "true".equalsIgnoreCase(fiction.allowDiscount);
        this.isFinish = fiction.finish;
        traceId = fiction.traceId;
        qmssPopular = fiction.qmssPopular;
        reason = fiction.reason;

        hot = fiction.hot;
        updated = fiction.updated;

        // This needs the instance, so it must come after the fields above are set. When hideTag
        // says so, the tag is dropped and the label methods return empty values.
        bookTag = BookTag.getBookTag(this);
        if (bookTag != null && hideTag(bookTag)) {
            bookTag = null;
        }
        score = formatScore(fiction.score);
        qmssScore = formatQmssScore(fiction.qmssScore);

        dkfreeNewTags = fiction.dkfreeNewTags;
        updateCategory(fiction);
    }

    @Override
    public void ensureShowInfo() {
        if (mShowInfos == null || mShowInfos.length == 0) {
            // With no configured types, the detail line falls back to the word count alone.
            mShowInfos = new String[]{"count"};
        }
    }

    @Override
    public String getLabel(Context context) {
        if (bookTag == null) {
            return "";
        }
        return context.getString(bookTag.tagId);
    }

    @Override
    public int getLabelBgResId(Context context) {
        if (bookTag == null) {
            return 0;
        }
        return bookTag.drawableId;
    }

    @Override
    public String getDetailInfo(Context context, boolean needExtendedInfo) {
        StringBuilder sb = new StringBuilder();
        if (mShowInfos != null) {
            for (int i = 0; i < mShowInfos.length; i++) {
                String info = null;
                String type = mShowInfos[i];
                if ("price".equalsIgnoreCase(type)) {
                    info = getPriceText(context);
                } else if ("count".equalsIgnoreCase(type)) {
                    info = getWordCountText(context);
                } else if ("category".equalsIgnoreCase(type)) {
                    info = category;
                } else if ("score".equalsIgnoreCase(type)) {
                    info = getScoreText(context);
                } else if ("popular".equalsIgnoreCase(type)) {
                    info = getPopularText(context);
                }
                if (!TextUtils.isEmpty(info)) {
                    if (sb.length() > 0) {
                        sb.append(" · ");
                    }
                    sb.append(info);
                }
            }
        }
        return sb.toString();
    }

    public String getPriceText(Context context) {
        String info = "";
        if (price > 0) {
            info = context.getString(R.string.store__fiction_detail_price_format, price);
        } else {
            info = context.getString(R.string.store__shared__free);
        }
        return info;
    }

    /**
     * Three bands are used. 9500 gives "9500" with the word unit, and 25000 gives "2.5" with the
     * ten-thousand unit. From 1000000 up, integer division drops the decimal, so 1234567 gives
     * "123". The %.1f format follows the default locale.
     */
    public String getWordCountText(Context context) {
        String info;
        if (wordCount <= 0) {
            //do not display any words
            info = "";
        } else if (wordCount < 10000) {
            info = wordCount + context.getString(R.string.store__shared__word_count);
        } else if (wordCount < 1000000) {
            info = String.format("%.1f", wordCount / 10000.0)
                    + context.getString(R.string.store__shared__word_count_tenthousand);
        } else {
            info = wordCount / 10000 + context.getString(R.string.store__shared__word_count_tenthousand);
        }
        return info;
    }

    public String getPopularText(Context context) {
        String popular;
        // Only values above 10000 use the big format: 15000 passes 1.5f, while exactly 10000 still
        // uses the plain count format.
        if (qmssPopular > 10000) {
            popular = context.getResources().getString(R.string.store__fiction_detail_read_format_big,
                    (float) qmssPopular / 10000);
        } else {
            popular = context.getResources().getString(R.string.store__fiction_detail_read_format, qmssPopular);
        }
        return popular;
    }

    public String getScoreText(Context context) {
        if (score > 0) {
            return String.format("%.1f", score) + context.getString(R.string.general__shared__score_unit);
        }
        return "";
    }

    /**
     * Each tag is followed by " · ", then the finished or serializing label. The word count is
     * appended only when it is non-empty.
     */
    public String getCategoryAppendText(Context context) {
        StringBuilder sb = new StringBuilder();
        if (dkfreeNewTags != null) {
            for (int i = 0; i < dkfreeNewTags.size(); i++) {
                sb.append(dkfreeNewTags.get(i)).append(" · ");
            }
        }
        if (isFinish) {
            sb.append(context.getString(R.string.store__shared__finish));
        } else {
            sb.append(context.getString(R.string.store__shared__serialize));
        }
        String wordCountText = getWordCountText(context);
        if (!TextUtils.isEmpty(wordCountText)) {
            sb.append(" · ").append(wordCountText);
        }
        return sb.toString();
    }

    private void updateCategory(Fiction fiction) {
        if (fiction.categories != null && fiction.categories.size() > 0) {
            for (Categorie categorie : fiction.categories) {
                // Takes the label of the first category whose id is at least 1000000. If none
                // matches, category keeps whatever value it already had.
                if (categorie.categoryId >= 1000000) {
                    category = categorie.label;
                    break;
                }
            }
        }
    }

    /**
     * Scores of 2 or more are raised by 0.5 and capped at 10, so 7.8 becomes 8.3 and 9.7 becomes
     * 10. Anything lower becomes 0, and getScoreText then shows nothing.
     */
    private double formatScore(double score) {
        if (score >= 2) {
            score = Math.min(score + 0.5, 10);
            return score;
        } else {
            return 0;
        }
    }

    private double formatQmssScore(double qmssScore) {
        // Rounds to one decimal place: 8.26 becomes 82.6, rounds to 83, and divides back to 8.3.
        // The 10.0 keeps the division in floating point.
        qmssScore = Math.round(qmssScore * 10) / 10.0;
        return qmssScore;
    }
    @Override
    public boolean areContentsTheSame(FeedItem other) {
        if (!super.areContentsTheSame(other)) {
            return false;
        }

        if (!(other instanceof FictionItem)) {
            return false;
        }
        FictionItem otherItem = (FictionItem) other;
        // The show-info arrays are compared element by element, and the tag lists through
        // PublicFunc.objectEquals. Scores are compared after normalisation, so raw values that
        // round alike count as equal.
        return this.wordCount == otherItem.wordCount
                && this.price == otherItem.price
                && this.hasAd == otherItem.hasAd
                && this.allowFreeRead == otherItem.allowFreeRead
                && this.isVip == otherItem.isVip
                && this.limitedTime == otherItem.limitedTime
                && this.vipEnd == otherItem.vipEnd
                && this.allowDiscount == otherItem.allowDiscount
                && this.isFinish == otherItem.isFinish
                && Arrays.equals(this.mShowInfos, otherItem.mShowInfos)
                && this.score == otherItem.score
                && this.hot == otherItem.hot
                && this.qmssScore == otherItem.qmssScore
                && this.qmssPopular == otherItem.qmssPopular
                && PublicFunc.objectEquals(this.dkfreeNewTags, otherItem.dkfreeNewTags)
                && this.updated == otherItem.updated;
    }
}
