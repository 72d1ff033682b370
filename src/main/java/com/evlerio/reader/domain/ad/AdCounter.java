/*
 * Keeps six in-memory tallies of ad events: views, clicks, downloads, valid ads, H5 ads and valid
 * returns. Callers raise them one at a time and read them back with the pop methods. Each pop
 * returns the current count and resets it to zero, so successive reports carry only the events
 * since the last pop.
 */
package com.evlerio.reader.domain.ad;

public class AdCounter {
    private int mViewed = 0;
    private int mClicked = 0;
    private int mValidReturnFromTaobaoAds = 0;
    private int mDownload = 0;
    private int mValidAd = 0;
    private int mH5Ad = 0;

    public void increaseReturnFromTaobao() {
        mValidReturnFromTaobaoAds++;
    }

    public void increaseValidAd() {
        mValidAd++;
    }

    public void increaseH5Ad() { mH5Ad++; }

    public void increaseClickCount() {
        mClicked += 1;
    }

    public void increaseDownloadCount() {
        mDownload += 1;
    }

    public void increaseViewCount() {
        mViewed += 1;
    }

    /**
     * Reads the view count without resetting it, unlike popViewedNum.
     */
    public int getViewedNum() {
        return mViewed;
    }

    /**
     * Example: after three increaseViewCount calls this returns 3, and a second call right after
     * returns 0.
     */
    public int popViewedNum() {
        int count = mViewed;
        mViewed = 0;
        return count;
    }

    public int popClickedNum() {
        int count = mClicked;
        mClicked = 0;
        return count;
    }

    public int popDownloadNum() {
        int count = mDownload;
        mDownload = 0;
        return count;
    }

    public int popValidAdNum() {
        int count = mValidAd;
        mValidAd = 0;
        return count;
    }

    public int popH5AdNum() {
        int count = mH5Ad;
        mH5Ad = 0;
        return count;
    }

    public int popValidReturn() {
        int count = mValidReturnFromTaobaoAds;
        mValidReturnFromTaobaoAds = 0;
        return count;
    }
}
