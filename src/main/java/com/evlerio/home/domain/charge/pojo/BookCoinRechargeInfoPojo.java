/*
 * Holds one recharge option's code, fee and reward, plus two named code constants.
 */
package com.evlerio.home.domain.charge.pojo;

public class BookCoinRechargeInfoPojo {
    public static final String CODE_CHARGE = "CHARGE";
    public static final String CODE_TASK = "TASK";

    public String mCode;
    public int mFee;
    public int mReward;
}
