package com.evlerio.reader.ui.store.data.cms;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * A CMS entry ("ad"): a module of a channel or a slide of a module. Which kind it is and how it is
 * shown comes from extend; its books or sub-entries from dataInfo.
 */
public class Advertisement extends Data {
    @SerializedName("ad_id")
    public String adId;
    @SerializedName("ad_name")
    public String title;
    @SerializedName("description")
    public String desc;
    @SerializedName("type")
    public int type;
    @SerializedName("reference_id")
    public String id;
    @SerializedName("track")
    public String track;
    @SerializedName("banner")
    public String bannerUrl;
    @SerializedName("extend")
    public Extend extend = new Extend();
    @SerializedName("data")
    public DataInfo dataInfo;
    @SerializedName("config")
    public Config config;

    public boolean hasData() {
        return dataInfo != null && dataInfo.datas != null && !dataInfo.datas.isEmpty();
    }

    public String getExtendType() {
        return extend == null || extend.type == null ? "" : extend.type;
    }

    public String getExtendLayout() {
        return extend == null || extend.layout == null ? "" : extend.layout;
    }

    public String getExtendMaxDiscount() {
        return extend == null ? null : extend.maxDiscount;
    }

    public long getLimitEndTime() {
        return extend == null ? 0 : extend.limitEndTime;
    }

    public int getBookListType() {
        return extend == null ? BookListType.BOOK_LIST_TYPE_UNKNOWN : extend.bookListType;
    }

    /**
     * The show-info keys, split at '|'; empty when none are set.
     */
    public String[] getShowInfoTypes() {
        if (extend == null || TextUtils.isEmpty(extend.showInfo)) {
            return new String[0];
        }
        return extend.showInfo.split("\\|");
    }

    public int getCloseDelay() {
        return extend == null ? 0 : extend.closeDelay;
    }

    public int getUncloseable() {
        return extend == null ? 0 : extend.uncloseable;
    }

    /**
     * The id the ad slot is known by upstream; the ad id when none is given.
     */
    public String getUpId() {
        if (extend != null && !TextUtils.isEmpty(extend.upId)) {
            return extend.upId;
        }
        return adId;
    }

    public String getActionType() {
        return extend == null || extend.actionType == null ? "" : extend.actionType;
    }

    public int getShowCover() {
        return extend == null ? 0 : extend.showCover;
    }

    public int getAudioBookPlayCount() {
        return extend == null ? 0 : extend.playCount;
    }
}
