package com.evlerio.reader.ui.store.data.cms;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "extend" block of a CMS entry: how a module is laid out and shown.
 */
public class Extend implements Serializable {
    @SerializedName("type")
    public String type;
    @SerializedName("layout")
    public String layout;
    @SerializedName("show_info")
    public String showInfo;
    @SerializedName("hide_header")
    public int hideHeader = 1;
    @SerializedName("banner_img")
    public int bannerImg;
    @SerializedName("version")
    public String version;
    @SerializedName("recommend")
    public String recommend;
    @SerializedName("countdown")
    public String countdown;
    @SerializedName("less_one_day")
    public int lessOneDay;
    @SerializedName("three_layout")
    public String threeLayout;
    @SerializedName("show")
    public int show;
    @SerializedName("animation")
    public int animation;
    @SerializedName("rock_finder")
    public String rockFinder;
    @SerializedName("once")
    public int once;
    @SerializedName("layer_key")
    public String layer_key;
    @SerializedName("gift_code")
    public int gift_code;
    @SerializedName("bg_image")
    public String gbImage;
    @SerializedName("exchange")
    public int exchange;
    @SerializedName("data_source")
    public String dataSource;
    @SerializedName("book_info")
    public int bookInfo;
    @SerializedName("auto_banner")
    public int autoBanner;
    @SerializedName("max_discount")
    public String maxDiscount;
    @SerializedName("limit_end_time")
    public long limitEndTime;
    @SerializedName("book_list_type")
    public int bookListType = BookListType.BOOK_LIST_TYPE_UNKNOWN;
    @SerializedName("action_type")
    public String actionType;
    @SerializedName("show_cover")
    public int showCover;
    @SerializedName("close_delay")
    public int closeDelay;
    @SerializedName("uncloseable")
    public int uncloseable;
    @SerializedName("up_id")
    public String upId;
    @SerializedName("play_count")
    public int playCount;
    @SerializedName("diversion_h5_url")
    public String diversionH5Url;
    @SerializedName("diversion_app_url")
    public String diversionAppUrl;
    @SerializedName("diversion_app_version")
    public String diversionAppVersion;
    @SerializedName("diversion_shield_version")
    public String diversionShieldVersion;

    /**
     * Diversion info exists when either an app or an H5 target is named.
     */
    public boolean hasDiversionInfo() {
        return !TextUtils.isEmpty(diversionAppUrl) || !TextUtils.isEmpty(diversionH5Url);
    }
}
