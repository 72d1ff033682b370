/*
 * One unit of work bound to one item; the manager starts it on its pool, pauses or cancels it, and
 * attaches listeners to it.
 */
package com.evlerio.reader.common.async.work;

import java.util.concurrent.ThreadPoolExecutor;

public interface IAsyncWork<TItem extends AsyncWorkItem> {
    TItem getWorkItem();

    void start(ThreadPoolExecutor executor);

    void pause(boolean automatically);

    void cancel();

    void addProgressListener(IAsyncWorkProgressListener<TItem> listener);

    void removeProgressListener(IAsyncWorkProgressListener<TItem> listener);

    void triggerProgressListener(IAsyncWorkProgressListener<TItem> listener);
}
