/*
 * Defines a Binder interface that serves as an entry point. It hands out two further Binder
 * interfaces (the account service and a shelf agent), reports a version string and takes a
 * privacy-consent flag. The Stub receives and dispatches each call, the Proxy sends it, and
 * asInterface picks the Proxy only for binders from another process. Interface results travel as
 * raw binders: the Stub writes each service's asBinder, and the Proxy wraps the binder it reads
 * with that interface's own asInterface. As with the account service, a false transact with a
 * registered default sends the call to the default.
 */
package com.evlerio.reader.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDkReaderAgent extends IInterface {
    IDkAccountService getDkAccountService() throws RemoteException;

    IShelfAgent getShelfAgent() throws RemoteException;

    String queryDkReaderVersion() throws RemoteException;

    void setPrivacyAgree(boolean agree) throws RemoteException;

    public static abstract class Stub extends Binder implements IDkReaderAgent {
        /**
         * Every request starts with this token and the Stub checks it, so both processes must
         * agree on the exact string.
         */
        private static final String DESCRIPTOR = "com.evlerio.reader.services.IDkReaderAgent";
        /**
         * The numbering does not follow declaration order: getShelfAgent is 1 and
         * getDkAccountService is 2. The Proxy passes these numbers as literals, so any change must
         * be mirrored there.
         */
        static final int TRANSACTION_getDkAccountService = 2;
        static final int TRANSACTION_getShelfAgent = 1;
        static final int TRANSACTION_queryDkReaderVersion = 3;
        static final int TRANSACTION_setPrivacyAgree = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null binder gives null; a same-process Stub is returned as is; any other binder is
         * wrapped in a new Proxy.
         */
        public static IDkReaderAgent asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IDkReaderAgent)) {
                return new Proxy(iBinder);
            }
            return (IDkReaderAgent) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Decodes each request by code and writes the reply in the layout the matching Proxy
         * method reads. Codes 1 and 2 return binders, 3 returns a string and 4 returns only the
         * exception header.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
            // 1598968902 is INTERFACE_TRANSACTION
            if (code != 1598968902) {
                // Stays null when the service returns no object; writeStrongBinder(null) then
                // writes a null binder, the Proxy reads null, and asInterface turns it into a null
                // result.
                IBinder iBinder = null;
                switch (code) {
                    case 1:
                        parcel.enforceInterface(DESCRIPTOR);
                        IShelfAgent shelfAgent = getShelfAgent();
                        parcel2.writeNoException();
                        if (shelfAgent != null) {
                            // For a local Stub this is the object itself and for a Proxy it is the
                            // remote binder, so a service obtained from another process can be
                            // handed on unchanged.
                            iBinder = shelfAgent.asBinder();
                        }
                        parcel2.writeStrongBinder(iBinder);
                        return true;
                    case 2:
                        parcel.enforceInterface(DESCRIPTOR);
                        IDkAccountService dkAccountService = getDkAccountService();
                        parcel2.writeNoException();
                        if (dkAccountService != null) {
                            iBinder = dkAccountService.asBinder();
                        }
                        parcel2.writeStrongBinder(iBinder);
                        return true;
                    case 3:
                        parcel.enforceInterface(DESCRIPTOR);
                        String queryDkReaderVersion = queryDkReaderVersion();
                        parcel2.writeNoException();
                        // A null version string is written as null, and the Proxy's readString
                        // gives null back.
                        parcel2.writeString(queryDkReaderVersion);
                        return true;
                    case 4:
                        parcel.enforceInterface(DESCRIPTOR);
                        // Any nonzero int means agreement.
                        setPrivacyAgree(parcel.readInt() != 0);
                        parcel2.writeNoException();
                        return true;
                    default:
                        // Codes outside 1 to 4 fall through to Binder's default handling.
                        return super.onTransact(code, parcel, parcel2, flags);
                }
            } else {
                // Descriptor query answered without enforcing the interface token.
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Client side for a remote agent; its only state is the remote binder.
         */
        private static class Proxy implements IDkReaderAgent {
            /**
             * Shared by all Proxy instances and set once through setDefaultImpl.
             */
            public static IDkReaderAgent sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.evlerio.reader.services.IDkReaderAgent
            public IShelfAgent getShelfAgent() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Reads the reply when transact succeeds or when no default exists; an empty
                    // reply reads as a null binder, so the result is null.
                    if (this.mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // Each call reads a fresh binder and wraps it again, so callers get a new
                        // proxy object per call unless the shelf agent is in their own process.
                        return IShelfAgent.Stub.asInterface(reply.readStrongBinder());
                    }
                    // Fallback used only when transact returned false and a default was
                    // registered.
                    return Stub.getDefaultImpl().getShelfAgent();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IDkReaderAgent
            public IDkAccountService getDkAccountService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // Same pattern as the shelf agent: the returned account service is a
                        // Proxy, a local object, or null.
                        return IDkAccountService.Stub.asInterface(reply.readStrongBinder());
                    }
                    return Stub.getDefaultImpl().getDkAccountService();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IDkReaderAgent
            public String queryDkReaderVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(3, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // Must follow readException so the header is skipped before the string is
                        // read.
                        return reply.readString();
                    }
                    return Stub.getDefaultImpl().queryDkReaderVersion();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IDkReaderAgent
            public void setPrivacyAgree(boolean agree) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Consent goes over the wire as 1 or 0.
                    data.writeInt(agree ? 1 : 0);
                    if (this.mRemote.transact(4, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().setPrivacyAgree(agree);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Only the first non-null implementation is stored; null or any later call returns false.
         */
        public static boolean setDefaultImpl(IDkReaderAgent iDkReaderAgent) {
            if (Proxy.sDefaultImpl != null || iDkReaderAgent == null) {
                return false;
            }
            Proxy.sDefaultImpl = iDkReaderAgent;
            return true;
        }

        public static IDkReaderAgent getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * All methods do nothing and return null, and asBinder returns null, so this object stays in
     * its own process; it can serve as the fallback given to setDefaultImpl.
     */
    public static class Default implements IDkReaderAgent {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.evlerio.reader.services.IDkReaderAgent
        public IShelfAgent getShelfAgent() throws RemoteException {
            return null;
        }

        @Override // com.evlerio.reader.services.IDkReaderAgent
        public IDkAccountService getDkAccountService() throws RemoteException {
            return null;
        }

        @Override // com.evlerio.reader.services.IDkReaderAgent
        public String queryDkReaderVersion() throws RemoteException {
            return null;
        }

        @Override // com.evlerio.reader.services.IDkReaderAgent
        public void setPrivacyAgree(boolean agree) throws RemoteException {
        }
    }
}
