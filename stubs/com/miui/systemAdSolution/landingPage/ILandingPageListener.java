// Stand-in for the MIUI system ad solution's landing-page listener: the download and launch callbacks.
package com.miui.systemAdSolution.landingPage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILandingPageListener extends IInterface {
    String DESCRIPTOR = "com.miui.systemAdSolution.landingPage.ILandingPageListener";

    void onStartDownloadFail() throws RemoteException;

    void onDownloadPaused() throws RemoteException;

    void onDownloadResume() throws RemoteException;

    void onLanuchAppSuccess() throws RemoteException;

    void onLanuchAppFail() throws RemoteException;

    void onDeeplinkSuccess() throws RemoteException;

    void onDeeplinkFail() throws RemoteException;

    void onH5Success() throws RemoteException;

    void onH5Fail() throws RemoteException;

    void onDownloadSuccess() throws RemoteException;

    void onInstallSuccess() throws RemoteException;

    void onDownloadProgress(int progress) throws RemoteException;

    void onDownloadPause(String packageName) throws RemoteException;

    void onDownloadCancel() throws RemoteException;

    void onDownloadFail(String packageName) throws RemoteException;

    void onDownloadStart() throws RemoteException;

    void onInstallStart() throws RemoteException;

    void onInstallFail(String packageName) throws RemoteException;

    void onMarketDownloadDenied() throws RemoteException;

    abstract class Stub extends Binder implements ILandingPageListener {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
