/*
 * Declares the ad operations that the reading screen calls on whichever provider AdProviderFactory
 * returns. They cover setting the book and close listener, building page ad views, video ads,
 * counting read characters, reacting to package download, install and removal, and a set of pop
 * methods that each return an int.
 */
package com.evlerio.reader.ui.reading.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.ui.reading.OnAdClosedListener;

public interface BaseAdProvider {

    void setOnAdClosedListener(OnAdClosedListener l);

    void setReadingBook(Book book);

    void resetReadingBook();

    /**
     * PrivacyFreeAdProvider returns null here, so a null view is a possible result of this call.
     */
    View getPageAdView(Context context, ViewGroup parent, String[] openWebMode, int chapterIndex, boolean needSyncLocation);

    boolean showVideoAd();

    void markAdShown(View view);


    void addReadChars(int numChars);


    void notifyPackageInstalled(String packageName);

    void notifyPackageDownload(String packageName);

    void notifyPackageInstallStart(String packageName);

    void notifyPackageRemoved(String packageName);

    int popValidAdNum();

    int popViewedNum();

    int popH5AdNum();

    int popClickedNum();

    int popDownloadNum();

    int popValidReturn();
}
