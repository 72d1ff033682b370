// Stand-in for the Xiaomi account SDK: the parameters of a phone-user query.
package com.xiaomi.accountsdk.account.data;

public class QueryPhoneInfoParams {
    public final String phone;
    public final String ticket;
    public final String deviceId;

    private QueryPhoneInfoParams(Builder b) {
        phone = b.phone;
        ticket = b.ticket;
        deviceId = b.deviceId;
    }

    public static class Builder {
        private String phone;
        private String ticket;
        private String deviceId;

        public Builder phoneTicket(String phone, String ticket) {
            this.phone = phone;
            this.ticket = ticket;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public QueryPhoneInfoParams build() {
            return new QueryPhoneInfoParams(this);
        }
    }
}
