/*
 * Decides whether this device falls into an A/B test bucket for the newbie guide, only on MIUI. It
 * takes a device identifier (the raw IMEI on API 28 and below, otherwise the OAID where
 * supported), hashes it with MD5 and checks the last hex digit against one or two inclusive
 * ranges.
 */
package com.evlerio.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.evlerio.common.permission.ImeiUtil;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.miui.deviceid.IdentifierManager;

public class ABTestUtils {

    public static boolean isShowNewbieGuideController(Context context, int[] firstFilterRange,
                                                      int[] otherFilterRange){
        boolean result = false;
        if(!ReaderEnv.get().onMiui()){
            // 不是miui
            return result;
        }

        String imei = getImei(context);
        if(TextUtils.isEmpty(imei)){
            return result;
        }

        // The second range is tried only when the first misses, so the result is true if either
        // range contains the bucket.
        if(!isSatisfyTestFilter(imei, firstFilterRange)){
            result = isSatisfyTestFilter(imei, otherFilterRange);
        }else {
            result = true;
        }

        return result;
    }

    /**
     * 获取imei or oaid
     * */
    public static String getImei(Context context){
        String imei = "";
        // The return sits in finally, so any exception thrown while reading the IMEI is dropped
        // and whatever imei holds, at first the empty string, comes back.
        if(Build.VERSION.SDK_INT <= 28){
            try {
                final PrivacyManager privacyManager = PrivacyManager.get();
                imei = ImeiUtil.getRawImei(privacyManager);
            } finally {
                return imei;
            }
        }

        if (IdentifierManager.isSupported()){
            // 设备支持的情况下，使用oaid分桶
            imei = getOAID(context);
        }
        return imei;
    }

    public static boolean isSatisfyTestFilter(String imei, int[] filterRange){
        if(!TextUtils.isEmpty(imei)){
            String md5imei = DigestUtils.sum(imei, "md5");
            // The last hex digit gives a bucket from 0 to 15; for a hash ending in 'a' the bucket
            // is 10, which matches a range of {8, 11}. filterRange needs at least two entries,
            // read as inclusive min and max.
            int last = Integer.parseInt(md5imei.substring(md5imei.length() - 1), 16);
            if (last >= filterRange[0] && last <= filterRange[1]) {
                return true;
            }
        }
        return false;
    }
    private static String getOAID(Context context){
        return IdentifierManager.getOAID(context);
    }
}
