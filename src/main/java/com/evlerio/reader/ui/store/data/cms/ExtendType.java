/*
 * String constants for the extend type of a CMS ad. FictionDataFactory matches getExtendType()
 * against them with equals, so each value must equal the incoming string exactly.
 */
package com.evlerio.reader.ui.store.data.cms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE) // 只保留在源码中，编译时会检测，但是会被丢弃，不会打包进class文件
public @interface ExtendType {
    String TYPE_NONE = "";

    String TYPE_SLIDE = "slider"; // 图片滚动广告
    String TYPE_SCROLL_BANNER = "scroll-banner"; //图片滚动循环广告
    String TYPE_TODAY_RECOMMEND = "today-recommend"; //今日推荐广告
    String TYPE_ANNOUNCE = "announce"; //公示栏广告
    String TYPE_SUBJECT = "subject";
    String TYPE_GRID = "grid";  // 方形列表广告
    String TYPE_BANNER = "banner"; // 图片广告
    /**
     * The name and the value differ here: this type arrives as "base", not "banner".
     */
    String TYPE_BANNER_CARD = "base"; // 图片广告
    String TYPE_BOOK_LIST = "book-list"; // 纯广告CMS书籍列表
    String TYPE_BOOK_LIST_COMIC = "book-list_comic"; // 漫画广告
    String TYPE_HOT_RANKS = "hot-ranks"; //广告榜单
    String TYPE_BOOK_LIST_AUDIO = "book-list_audio"; //免费听书
    String TYPE_BOOK_AUDIO = "book_audio"; //今日听书
    /**
     * A different value from TYPE_BOOK_LIST because it has no hyphen. FictionDataFactory uses this
     * one to pick a layout from extend.layout.
     */
    String TYPE_BOOKLIST = "booklist";// 云CMS书籍列表
    String TYPE_INFINITE_LIST = "infinite-v2";
    String TYPE_PUBLISH_CLASSIFICATION = "publish-classification"; // 出版物分类
    String TYPE_COMMENT = "comment"; // 热评
    String TYPE_AD = "ad"; // 广告
    /**
     * This type arrives as "tab" despite the constant name.
     */
    String TYPE_CATEGORY = "tab"; // 书籍/有声/电台/漫画分类
    String TYPE_GRID_BOOK_DETAIL = "book-detail";
    String TYPE_BOTTOM_BUTTON = "bottom-button";
    String TYPE_CH_NOW = "ch-now";
    String TYPE_ALBUM_LIST = "album-list";
    String TYPE_PAGE_CONFIG = "page-config";
    String TYPE_STORE_RECOMMEND = "store-recommend"; // 精选
    /**
     * This type arrives as "psn-rec", which does not follow from the name.
     */
    String TYPE_FREE_INFINITE = "psn-rec"; // 免费无限
    String TYPE_FLOAT = "float";
    String TYPE_DISCOUNT_NOTIFY = "discount-notify";
    String TYPE_LAYER = "layer";
    String TYPE_VIDEO_MODULE = "video-module";
    String TYPE_BOOK_LIST_V3 = "book-list-v3"; // 普通列表
    String TYPE_HOT_TAGS = "hot-tags";  //热门榜单
    String TYPE_APP_VIDEO_MODULES = "app-video-modules";  //书架的视频模块
    String TYPE_BOOK_LIST_V4 = "book-list-v4"; // 普通列表
    String TYPE_VIP_STATUS = "vip-status";
    String TYPE_VIP_BOOKLIST = "vip-booklist";
    String TYPE_NEW_CONTENT_RECOMMEND = "new-content-recommend";
    String TYPE_BANNER_VIP = "vip-banner";
    String TYPE_IMAGE_LIST = "image-v2"; // 普通列表，图片广告
    String TYPE_NEWCOMER_LAYER = "newcomer-layer"; // 新用户推荐
    String TYPE_NEW_USER = "new-user"; // 新用户推荐v2
    String TYPE_NEWBIE_ENTRY = "newbie-entry";
}
