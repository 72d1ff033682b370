/*
 * The top-level binder agent: it hands out the shelf and account services and handles the version
 * and privacy calls. The shelf agent is wrapped in a new EinkShelfServiceSecurityLayer on every
 * request, while the account service is created once and reused. Both getters are synchronized on
 * this agent.
 */
package com.evlerio.einkreader.services;

import android.content.Context;
import android.os.RemoteException;

import com.evlerio.common.permission.IActiveProxy;
import com.evlerio.einkreader.TopActivityPoolImpl;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.font.FontsManager;
import com.evlerio.reader.services.IDkAccountService;
import com.evlerio.reader.services.IDkReaderAgent;
import com.evlerio.reader.services.IShelfAgent;

public class DkReaderAgentImpl extends IDkReaderAgent.Stub {
    private final Context mContext;
    private IDkAccountService.Stub mDkAccountService;

    public DkReaderAgentImpl(Context context) {
        mContext = context;
    }

    @Override
    public synchronized IShelfAgent getShelfAgent() {
        // A new ShelfAgentHolder is made on each call, so each returned proxy caches its own
        // ShelfAgentImpl.
        EinkShelfServiceSecurityLayer securityLayer = new EinkShelfServiceSecurityLayer(mContext, new ShelfAgentHolder());
        return securityLayer.createSecureObject(IShelfAgent.class);
    }

    @Override
    public synchronized IDkAccountService getDkAccountService() throws RemoteException {
        if (mDkAccountService == null) {
            // Created lazily and then kept, so every caller shares one DkAccountService and its
            // TopActivityPool.
            mDkAccountService = new DkAccountService(new TopActivityPoolImpl(mContext));
        }
        return mDkAccountService;
    }

    @Override
    public String queryDkReaderVersion() throws RemoteException {
        return String.valueOf(ReaderEnv.get().getVersionCode());
    }

    @Override
    public void setPrivacyAgree(boolean agree) {
        // Agreeing also confirms web access and starts FontsManager; declining reverts the privacy
        // choice and web access but leaves fonts alone.
        if (agree) {
            PrivacyManager.get().agree();
            DkApp.get().setWebAccessConfirmed(true);
            FontsManager.startup(DkApp.get(), ReaderEnv.get());
        } else {
            PrivacyManager.get().decline();
            DkApp.get().setWebAccessConfirmed(false);
        }
    }

    private class ShelfAgentHolder implements IActiveProxy<IShelfAgent> {
        private IShelfAgent.Stub mShelfAgent;

        @Override
        public IShelfAgent getActiveProxyInstance() {
            // A missing agent, or one whose binder no longer answers a ping, is replaced with a
            // new ShelfAgentImpl.
            if (mShelfAgent == null || !mShelfAgent.asBinder().pingBinder()) {
                mShelfAgent = null;
                mShelfAgent = new ShelfAgentImpl();
            }
            return mShelfAgent;
        }
    }
}
