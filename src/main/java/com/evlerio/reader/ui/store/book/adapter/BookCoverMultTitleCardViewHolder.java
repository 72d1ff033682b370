/*
 * Binds a book card with a title, a subtitle, a third line and an author line on top of the titled
 * cover card. The third line is either passed in as a SpannableString or built from the item's
 * showInfoTypes. For the price, word count, score, popularity or category type, the first entry
 * that matches decides the text. Both bindView overloads store the item at once and defer the
 * binding until inflation, skipping it if the holder was rebound or recycled.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.data.cms.PubCategory;
import com.evlerio.store.R;

import java.text.DecimalFormat;

public class BookCoverMultTitleCardViewHolder extends BookCoverTitleCardViewHolder {
    /**
     * priceDf prints one or two decimals (12 gives "12.0", 9.99 gives "9.99"); df always prints
     * one (8.46 gives "8.5").
     */
    private static final DecimalFormat priceDf = new DecimalFormat("#0.0#");
    private static final DecimalFormat df = new DecimalFormat("#0.0");
    public TextView mSubtitleTv;
    public TextView mThirdtitleTv;
    public TextView mAuthorTv;

    BookCoverMultTitleCardViewHolder(View bookCardView) {
        super(bookCardView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mSubtitleTv = bookCardView.findViewById(R.id.store__feed_book_common_subtitle);
                mThirdtitleTv = bookCardView.findViewById(R.id.store__feed_book_common_thirdtitle);
                mAuthorTv = bookCardView.findViewById(R.id.store__feed_book_common_author);
            }
        });
    }

    public final void bindView(final BookInfoItem bookItem, final String title, final String subTitle, final SpannableString goldenTitle, final String authors) {
        mData = bookItem;
        mRecycled = false;
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                if (mData != bookItem || mRecycled) {
                    return;
                }
                onBindView(bookItem, title, subTitle, goldenTitle, authors);
            }
        });
    }
    /**
     * Unlike the overload above, this one takes no third title, so onBindView derives it from the
     * item's showInfoTypes.
     */
    public final void bindView(final BookInfoItem bookItem, final String title, final String subTitle, final String authors) {
        mData = bookItem;
        mRecycled = false;
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                if (mData != bookItem || mRecycled) {
                    return;
                }
                onBindView(bookItem, title, subTitle, authors);
            }
        });
    }

    protected void onBindView(BookInfoItem item, String title, String subTitle, SpannableString goldenTitle, String authors) {
        super.onBindView(item, title);

        if (null != mSubtitleTv){
            mSubtitleTv.setText(TextUtils.isEmpty(subTitle)? "":subTitle);
        }

        if (null != mThirdtitleTv){
            // TextUtils.isEmpty accepts any CharSequence, so a non-empty golden title is set with
            // its spans intact.
            mThirdtitleTv.setText(TextUtils.isEmpty(goldenTitle)? "":goldenTitle);
        }

        if (null != mAuthorTv){
            mAuthorTv.setText(TextUtils.isEmpty(authors)? "":authors);
        }
    }

    protected void onBindView(BookInfoItem item, String title, String subTitle, String authors) {
        onBindView(item, title, subTitle, buildThirdTitle(item), authors);
    }

    /**
     * A newPrice of exactly 0 means no discounted price. Price 12, newPrice 0 gives "12.0"
     * followed by the unit, with "12.0" at 17dip. Price 12, newPrice 9.9 gives "9.9 12.0" followed
     * by the unit: chars 0 to 3 are 17dip, and chars 4 to 8, "12.0", are struck through.
     */
    protected SpannableString buildPrice(double price, double newPrice) {
        String priceStr = priceDf.format(price);
        if (Double.compare(0,newPrice) == 0) {
            SpannableString priceBuilder = new SpannableString(priceStr + mContext.getResources().getString(R.string.general__shared__unit_yuan));
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(17, true);
            priceBuilder.setSpan(sizeSpan, 0, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return priceBuilder;
        } else {
            String newPriceStr = priceDf.format(newPrice);
            SpannableString priceBuilder = new SpannableString(newPriceStr + " " + priceStr + mContext.getResources().getString(R.string.general__shared__unit_yuan));
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(17, true);
            priceBuilder.setSpan(sizeSpan, 0, newPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            StrikethroughSpan spanStrikethrough = new StrikethroughSpan();
            // The strikethrough starts one char after the new price to skip the separating space
            // and ends just before the unit.
            priceBuilder.setSpan(spanStrikethrough, newPriceStr.length() + 1, priceStr.length() + newPriceStr.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return priceBuilder;
        }
    }

    // Text 类型 price,count,category,score, others
    private SpannableString buildThirdTitle(BookInfoItem item) {
        String[] showInfoTypes = item.getShowInfoTypes();
        return buildShowInfo(showInfoTypes, item);
    }

    /**
     * Types are tried in array order, and the first one that matches returns; "price" matches only
     * when price is above 0, so otherwise the search goes on to later entries. If nothing matches,
     * the result is an empty string.
     */
    private SpannableString buildShowInfo(String[] showInfoTypes, BookInfoItem item){
        for(String type: showInfoTypes) {
            if(type.equals("price") && item.price > 0) {
                return buildPrice(item.price, item.newPrice);
            }
            if(type.equals("count")) {
                // Below 10000 the raw count is shown. Below 1000000 it is shown in units of 10000
                // with one decimal, e.g. 123456 gives "12.3万字". Above that, integer division drops
                // the decimal, e.g. 2345678 gives "234万字".
                if(item.wordCount < 10000) {
                    return SpannableString.valueOf(item.wordCount + "字");
                } else if(item.wordCount < 1000000) {
                    return SpannableString.valueOf(df.format(item.wordCount / 10000f) + "万字");
                } else {
                    return SpannableString.valueOf(item.wordCount / 10000 + "万字");
                }
            }
            if(type.equals("score")) {
                // A score under 8 returns an empty string here and does not fall through to later
                // types.
                return SpannableString.valueOf(item.getScore() >= 8? df.format(item.getScore()) + mContext.getResources().getString(R.string.general__shared__score_unit) : "");
            }
            if(type.equals("popular")) {
                // The value is random in [5, 10) and is picked again on every bind, e.g. 0.5 gives
                // "7.5万人气".
                return SpannableString.valueOf(df.format(Math.random() * 5 + 5) + "万人气");
            }
            if(type.equals("category")) {
                String category = getCategory(item);
                // The score is kept only when it is 8 or higher. Category "X" with score 8.5 gives
                // "X · 8.5" plus the score unit; with score 7 it gives just "X".
                String score = item.getScore() >= 8? df.format(item.getScore()) : "";
                if(TextUtils.isEmpty(category)) {
                    category = score + mContext.getResources().getString(R.string.general__shared__score_unit);      // 如果没有分类弹出评分
                } else {
                    if(!TextUtils.isEmpty(score)) {
                        category = category + " · " + score + mContext.getResources().getString(R.string.general__shared__score_unit);
                    }
                }
                return SpannableString.valueOf(category);
            }
        }
        return new SpannableString("");
    }

    /**
     * Returns the first non-empty label among item.categories, else the item's categoryName, else
     * the fixed fallback string.
     */
    private String getCategory(BookInfoItem item) {
        String category = "";
        String tempCategory = "";
        if(item.categories != null) {
            for(PubCategory pubCategory:item.categories) {
                tempCategory = pubCategory.label;
                if(!TextUtils.isEmpty(tempCategory)) {
                    category = tempCategory;
                    break;
                }
            }
        }
        category = TextUtils.isEmpty(category)?(TextUtils.isEmpty(item.categoryName)?"其他":item.categoryName):category;
        return category;
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
