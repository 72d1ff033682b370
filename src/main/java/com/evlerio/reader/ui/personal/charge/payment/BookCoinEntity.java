/*
 * Holds one recharge package for the grid: its fee, bonus reward, order code and the prebuilt
 * detail text.
 */
package com.evlerio.reader.ui.personal.charge.payment;

public class BookCoinEntity extends BaseChooseScene.Entity {
    int mFee;
    int mReward;
    String mCode;
    String mDetail;

    BookCoinEntity(int fee, int reward, String code, String detail) {
        mFee = fee;
        mReward = reward;
        mCode = code;
        mDetail = detail;
    }
}
