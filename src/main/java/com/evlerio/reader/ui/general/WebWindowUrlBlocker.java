/*
 * Contract that decides whether a web window blocks a URL or third-party app launch.
 */
package com.evlerio.reader.ui.general;

public interface WebWindowUrlBlocker {

    /**
     * 是否阻止打开第三方应用
     */
    public boolean blockOpenThirdPartyApp();

    /**
     * 是否阻止处理该链接
     */
    public boolean shouldBlock(String url);
}
