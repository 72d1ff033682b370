/*
 * Base model that requires a Session, gives each instance a random UUID string as its id and keeps
 * the session's app context. The context and session getters throw IllegalStateException while
 * that context is null.
 */
package com.norlatix.common.base;

import android.content.Context;

import com.norlatix.common.data.Session;

import java.util.UUID;

import junit.framework.Assert;

public abstract class Model implements IModel {

    private String mId;
    private Context mContext;
    private Session mSession;

    public Model(Session session) {
        // A null session fails this assertion before any field is set.
        Assert.assertNotNull(session);

        mId = UUID.randomUUID().toString();
        mContext = session.getAppContext();
        mSession = session;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public Context getContext() {
        if (mContext == null) {
            throw new IllegalStateException("Do not call this before onInit()");
        }
        return mContext;
    }

    @Override
    public Session getSession() {
        // This tests mContext rather than mSession, so a session with a null app context also
        // makes getSession throw.
        if (mContext == null) {
            throw new IllegalStateException("Do not call this before onInit()");
        }
        return mSession;
    }
}
