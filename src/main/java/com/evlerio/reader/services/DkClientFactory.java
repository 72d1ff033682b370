/*
 * Process-wide entry point to a reader agent service in a separate package: startup creates the
 * single instance and binds to that service, and get returns it. Shelf requests go through a
 * lazily created shelf client that shares the same binding. Version and privacy calls run as
 * DkClientRequestSession tasks off the main thread, with callbacks on it. The account service is
 * fetched synchronously and cached while its binder answers pings.
 */
package com.evlerio.reader.services;

import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.ServiceBinding;

import java.util.concurrent.ExecutionException;

public class DkClientFactory implements Singleton {
    private static final SingletonWrapper<DkClientFactory> sWrapper = new SingletonWrapper<>();

    /**
     * One binding shared by this factory, the shelf client and every session it opens.
     */
    private final ServiceBinding<IDkReaderAgent> mBinding;
    private DkShelfClient mDkShelfClient;

    private Context mContext;

    private static final String TAG = "DkReaderAgent";

    private static String SERVICE_CLASS_NAME = "com.evlerio.einkreader.services.DkReaderAgentService";
    private static String SERVICE_PACKGAGE_NAME = "com.evlerio.einkreader";

    private IDkAccountService mAccountService;



    public static synchronized void startup(Context context) {
        sWrapper.set(new DkClientFactory(context));
    }

    public static DkClientFactory get() {
        return sWrapper.get();
    }

    private DkClientFactory(Context context) {
        // The application context outlives any activity passed in, so keeping it does not hold
        // that activity.
        mContext = context.getApplicationContext();
        mBinding = new ServiceBinding<>(new ComponentName(SERVICE_PACKGAGE_NAME, SERVICE_CLASS_NAME));
        mBinding.bind(mContext);
    }

    public DkShelfClient getShelfClient() {
        if (mDkShelfClient == null) {
            mDkShelfClient = new DkShelfClientImp(mBinding);
        }
        return mDkShelfClient;
    }

    public void queryDkReaderVersion(ParamRunnable<String> paramRunnable) {
        new DkClientRequestSession() {
            // Stays "" unless the remote call returns, so on failure the callback receives "".
            String versionStr = "";
            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                versionStr = mBinding.getInterface().queryDkReaderVersion();
            }

            @Override
            void onFail(Throwable ex) {
                // Failure is reported the same way as success, by passing versionStr; there is no
                // separate error signal.
                if (paramRunnable != null) {
                    paramRunnable.run(versionStr);
                }
            }

            @Override
            void onSuccess() {
                if (paramRunnable != null) {
                    paramRunnable.run(versionStr);
                }
            }

        }.open();
    }


    public void setEInkPrivacyAgree(boolean isAgree) {
        new DkClientRequestSession() {

            // RemoteException is printed here and then passed on to onFail.
            @Override
            void onSessionTry() throws RemoteException {
                IDkReaderAgent agent = mBinding.getInterface();
                try {
                    agent.setPrivacyAgree(isAgree);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    throw e;
                }
            }

            @Override
            void onFail(Throwable ex) {
                Debugger.get().printLine(LogLevel.WARNING, TAG, "setEInkPrivacyAgreeFail");
            }

            @Override
            void onSuccess() {
                Debugger.get().printLine(LogLevel.INFO, TAG, "setEInkPrivacyAgreeSuccess");
            }
        }.open();
    }


    public IDkAccountService getAccountService() {
        // Fetches again when nothing is cached or the cached binder no longer answers a ping, as
        // happens after its process has died.
        if(mAccountService == null || !mAccountService.asBinder().pingBinder()){
            mAccountService = null;
            if(mBinding.getInterface() == null){
                mBinding.bind(mContext);
            }
            IDkReaderAgent agent = mBinding.getInterface();
            try{
                mAccountService = agent.getDkAccountService();
            }
            catch (RemoteException e){
                // On RemoteException this returns null, since the stale reference was cleared
                // above.
                Debugger.get().printLine(LogLevel.ERROR, TAG, "fail get account service");
            }
        }
        return mAccountService;
    }
}
