/*
 * Presenter contract built on an id, context and session, moved through init, attach and detach to
 * a view, pause, resume, save and release, with results delivered as a Bundle.
 */
package com.norlatix.common.base;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.data.Session;

public interface IPresenter {
    String getId();
    Context getContext();
    Session getSession();

    void init(Context context, Session session, Bundle args, Bundle savedInstanceState);
    void pause();
    void resume(IView view);
    void save(Bundle toSaveBundle);
    void release();

    void attach(IView view);
    void detach();

    void handleResult(int requestCode, int resultCode, Bundle data);
}
