// Stand-in for the Mibi payment SDK's Alipay recharge channel.
package com.xiaomi.payment.recharge;

public class AlipayRecharge {
    public String getChannel() {
        return "ALIPAY";
    }
}
