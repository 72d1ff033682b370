/*
 * String identifiers for analytics reporting, grouped by comments into event names, categories and
 * keys. Extending CommonConstants makes the inherited shared constants reachable through this
 * class as well.
 */
package com.xiaomi.payment.data;

import com.norlatix.common.data.CommonConstants;

public class AnalyticsConstants extends CommonConstants {

    //events
    public static final String KEY_EVENT_MILICENTER_RECHARGE_CLICK = "milicenter_recharge_click";
    public static final String KEY_EVENT_MILICENTER_SHOW_DICOUNTS = "milicenter_show_dicounts";
    public static final String KEY_EVENT_MENU = "menu";
    public static final String KEY_EVENT_CONTINUE_RECHARGE_CLICK = "continue_recharge_click";
    public static final String KEY_EVENT_ENTRY_ENTER = "entry_enter";
    public static final String KEY_EVENT_RECHARGE_THIRD_PARTY = "recharge_from_third_party";
    public static final String KEY_EVENT_MILICENTER_MENU_CLICK = "milicenter_menu_click";
    public static final String KEY_EVENT_NOTIFICATION_CLICKED = "notification_clicked";
    public static final String KEY_EVENT_BUSINESS = "business";
    //categories
    public static final String KEY_CATEGORY_ENTRY = "entry";
    /**
     * The third-party category value is "from_third_party", while the related event value is
     * "recharge_from_third_party", so the two are not interchangeable.
     */
    public static final String KEY_CATEGORY_THIRD_PARTY = "from_third_party";
    //Keys
    public static final String KEY_BUSINESS_ITEM = "business_item";
    public static final String KEY_MENU_ITEM = "menu_item";
    public static final String KEY_ENTRY_ID = "entry_id";
    public static final String KEY_MI_REF = "miref";
    public static final String KEY_STAGE = "stage";
}
