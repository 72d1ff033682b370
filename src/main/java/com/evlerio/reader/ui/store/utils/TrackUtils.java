/*
 * Static helpers that send store visit, goto, click and expose events to the shared reporter. The
 * exposure helpers set isExposed on each item they report, so an item is reported at most once,
 * while clicks are sent every time.
 */
package com.evlerio.reader.ui.store.utils;

import android.text.TextUtils;

import com.evlerio.reader.statistic.BaseReporter;
import com.evlerio.reader.ui.store.data.FeedItem;

import java.util.List;

public abstract class TrackUtils {

    public static void trackVisit(int storeType,String exposeId){
        BaseReporter.get().trackStore("visit","","92452_"+storeType,exposeId);
    }
    public static void trackGoto(FeedItem item,String exValue){
        BaseReporter.get().trackStore("goto", "", item.pageTrackInfo, exValue);
    }


    public static void trackClick(FeedItem item){
        BaseReporter.get().trackStore("click",item.getTrackValue(),item.pageTrackInfo,"");
    }

    public static void trackExposure(FeedItem item){
        // Items with an empty track value are neither reported nor marked, so they can still be
        // exposed later once a value exists.
        if (item!=null&&!item.isExposed && !TextUtils.isEmpty(item.getTrackValue())){

            BaseReporter.get().trackStore("expose",item.getTrackValue(),item.pageTrackInfo,"");
            item.isExposed = true;
        }
    }
    /**
     * Batches new exposures into one event, so values a and b become a!b. It is sent with the page
     * info of the last newly exposed item, and nothing is sent if no item qualifies.
     */
    public static void trackExposure(List<? extends FeedItem> items){
        String pageTrack = "";
        StringBuilder value = new StringBuilder();
        for (FeedItem item:items){
            String track = item.getTrackValue();
            if (!item.isExposed && !TextUtils.isEmpty(item.getTrackValue())) {
                value.append(track);
                value.append('!');
                item.isExposed = true;
                pageTrack = item.pageTrackInfo;
            }
        }
        // drop the trailing '!' separator
        if (value.length()>1){
            BaseReporter.get().trackStore("expose",value.substring(0,value.length()-1),pageTrack,"");
        }
    }

}
