/*
 * Defines a one-method binder contract that delivers a list of books to an implementation of
 * callBackBooks, possibly in another process. Stub receives the call, rebuilds the list from the
 * parcel and passes it to callBackBooks; Proxy writes the token and the list, then blocks on
 * transact until the receiver has finished. Both sides must agree on DESCRIPTOR and the single
 * transaction code.
 */
package com.evlerio.home.sdk;

/**
 * Callback Home Service
 */
public interface IDkHomeCallBack extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.evlerio.home.sdk.IDkHomeCallBack
    {
        /**
         * Checked by enforceInterface before the book list is read.
         */
        private static final java.lang.String DESCRIPTOR = "com.evlerio.home.sdk.IDkHomeCallBack";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.evlerio.home.sdk.IDkHomeCallBack interface,
         * generating a proxy if needed.
         */
        public static com.evlerio.home.sdk.IDkHomeCallBack asInterface(android.os.IBinder obj)
        {
            // A null binder gives null, not a Proxy.
            if ((obj==null)) {
                return null;
            }
            // A binder in the same process is used directly, with no parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.evlerio.home.sdk.IDkHomeCallBack))) {
                return ((com.evlerio.home.sdk.IDkHomeCallBack)iin);
            }
            return new com.evlerio.home.sdk.IDkHomeCallBack.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_callBackBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> _arg0;
                    // A list sent as null arrives as null, so callBackBooks must accept a null
                    // argument.
                    _arg0 = data.createTypedArrayList(com.evlerio.home.sdk.DkHomeBookInfo.CREATOR);
                    this.callBackBooks(_arg0);
                    // Written only after callBackBooks returns, so the calling Proxy stays blocked
                    // until the callback has run.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.evlerio.home.sdk.IDkHomeCallBack
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void callBackBooks(java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> books) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(books);
                    // Flag 0 makes this a two-way call: the caller waits here for the receiver,
                    // and readException rethrows any exception recorded on that side.
                    mRemote.transact(Stub.TRANSACTION_callBackBooks, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * The only code, equal to FIRST_CALL_TRANSACTION, which is 1.
         */
        static final int TRANSACTION_callBackBooks = (android.os.IBinder.FIRST_CALL_TRANSACTION+0);
    }
    public void callBackBooks(java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> books) throws android.os.RemoteException;
}
