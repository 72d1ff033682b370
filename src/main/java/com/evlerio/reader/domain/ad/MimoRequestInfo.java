/*
 * Holds the ads returned for one ad request and tells each registered AdFetchedListener when
 * addAll takes the list from empty to non-empty. After block is called, the list is cleared and
 * every later addAll is ignored, so the holder stays empty. The request bookkeeping fields are
 * public and are read and written by callers directly.
 */
package com.evlerio.reader.domain.ad;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MimoRequestInfo {
    private ArrayList<MimoAdInfo> respondAds = new ArrayList<>();
    public String adRequestID;
    public long mLastRequestTime;
    private List<AdFetchedListener> mAdFetchedListeners = new ArrayList<>();
    private boolean mBlocked = false;
    public int mNoAdTime = 0;

    public boolean isRequesting = false;

    public void removeAd(MimoAdInfo info) {
        respondAds.remove(info);
    }

    public int adCount() {
        return respondAds.size();
    }

    public List<MimoAdInfo> ads() {
        return respondAds;
    }

    /**
     * Listeners fire only on the empty-to-filled transition: adding 2 ads to an empty list
     * notifies them, but adding more to a list of 2 does not.
     */
    public void addAll(LinkedList<MimoAdInfo> infos) {
        if (mBlocked) {
            return;
        }
        int oldSize = respondAds.size();
        respondAds.addAll(infos);
        if (oldSize == 0 && infos != null && infos.size() > 0) {
            for (AdFetchedListener listener : mAdFetchedListeners) {
                listener.onAdFetched();
            }
        }
    }

    public void addListener(AdFetchedListener listener) {
        mAdFetchedListeners.add(listener);
    }

    public void removeListener(AdFetchedListener listener) {
        mAdFetchedListeners.remove(listener);
    }

    public void block() {
        respondAds.clear();
        mBlocked = true;
    }
}
