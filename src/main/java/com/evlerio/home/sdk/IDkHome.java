/*
 * Defines the binder contract for reading book lists and account data across processes and for
 * adding or checking a book by id. Stub is the receiving side: onTransact checks the interface
 * token, reads any arguments from the incoming parcel, calls the matching abstract method, then
 * writes a no-exception marker followed by the result. Proxy is the calling side: each method
 * writes the token and arguments, makes a blocking transact with the shared code, rethrows any
 * recorded remote exception and unmarshals the reply. asInterface chooses between the local Stub
 * and a new Proxy, so both sides must agree on DESCRIPTOR, the codes and the read/write order of
 * every call.
 */
package com.evlerio.home.sdk;

public interface IDkHome extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.evlerio.home.sdk.IDkHome
    {
        /**
         * Interface token that every proxy call writes first and enforceInterface checks in
         * onTransact; a caller whose token differs is rejected with a SecurityException before any
         * argument is read.
         */
        private static final java.lang.String DESCRIPTOR = "com.evlerio.home.sdk.IDkHome";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it, so callers in the same process get this object itself rather than a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.evlerio.home.sdk.IDkHome interface,
         * generating a proxy if needed.
         */
        public static com.evlerio.home.sdk.IDkHome asInterface(android.os.IBinder obj)
        {
            // A null binder yields null rather than a Proxy, so callers must null-check the
            // result.
            if ((obj==null)) {
                return null;
            }
            // This is non-null only when the binder lives in this process and was attached with
            // the same descriptor; calls then go straight to the implementation with no parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.evlerio.home.sdk.IDkHome))) {
                return ((com.evlerio.home.sdk.IDkHome)iin);
            }
            // The binder is remote, so every call on the returned object is marshalled through
            // transact.
            return new com.evlerio.home.sdk.IDkHome.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        /**
         * Each case must read arguments in the order the matching Proxy method writes them, and
         * write the reply in the order Proxy reads it.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code) {
                // Answers the descriptor query without enforcing a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getBookshelfBooks: {
                    // Throws if the caller's token differs from DESCRIPTOR, so no method runs for
                    // a mismatched interface.
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> _result = this.getBookshelfBooks();
                    // The no-exception marker must come before the payload, because Proxy calls
                    // readException before it reads the result.
                    reply.writeNoException();
                    // A null list is written as a length of -1 and comes back as null from
                    // createTypedArrayList, so callers can receive null as well as an empty list.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getRecommendBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // offset is read before limit, matching the order Proxy writes them; swapping
                    // the order on one side would silently swap the two values.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> _result = this.getRecommendBooks(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getRecentReadBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> _result = this.getRecentReadBooks();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getPreloadBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> _result = this.getPreloadBooks();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_queryShelfBook: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null bookId written by the proxy arrives here as null.
                    java.lang.String _arg0 = data.readString();
                    java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> _result = this.queryShelfBook(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getAccountInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    com.evlerio.home.sdk.DkHomeAccountInfo _result = this.getAccountInfo();
                    reply.writeNoException();
                    // A leading int tells the proxy whether an object follows: 1 and then the
                    // object, or 0 alone for a null result.
                    if ((_result!=null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the write as a method's return
                        // value, as the Parcelable contract defines.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_addBookShell: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    // The string result is passed back unchanged, and its meaning is set by the
                    // implementation.
                    java.lang.String _result = this.addBookShell(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_isBookAddShell: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _result = this.isBookAddShell(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Codes not matched above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * Client-side implementation whose only state is the remote binder; each call builds and
         * recycles its own parcels.
         */
        private static class Proxy implements com.evlerio.home.sdk.IDkHome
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
            /**
             * Returns the same token that each call writes first.
             */
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> getBookshelfBooks() throws android.os.RemoteException
            {
                // Parcels come from a pool and go back to it in the finally block, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking two-way call: the thread waits until the remote
                    // onTransact has filled _reply.
                    mRemote.transact(Stub.TRANSACTION_getBookshelfBooks, _data, _reply, 0);
                    // Rethrows any exception the remote side recorded in place of the no-exception
                    // marker, so it must run before the payload is read.
                    _reply.readException();
                    // Builds a new list, or returns null if the remote side returned null.
                    _result = _reply.createTypedArrayList(com.evlerio.home.sdk.DkHomeBookInfo.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> getRecommendBooks(int offset, int limit) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as offset then limit, the order onTransact reads them; for example,
                    // getRecommendBooks(20, 10) sends 20 and then 10.
                    _data.writeInt(offset);
                    _data.writeInt(limit);
                    mRemote.transact(Stub.TRANSACTION_getRecommendBooks, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(com.evlerio.home.sdk.DkHomeBookInfo.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> getRecentReadBooks() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRecentReadBooks, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(com.evlerio.home.sdk.DkHomeBookInfo.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> getPreloadBooks() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPreloadBooks, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(com.evlerio.home.sdk.DkHomeBookInfo.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> queryShelfBook(java.lang.String bookId) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(bookId);
                    mRemote.transact(Stub.TRANSACTION_queryShelfBook, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(com.evlerio.home.sdk.DkHomeBookInfo.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public com.evlerio.home.sdk.DkHomeAccountInfo getAccountInfo() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.evlerio.home.sdk.DkHomeAccountInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAccountInfo, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the stub's presence flag: nonzero means an account object follows,
                    // and zero means the remote side returned null.
                    if ((0!=_reply.readInt())) {
                        _result = com.evlerio.home.sdk.DkHomeAccountInfo.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.lang.String addBookShell(java.lang.String bookId) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(bookId);
                    mRemote.transact(Stub.TRANSACTION_addBookShell, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.lang.String isBookAddShell(java.lang.String bookId) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(bookId);
                    mRemote.transact(Stub.TRANSACTION_isBookAddShell, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, which is 1, so getBookshelfBooks is
         * 1 and isBookAddShell is 8; reordering renumbers every later call and breaks any peer
         * still using the previous codes.
         */
        static final int TRANSACTION_getBookshelfBooks = (android.os.IBinder.FIRST_CALL_TRANSACTION+0);
        static final int TRANSACTION_getRecommendBooks = (android.os.IBinder.FIRST_CALL_TRANSACTION+1);
        static final int TRANSACTION_getRecentReadBooks = (android.os.IBinder.FIRST_CALL_TRANSACTION+2);
        static final int TRANSACTION_getPreloadBooks = (android.os.IBinder.FIRST_CALL_TRANSACTION+3);
        static final int TRANSACTION_queryShelfBook = (android.os.IBinder.FIRST_CALL_TRANSACTION+4);
        static final int TRANSACTION_getAccountInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION+5);
        static final int TRANSACTION_addBookShell = (android.os.IBinder.FIRST_CALL_TRANSACTION+6);
        static final int TRANSACTION_isBookAddShell = (android.os.IBinder.FIRST_CALL_TRANSACTION+7);
    }
    /**
     * Through a Proxy, each method may throw RemoteException, for example when the remote process
     * has died.
     */
    public java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> getBookshelfBooks() throws android.os.RemoteException;
    /**
     * offset and limit travel as plain ints, and the interface sets no range on them.
     */
    public java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> getRecommendBooks(int offset, int limit) throws android.os.RemoteException;
    public java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> getRecentReadBooks() throws android.os.RemoteException;
    public java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> getPreloadBooks() throws android.os.RemoteException;

    public java.util.List<com.evlerio.home.sdk.DkHomeBookInfo> queryShelfBook(java.lang.String bookId) throws android.os.RemoteException;

    /**
     * May return null; the flag in the reply carries that across the process boundary.
     */
    public com.evlerio.home.sdk.DkHomeAccountInfo getAccountInfo() throws android.os.RemoteException;

    /**
     * Both book-id methods answer with a string rather than a boolean, passed through unchanged.
     */
    public java.lang.String addBookShell(java.lang.String bookId) throws android.os.RemoteException;

    public java.lang.String isBookAddShell(java.lang.String bookId) throws android.os.RemoteException;
}
