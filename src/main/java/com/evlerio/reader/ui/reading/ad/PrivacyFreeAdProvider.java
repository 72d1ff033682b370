/*
 * Implements every BaseAdProvider method without effect. Setters and notifications ignore their
 * arguments, getPageAdView returns null, showVideoAd returns false and every pop method returns 0.
 * The class is package-private, so only code in this package, such as AdProviderFactory when
 * consent is missing, can create it.
 */
package com.evlerio.reader.ui.reading.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.ui.reading.OnAdClosedListener;

/**
 * 在授予隐私权限前，广告为空实现
 */
class PrivacyFreeAdProvider implements BaseAdProvider {
    @Override
    public void setOnAdClosedListener(OnAdClosedListener l) {

    }

    @Override
    public void setReadingBook(Book book) {

    }

    @Override
    public void resetReadingBook() {

    }

    @Override
    public View getPageAdView(Context context, ViewGroup parent, String[] openWebMode, int chapterIndex, boolean needSyncLocation) {
        // Null rather than an empty View, so nothing is created or attached to parent.
        return null;
    }

    @Override
    public boolean showVideoAd() {
        // Returns false regardless of state or arguments.
        return false;
    }

    @Override
    public void markAdShown(View view) {

    }

    @Override
    public void addReadChars(int numChars) {

    }

    @Override
    public void notifyPackageInstalled(String packageName) {

    }

    @Override
    public void notifyPackageDownload(String packageName) {

    }

    @Override
    public void notifyPackageInstallStart(String packageName) {

    }

    @Override
    public void notifyPackageRemoved(String packageName) {

    }

    @Override
    public int popValidAdNum() {
        // All pop methods report zero, so no counts build up while consent is missing.
        return 0;
    }

    @Override
    public int popViewedNum() {
        return 0;
    }

    @Override
    public int popH5AdNum() {
        return 0;
    }

    @Override
    public int popClickedNum() {
        return 0;
    }

    @Override
    public int popDownloadNum() {
        return 0;
    }

    @Override
    public int popValidReturn() {
        return 0;
    }
}
