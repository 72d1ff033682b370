// Stand-in for the Mibi payment SDK's recharge channel description.
package com.xiaomi.payment.recharge;

public class RechargeType {
    public String mType = "";
    public String mTitle = "";
}
