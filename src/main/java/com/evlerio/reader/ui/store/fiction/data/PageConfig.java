/*
 * Holds a page's background image URL, set once at construction.
 */
package com.evlerio.reader.ui.store.fiction.data;

public class PageConfig {
    public String bgUrl;

    public PageConfig(String bgUrl) {
        this.bgUrl = bgUrl;
    }
}
