package com.evlerio.reader;

/**
 * Getters return fixed zh_CN agreement and privacy URLs. PRIVACY_POLICY_LAST_VERSION must be
 * repointed at the newest version constant whenever one is added.
 */
public class PrivacyConstants {
    public static String getDKServiceAgreementUrl() {
        return "https://www.bookapp.example/c/permit";
    }

    public static String getDKPrivacyUrl() {
        return "https://privacy.bookapp.example/reader/zh_CN/";
    }

    public static String getMiServiceAgreementUrl() {
        return "https://static.account.vendor.example/html/agreement/user/zh_CN.html";
    }

    public static String getMiPrivacyUrl() {
        return "https://privacy.vendor.example/account/zh_CN/";
    }

    /**
     * Define the version code of the privacy agreement in use
     */
    public static final int PRIVACY_POLICY_VERSION_1 = 1;

    /**
     * Define the version code of the last privacy agreement
     */
    public static final int PRIVACY_POLICY_LAST_VERSION = PRIVACY_POLICY_VERSION_1;
}
