// Stand-in for the Xiaomi account SDK: the parameters of a password sign-in.
package com.xiaomi.accountsdk.account.data;

public class PasswordLoginParams {
    public final String userId;
    public final String password;
    public final String serviceId;
    public final String captCode;
    public final String captIck;
    public final String deviceId;

    private PasswordLoginParams(Builder b) {
        userId = b.userId;
        password = b.password;
        serviceId = b.serviceId;
        captCode = b.captCode;
        captIck = b.captIck;
        deviceId = b.deviceId;
    }

    public static class Builder {
        private String userId;
        private String password;
        private String serviceId;
        private String captCode;
        private String captIck;
        private String deviceId;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setServiceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Builder setCaptCode(String captCode) {
            this.captCode = captCode;
            return this;
        }

        public Builder setCaptIck(String captIck) {
            this.captIck = captIck;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public PasswordLoginParams build() {
            return new PasswordLoginParams(this);
        }
    }
}
