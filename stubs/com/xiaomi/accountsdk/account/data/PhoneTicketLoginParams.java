// Stand-in for the Xiaomi account SDK: the parameters of a phone + SMS ticket sign-in.
package com.xiaomi.accountsdk.account.data;

public class PhoneTicketLoginParams {
    public final String phone;
    public final String ticket;
    public final String serviceId;
    public final String deviceId;

    private PhoneTicketLoginParams(Builder b) {
        phone = b.phone;
        ticket = b.ticket;
        serviceId = b.serviceId;
        deviceId = b.deviceId;
    }

    public static class Builder {
        private String phone;
        private String ticket;
        private String serviceId;
        private String deviceId;

        public Builder phoneTicketToken(String phone, String ticket) {
            this.phone = phone;
            this.ticket = ticket;
            return this;
        }

        public Builder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public PhoneTicketLoginParams build() {
            return new PhoneTicketLoginParams(this);
        }
    }
}
