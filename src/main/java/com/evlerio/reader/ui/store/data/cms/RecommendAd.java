package com.evlerio.reader.ui.store.data.cms;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A persistent ad slot of the infinite stream: one book or link, shown in the stream at its turn.
 */
public class RecommendAd implements Serializable {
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
    @SerializedName("banner")
    public String bannerUrl;
    @SerializedName("book")
    public Book book;

    /**
     * This slot as an entry of the infinite module: its book (when it has one) as data, the module's
     * layout, and a track made of the module's track and this slot's index.
     */
    public Advertisement toAdvertisement(Advertisement infiniteAd, int index) {
        Advertisement ad = new Advertisement();
        ad.adId = adId;
        ad.title = title;
        ad.desc = desc;
        ad.type = type;
        ad.id = id;
        ad.bannerUrl = bannerUrl;
        if (infiniteAd != null) {
            ad.extend = infiniteAd.extend;
            ad.config = infiniteAd.config;
            ad.track = infiniteAd.track + "_" + index;
        } else {
            ad.track = String.valueOf(index);
        }
        ad.dataInfo = new DataInfo();
        List<Data> datas = new ArrayList<>();
        if (book != null) {
            datas.add(book);
        }
        ad.dataInfo.datas = datas;
        ad.dataInfo.count = ad.dataInfo.datas.size();
        ad.dataInfo.total = ad.dataInfo.count;
        return ad;
    }
}
