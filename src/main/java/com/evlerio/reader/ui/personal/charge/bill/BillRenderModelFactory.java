/*
 * Turns one coin-record pojo into a display model for the bill list. The record's numeric type
 * decides whether its amounts count as spent or received, and which localized title and secondary
 * line to show. Types with no special branch, and any type value not listed, keep the record's
 * first title and its description and count as received.
 */
package com.evlerio.reader.ui.personal.charge.bill;

import android.content.Context;

import com.evlerio.einkreader.R;
import com.evlerio.reader.ui.personal.charge.pojo.BookCoinRecordPojo;

public class BillRenderModelFactory {
    static final int TYPE_SINGLE_BOOK = 1;
    static final int TYPE_MULTI_BOOL = 2;
    static final int TYPE_SINGLE_CHAPTER = 3;
    static final int TYPE_ALL_CHAPTER = 4;
    static final int TYPE_CHARGE = 6;
    static final int TYPE_SIGN_IN = 7;
    static final int TYPE_LOTTERY = 8;
    static final int TYPE_EXPIRED = 9;
    static final int TYPE_OTHER_AWARD = 10;
    static final int TYPE_DECREASE = 11;
    static final int TYPE_INCREASE = 12;
    static final int TYPE_REFUND = 13;
    static final int TYPE_COMIC_CHAPTER = 14;

    /**
     * pojo.mTitles must hold at least one entry, because index 0 is read before the type is
     * examined; date and dayOfWeek are passed through to the model unchanged.
     */
    public static BookCoinBillRenderModel create(Context context, BookCoinRecordPojo pojo, String date, String dayOfWeek) {
        boolean isCoinDecrease = false;
        String title = pojo.mTitles[0];
        String mExtraMsg = pojo.mDesc;

        switch (pojo.mType) {
            case TYPE_SINGLE_BOOK:
            case TYPE_SINGLE_CHAPTER:
            case TYPE_ALL_CHAPTER:
            case TYPE_COMIC_CHAPTER: {
                // Single-item purchases wrap the first title in the shared book-name format and
                // keep the description as the extra line.
                isCoinDecrease = true;
                title = String.format(context.getResources().getString(R.string.general__shared__book_name), pojo.mTitles[0]);
                break;
            }
            case TYPE_MULTI_BOOL:
            {
                isCoinDecrease = true;
                // A multi-item purchase puts the number of titles in the title, so three titles
                // format the purchase string with 3; the extra line becomes the first title
                // followed by the "more" suffix.
                title = String.format(context.getResources().getString(R.string.eink_personal__book_coin_bill_view__purchase), pojo.mTitles.length);
                mExtraMsg = pojo.mTitles[0] + context.getResources().getString(R.string.eink_personal__book_coin_bill_view__more);
                break;
            }
            case TYPE_CHARGE:
            {
                isCoinDecrease = false;
                // Top-ups put the paid value in the title and the award amount in the extra line,
                // replacing the description.
                title = String.format(context.getResources().getString(R.string.eink_personal__book_coin_bill_view__charge), pojo.mValue);
                mExtraMsg = String.format(context.getResources().getString(R.string.eink_personal__book_coin_bill_view__reward), pojo.mAward);
                break;
            }
            case TYPE_SIGN_IN:
            {
                isCoinDecrease = false;
                break;
            }
            case TYPE_LOTTERY:
            {
                isCoinDecrease = false;
                title = context.getResources().getString(R.string.eink_personal__book_coin_bill_view__checkin);
                break;
            }
            case TYPE_EXPIRED:
            {
                isCoinDecrease = true;
                title = context.getResources().getString(R.string.eink_personal__book_coin_bill_view__expire);
                break;
            }
            case TYPE_OTHER_AWARD:
                break;
            case TYPE_DECREASE:
            {
                isCoinDecrease = true;
                break;
            }
            case TYPE_INCREASE:
                break;
            case TYPE_REFUND:
                break;
        }

        return new BookCoinBillRenderModel(context, date, dayOfWeek, title, pojo.mCoin, pojo.mAward, isCoinDecrease, mExtraMsg
                , pojo.mCoinLeft, pojo.mAwardLeft);
    }
}
