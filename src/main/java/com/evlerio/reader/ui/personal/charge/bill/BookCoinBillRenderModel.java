/*
 * Immutable display model for one bill row. It holds the strings built by the factory plus the raw
 * amounts and balances, and it formats the amount and balance lines on demand from string
 * resources of the kept Context.
 */
package com.evlerio.reader.ui.personal.charge.bill;

import android.content.Context;

import com.evlerio.einkreader.R;

public class BookCoinBillRenderModel {
    private final Context mContext;
    private final int mCoin, mAward, mCoinLeft, mAwardLeft;
    private final String mDate, mTitle, mDayOfWeek, mExtraMsg;
    private final boolean isCoinDecrease;

    public BookCoinBillRenderModel(Context context, String date, String dayOfWeek, String title, int coin, int award, boolean isCoinDecrease, String extraMsg, int coinLeft, int awardLeft) {
        mContext = context;
        mDate = date;
        mDayOfWeek = dayOfWeek;
        mTitle = title;
        mCoin = coin;
        mAward = award;
        this.isCoinDecrease = isCoinDecrease;
        mExtraMsg = extraMsg;
        mCoinLeft = coinLeft;
        mAwardLeft = awardLeft;
    }

    public String date() {
        return mDate;
    }

    public String title() {
        return mTitle;
    }

    /**
     * Each nonzero part gets the same sign from isCoinDecrease, and the full-width comma appears
     * only when both parts are positive. For example, coin 30 and award 0 on a received record
     * give "+" plus the coin-unit text for 30; when both are zero the result is an empty string.
     */
    public String coinMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(mCoin > 0 ? ((isCoinDecrease ? "-" : "+") + String.format(mContext.getResources().getString(R.string.eink_personal__shared__unit_coin), String.valueOf(mCoin))) : "")
                .append(mAward > 0 && mCoin > 0 ? "，" : "")
                .append(mAward > 0 ? ((isCoinDecrease ? "-" : "+") + String.format(mContext.getResources().getString(R.string.eink_personal__shared__unit_reward), String.valueOf(mAward))) : "");
        return sb.toString();
    }

    public String dayOfWeek() {
        return mDayOfWeek;
    }

    public String extraMessage() {
        return mExtraMsg;
    }

    /**
     * Both remaining balances are always shown, even when they are zero.
     */
    public String coinBalance() {
        return String.format(mContext.getResources().getString(R.string.eink_personal__book_coin_bill_view__account), String.valueOf(mCoinLeft), String.valueOf(mAwardLeft));
    }
}
