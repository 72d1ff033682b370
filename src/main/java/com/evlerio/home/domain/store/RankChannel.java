/*
 * Lists the store's rank channels and maps each one to a fixed display title and subtitle, a
 * request path and a query parameter pair. Title and subtitle are public for display, while
 * channelUrl and channelParam are package-private for building requests inside this package. Each
 * method is a switch with one case per constant.
 */
package com.evlerio.home.domain.store;

import java.util.ArrayList;
import java.util.List;

public enum RankChannel {
    PUBLISH,
    PUBLISH_VIP,
    BOY_FICTION,
    GIRL_FICTION,
    AMAZON,
    DANGDANG,
    DOUBAN,
    JINGDONG;

    /**
     * Returns a fixed Chinese display title; the empty default is reached only by a constant
     * without its own case.
     */
    public String title() {
        String title = "";
        switch (this)
        {
            case PUBLISH:
                title = "图书热销榜";
                break;
            case PUBLISH_VIP:
                title = "VIP热销榜";
                break;
            case BOY_FICTION:
                title = "男生畅销榜";
                break;
            case GIRL_FICTION:
                title = "女生畅销榜";
                break;
            case AMAZON:
                title = "亚马逊热销榜";
                break;
            case DANGDANG:
                title = "当当热销榜";
                break;
            case DOUBAN:
                title = "豆瓣好评榜";
                break;
            case JINGDONG:
                title = "京东热销榜";
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Same shape as title(): a fixed subtitle per constant, and an empty string for a constant
     * without a case.
     */
    public String subTitle() {
        String subTitle = "";
        switch (this)
        {
            case PUBLISH:
                subTitle = "热销书籍 一网打尽";
                break;
            case PUBLISH_VIP:
                subTitle = "VIP会员&送豪礼";
                break;
            case BOY_FICTION:
                subTitle = "攀登书山  意气勃发";
                break;
            case GIRL_FICTION:
                subTitle = "浸润书香 畅游书海";
                break;
            case AMAZON:
                subTitle = "潜力书籍  全盘收发";
                break;
            case DANGDANG:
                subTitle = "品读经典  传承文明";
                break;
            case DOUBAN:
                subTitle = "精彩推荐  趣味多多";
                break;
            case JINGDONG:
                subTitle = "书香致远  乐乐无穷";
                break;
            default:
                break;
        }
        return subTitle;
    }

    /**
     * Six constants share one rank path; only BOY_FICTION and GIRL_FICTION use the fiction path.
     * For the channels that share a path, the parameter pair from channelParam is what tells them
     * apart.
     */
    String channelUrl() {
        String channelUrl = "";
        switch (this)
        {
            case PUBLISH:
            case PUBLISH_VIP:
                channelUrl = "/store/v0/android/rank";
                break;
            case BOY_FICTION:
            case GIRL_FICTION:
                channelUrl = "/store/v0/fiction/rank";
                break;
            case AMAZON:
            case DANGDANG:
            case DOUBAN:
            case JINGDONG:
                channelUrl = "/store/v0/android/rank";
                break;
            default:
                break;
        }
        return channelUrl;
    }

    /**
     * Builds a new two-element list, key then value, on each call, so callers may change it. The
     * key is r for the two fiction channels and rt for the others; for example, GIRL_FICTION gives
     * [r, 11012]. A constant without a case gets an empty list.
     */
    List<String> channelParam() {
        List<String> channelParam = new ArrayList<>();
        switch (this)
        {
            case PUBLISH:
                channelParam.add("rt");
                channelParam.add("502");
                break;
            case PUBLISH_VIP:
                channelParam.add("rt");
                channelParam.add("902");
                break;
            case BOY_FICTION:
                channelParam.add("r");
                channelParam.add("11002");
                break;
            case GIRL_FICTION:
                channelParam.add("r");
                channelParam.add("11012");
                break;
            case AMAZON:
                channelParam.add("rt");
                channelParam.add("210");
                break;
            case DANGDANG:
                channelParam.add("rt");
                channelParam.add("230");
                break;
            case DOUBAN:
                channelParam.add("rt");
                channelParam.add("200");
                break;
            case JINGDONG:
                channelParam.add("rt");
                channelParam.add("220");
                break;
            default:
                break;
        }
        return channelParam;
    }
}
