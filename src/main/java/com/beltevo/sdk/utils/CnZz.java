package com.beltevo.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.beltevo.sdk.EcySdk;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CnZz {
    private static String ntime;
    private static String cnzzEid;
    private static String screenSize;
    private static String randomId;
    private static String uniqueId;
    private static String userAgent;
    private static int screenWidth;
    private static int screenHeight;
    private static String[] userAgentTemplates = new String[]{"Mozilla/5.0 (Linux; Android %1s; %2s Build/39.0.C.0.282) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36", "Mozilla/5.0 (Linux; U; Android %1s; en-US; %2s Build/KOT49H) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 UCBrowser/10.7.0.636 U3/0.8.0 Mobile Safari/534.30", "Mozilla/5.0 (Linux; U; Android %1s; en-US; %2s Build/KOT49H) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 UCBrowser/10.6.2.599 U3/0.8.0 Mobile Safari/534.30", "Mozilla/5.0 (Linux; U; Android %1s; nl-nl; %2s Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30", "Mozilla/5.0 (Linux; U; Android %1s; en-gb; %2s Build/LRX22G) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/39.0.0.0 Mobile Safari/537.36 XiaoMi/MiuiBrowser/2.1.1", "Mozilla/5.0 (Linux; U; Android %1s; ru-ru; %2s Build/JZO54K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30 Flipboard/2.2.1/2046,2.2.1.2046,2013-12-24 16:00, +0200, ua", "Mozilla/5.0 (Linux; Android %1s; %2s Build/JZO54K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.82 Mobile Safari/537.36", "Mozilla/5.0 (Linux; Android %1s; %2s Build/9.8.2O-72_VZW-16) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.82 Mobile Safari/537.36", "Mozilla/5.0 (Linux; Android %1s; %2s Build/V07R13A) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.72 Mobile Safari/537.36 OPR/19.0.1340.69721", "MQQBrowser/3.1/Mozilla/5.0 (Linux; U; Android %1s; fa-fa; %2s Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1"};

    /**
     * Packs up to four byte values into one int, index 0 as the lowest byte, and XORs it into
     * seed. Example: [0x64,0x63,0x62,0x61] gives block 0x61626364.
     */
    private static int xorFold(int seed, List<Integer> chunk) {
        int block = 0;
        for (int i = 0; i < chunk.size(); i++) {
            block |= chunk.get(i) << (i * 8);
        }
        return seed ^ block;
    }

    /**
     * Emits the hex digits of one random fraction after a leading "0". The loop ends because a
     * double has finitely many fraction bits, so at most 14 digits follow.
     */
    private static String randomHex() {
        String out = "0";
        double num = Math.random();
        while (num != 0.0d) {
            num *= 16.0d;
            int digit = (int) num;
            num -= digit;
            out = out + toHexDigit(digit);
        }
        return out;
    }

    /**
     * Expects 0..15, which randomHex guarantees because the fraction stays below 1 before each
     * multiply.
     */
    private static String toHexDigit(int digit) {
        switch (digit) {
            case 10:
                return "a";
            case 11:
                return "b";
            case 12:
                return "c";
            case 13:
                return "d";
            case 14:
                return "e";
            case 15:
                return "f";
            default:
                return String.valueOf(digit);
        }
    }

    /**
     * Each char is masked to its low byte and inserted at the front, so in each four-char group
     * the latest char lands in the lowest byte. "abcd" hashes to "61626364". Leftover chars are
     * folded too, and an empty string yields "0".
     */
    private static String hashToHex(String ua) {
        List<Integer> asciis = new ArrayList<>();
        int hash = 0;
        for (int i = 0; i < ua.length(); i++) {
            asciis.add(0, Integer.valueOf(ua.charAt(i) & 255));
            if (asciis.size() >= 4) {
                hash = xorFold(hash, asciis);
                asciis =  new ArrayList<>();
            }
        }
        if (asciis.size() > 0) {
            hash = xorFold(hash, asciis);
        }
        return Integer.toHexString(hash);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Identity values are generated once per install and reloaded afterwards, so each device keeps
     * one user agent and id set.
     */
    public static void init(Context context) {
        try {
            // _umuuid is the marker for a finished setup, which is why it is stored last. A
            // failure before that point means everything is regenerated next time.
            if (TextUtils.isEmpty(PreferenceUtil.getString("_umuuid", "", context))) {
                ntime = "" + (System.currentTimeMillis() / 1000L);
                if (screenWidth == 0) {
                    screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                }
                if (screenHeight == 0) {
                    screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                }
                // 2.147483648E9 is 2^31, so the random part lies in [0, 2^31).
                cnzzEid = ((long) (Math.random() * 2.147483648E9d)) + "-" + ntime + "-";
                screenSize = screenWidth + "x" + screenHeight;
                randomId = "" + ((long) (Math.random() * 2.147483648E9d));
                try {
                    int index = randomWithRange(0, userAgentTemplates.length - 1);
                    String mModel = getModel();
                    String mRelease = getRelease();
                    userAgent = String.format(userAgentTemplates[index], mRelease, mModel);
                } catch (Exception e) {
                    e.printStackTrace();
                    userAgent = "Mozilla/5.0 (Linux; Android %1s; %2s Build/39.0.C.0.282) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36";
                }
                // screenWidth * screenHeight is multiplied as an int before widening.
                uniqueId = Long.toHexString(System.currentTimeMillis()) + Long.toHexString((int) (Math.random() * 1000.0d)) + "-" + randomHex() + "-" + hashToHex(userAgent) + "-" + Long.toHexString(screenWidth * screenHeight) + "-" + Long.toHexString(System.currentTimeMillis()) + Long.toHexString((int) (Math.random() * 1000.0d));
                PreferenceUtil.putString("_ua", userAgent, context);
                PreferenceUtil.putString("_ntime", ntime, context);
                PreferenceUtil.putString("_cnzz_eid", cnzzEid, context);
                PreferenceUtil.putString("_showp", screenSize, context);
                PreferenceUtil.putString("_rnd", randomId, context);
                PreferenceUtil.putString("_umuuid", uniqueId, context);
                return;
            }
            userAgent = PreferenceUtil.getString("_ua", userAgent, context);
            ntime = PreferenceUtil.getString("_ntime", ntime, context);
            cnzzEid = PreferenceUtil.getString("_cnzz_eid", cnzzEid, context);
            screenSize = PreferenceUtil.getString("_showp", screenSize, context);
            randomId = PreferenceUtil.getString("_rnd", randomId, context);
            uniqueId = PreferenceUtil.getString("_umuuid", uniqueId, context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void postCnzz(long id, String event, String label) {
        // An empty event sends nothing.
        if (!TextUtils.isEmpty(event)) {
            String res = "http://app.referer.example/" + id + "/";
            String eid = event + "|" + label + "||android|";
            
            try {
                eid = URLEncoder.encode(eid, "utf-8");
                // Encoding twice and then restoring "%257C" leaves the pipe separators
                // single-encoded. "|" becomes "%7C", then "%257C", then "%7C" again. All other
                // escaped characters stay double-encoded.
                eid = URLEncoder.encode(eid, "utf-8").replace("%257C", "%7C");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(userAgent)) {
                userAgent = "Mozilla/5.0 (Linux; Android %1s; %2s Build/39.0.C.0.282) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36";
            }
            
            // The request is fire-and-forget: both callbacks ignore the outcome.
            OkHttpUtils.getInstance().addHeader("Referer", res).addHeader("User-Agent", userAgent).add("id", EcySdk.getSiteId()).add("r", "").add("lg", "zh-cn").add("ntime", ntime).add("cnzz_eid", cnzzEid).add("showp", screenSize).add("ei", eid).add("t", "").add("umuuid", uniqueId).add("h", "1").add("rnd", randomId).url("http://ei.cnzz.com/stat.htm").get(false).setCallBack(new OkHttpUtils.DataCallBack() {
                public void onFailed(int code, String message) {
                }

                public void onSuccess(String response) {
                }
            });
        }
    }

    /**
     * Both ends are inclusive. (0, 9) returns 0..9.
     */
    public static int randomWithRange(int min, int max) {
        return ((int) (Math.random() * ((max - min) + 1))) + min;
    }
}
