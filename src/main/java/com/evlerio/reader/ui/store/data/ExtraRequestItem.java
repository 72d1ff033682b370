/*
 * An ad item that, when its ad carries a data source, starts a server fetch from the constructor
 * and tells registered observers once the data arrives. refreshData opens a WebSession that calls
 * the overridable loadLackDataFromServer on the session's try step. On success with status code 0
 * it hands the value to onDataRequested and then notifies each observer. The base request returns
 * an empty result and the base handler does nothing, so subclasses supply both.
 */
package com.evlerio.reader.ui.store.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.ui.DkNativeSessionConfig;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

import java.util.concurrent.CopyOnWriteArrayList;

public class ExtraRequestItem<T> extends AdItem {

    public interface DataChangeObserver {
        void onDataChange(ExtraRequestItem item);
    }

    public String dataSource;
    /**
     * Iteration in notifyDataChanged runs over a snapshot of this list, so observers may be added
     * or removed meanwhile; addIfAbsent keeps each observer registered at most once.
     */
    private final CopyOnWriteArrayList<DataChangeObserver> mObservers = new CopyOnWriteArrayList<>();

    public ExtraRequestItem(@NonNull Advertisement ad, String trackId) {
        super(ad, trackId);
        if (ad.extend != null) {
            this.dataSource = ad.extend.dataSource;
            refreshData();
        }
    }

    public void addObserver(DataChangeObserver observer) {
        mObservers.addIfAbsent(observer);
    }

    public void removeObserver(DataChangeObserver observer) {
        mObservers.remove(observer);
    }

    public void refreshData() {
        // With no data source there is nothing to fetch, so no session is opened and observers
        // hear nothing.
        if (TextUtils.isEmpty(this.dataSource)) {
            return;
        }
        new WebSession(DkNativeSessionConfig.VALUE) {
            WebQueryResult<T> mResult = new WebQueryResult<>();

            @Override
            protected void onSessionTry() throws Exception {
                mResult = loadLackDataFromServer(this);
            }

            @Override
            protected void onSessionSucceeded() {
                // Only status code 0 counts as data; any other code ends quietly with no handler
                // call and no notification.
                if (mResult.mStatusCode == 0) {
                    onDataRequested(mResult.mValue);
                    notifyDataChanged();
                }
            }

            @Override
            protected void onSessionFailed() {

            }
        }.open();
    }

    protected WebQueryResult<T> loadLackDataFromServer(WebSession session) throws Exception {
        return new WebQueryResult<>();
    }

    protected void onDataRequested(T result) {
    }

    private void notifyDataChanged() {
        for (DataChangeObserver observer : mObservers) {
            observer.onDataChange(this);
        }
    }
}
