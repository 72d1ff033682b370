// Stand-in for the Xiaomi ad feedback SDK: the callback of the system's dislike window.
package com.xiaomi.ad.feedback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAdFeedbackListener extends IInterface {
    void onFinished(int code) throws RemoteException;

    abstract class Stub extends Binder implements IAdFeedbackListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
