/*
 * Format pattern for a discount icon resource name: the integer argument is followed by a literal
 * 0, so 3 yields "bookshelf__shelf_item_discount_30_percent_off".
 */
package com.evlerio.reader.ui.bookshelf;

public class DiscountConstants {
    public static final String DISCOUNT_ICON_PATH = "bookshelf__shelf_item_discount_%1$d0_percent_off";
}
