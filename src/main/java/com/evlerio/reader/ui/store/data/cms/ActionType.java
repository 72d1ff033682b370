/*
 * String constants for an action value, with the empty string meaning none. The annotation is kept
 * only in source, so only the constants matter at run time.
 */
package com.evlerio.reader.ui.store.data.cms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ActionType {
    String NONE = "";
    String READ = "read";
    String SHELF = "shelf";
    String CART = "cart";
    String PAY = "pay";
}
