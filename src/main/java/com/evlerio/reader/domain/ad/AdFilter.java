/*
 * Static checks that gate ad display. isFit suppresses ads for one distribution channel during the
 * seven days after the last version change. The xout pair stores a time in ReaderEnv and reports
 * whether less than six hours have passed since then.
 */
package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.DkPublic;
import com.evlerio.reader.ReaderEnv;

public class AdFilter {

    public static boolean isFit(@NonNull Context context) {
        String channel = DkPublic.getDkDistChannel(context);
        boolean shouldFilterAd;
        if (TextUtils.equals("WPLLBZ", channel)) {
            //更新7天内不展示广告
            long lastVersionChangeTime = ReaderEnv.get().getLastVersionChangeTime();
            // Seven days is 604,800,000 ms, which fits in an int before widening. Example: a
            // version change 3 days ago gives 259,200,000 ms, under the limit, so isFit returns
            // false.
            shouldFilterAd = System.currentTimeMillis() - lastVersionChangeTime < 7 * 24 * 60 * 60 * 1000;
        } else {
            shouldFilterAd = false;
        }
        return !shouldFilterAd;
    }

    
    //用户点X关闭广告后，6小时内不再展示广告
    private static final long XOUT_AD_BLOCK_DURATION = 6 * 3600000;
    public static boolean isXoutTime() {
        long lastVersionChangeTime = ReaderEnv.get().getReadingXoutTime();
        // Six hours is 21,600,000 ms. Example: a stored time 2 hours ago gives 7,200,000 ms, so
        // this returns true.
        boolean inXoutTime = (System.currentTimeMillis() - lastVersionChangeTime) < XOUT_AD_BLOCK_DURATION;
        return inXoutTime;
    }
    
    public static void updateXoutTime() {
        ReaderEnv.get().setReadingXoutTime();
    }
}
