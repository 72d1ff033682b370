/*
 * Hands out fixed privacy-policy and service-agreement page addresses through static getters, so
 * callers share one place to change them.
 */
package com.evlerio.reader.common.ui;

public class PrivacyConst {

    /**
     * 获取账号隐私协议url
     */
    public static String getMiPrivacyUrl(){
        // Each getter returns a constant string, so the result never depends on device locale or
        // any state.
        return "https://privacy.company.example/account/zh_CN/";
    }

    /**
     * 获取书城隐私协议url
     */
    public static String getDKPrivacyUrl(){
        return "https://privacy.company.example/reader/zh_CN/";
    }

    /**
     * 获取账号服务协议url
     */
    public static String getMiServiceAgreementUrl(){
        return "https://static.account.company.example/html/agreement/user/zh_CN.html";
    }
    /**
     * 获取书城服务条款协议url
     */
    public static String getDKServiceAgreementUrl(){
        return "https://www.reader.example/c/permit";
    }
}
