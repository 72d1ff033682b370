// Stand-in for the Xiaomi account SDK: the parameters of an SMS ticket request.
package com.xiaomi.accountsdk.account.data;

public class SendPhoneTicketParams {
    public final String phone;
    public final String serviceId;
    public final String captIck;
    public final String captCode;

    private SendPhoneTicketParams(Builder b) {
        phone = b.phone;
        serviceId = b.serviceId;
        captIck = b.captIck;
        captCode = b.captCode;
    }

    public static class Builder {
        private String phone;
        private String serviceId;
        private String captIck;
        private String captCode;

        public Builder phone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Builder captchaCode(String captIck, String captCode) {
            this.captIck = captIck;
            this.captCode = captCode;
            return this;
        }

        public SendPhoneTicketParams build() {
            return new SendPhoneTicketParams(this);
        }
    }
}
