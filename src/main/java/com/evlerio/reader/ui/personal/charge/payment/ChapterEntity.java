/*
 * Holds one chapter choice for the chapter payment grid: a styled title, a detail line, its coin
 * price and the payment action that runs when it is confirmed.
 */
package com.evlerio.reader.ui.personal.charge.payment;

import android.text.Spannable;

import com.evlerio.reader.ui.personal.purchase.PaymentAction;

/**
 * 章节支付页面的可选项
 */
public class ChapterEntity extends BaseChooseScene.Entity {
    Spannable mChapter;
    String mDetail;
    int mCoin;      // 价格
    PaymentAction mPaymentAction;

    public ChapterEntity(Spannable chapterTitle, String detail, int coin, PaymentAction action) {
        mChapter = chapterTitle;
        mDetail = detail;
        mCoin = coin;
        mPaymentAction = action;
    }
}
