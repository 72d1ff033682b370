/*
 * Plain field holder for a recharge entry, where CHARGE and TASK are the provided code values.
 */
package com.evlerio.reader.ui.personal.charge.pojo;

public class BookCoinRechargeInfoPojo {
    public static final String CODE_CHARGE = "CHARGE";
    public static final String CODE_TASK = "TASK";
    public String mCode;
    public int mReward;
    public int mFee;
}
