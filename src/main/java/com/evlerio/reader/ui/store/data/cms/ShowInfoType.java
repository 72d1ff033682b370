/*
 * String values for what extra info to show with a book, with the empty string meaning none. The
 * annotation is kept only in source.
 */
package com.evlerio.reader.ui.store.data.cms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ShowInfoType {
    String NONE = "";
    String SCORE = "score";
    String CATEGORY = "category";
    String COUNT = "count";
    String POPULAR = "popular";
    String PRICE = "price";
}
