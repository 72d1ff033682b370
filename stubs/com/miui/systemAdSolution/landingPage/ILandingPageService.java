// Stand-in for the MIUI system ad solution's landing-page (app download) service interface. No such system
// service exists here: asInterface answers only a binder that carries a local implementation, else null.
package com.miui.systemAdSolution.landingPage;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILandingPageService extends IInterface {
    String DESCRIPTOR = "com.miui.systemAdSolution.landingPage.ILandingPageService";

    void registerListener(String appInfo, ILandingPageListener listener) throws RemoteException;

    void startDownload(String appInfo, Bundle extras) throws RemoteException;

    void resumeDownload(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements ILandingPageService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILandingPageService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILandingPageService) {
                return (ILandingPageService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
