/*
 * Defines a Binder interface for account queries, logout and relogin requests, and an on/off flag
 * for syncing reading progress. The abstract Stub is the receiving side: it decodes each incoming
 * transaction code, calls the matching abstract method and writes the result back. The Proxy is
 * the sending side: it writes arguments to a Parcel and sends them through an IBinder. asInterface
 * chooses between the two, and each call's arguments must be read by the Stub in the same order
 * and format the Proxy writes them. When the remote transact returns false and a default was
 * registered through setDefaultImpl, the Proxy forwards the call to that default.
 */
package com.evlerio.reader.services;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

public interface IDkAccountService extends IInterface {
    /**
     * Both arguments go over the wire as a string and an int (1 or 0), and the returned Bundle may
     * be null.
     */
    Bundle queryAccountInfoAsUuid(String param, boolean flag) throws RemoteException;

    Bundle queryLoginCookie() throws RemoteException;

    /**
     * The receiver is optional; the Proxy writes a presence flag before it so the Stub can tell
     * null from a real receiver.
     */
    void logoutCurrentAccount(ResultReceiver resultReceiver) throws RemoteException;

    void reloginAccount(String param, ResultReceiver resultReceiver) throws RemoteException;

    void setSyncReadingProgress(boolean enabled) throws RemoteException;

    boolean getEnableSyncReadingProgress() throws RemoteException;

    public static abstract class Stub extends Binder implements IDkAccountService {
        /**
         * Written as the first token of every request and checked by enforceInterface, and also
         * the key attachInterface registers, so both processes must use exactly the same string.
         */
        private static final String DESCRIPTOR = "com.evlerio.reader.services.IDkAccountService";
        /**
         * These codes must match on both sides, but the Proxy methods pass the literal numbers 1
         * to 6 to transact rather than these constants, so renumbering means editing both places.
         */
        static final int TRANSACTION_getEnableSyncReadingProgress = 6;
        static final int TRANSACTION_logoutCurrentAccount = 3;
        static final int TRANSACTION_queryAccountInfoAsUuid = 1;
        static final int TRANSACTION_queryLoginCookie = 2;
        static final int TRANSACTION_reloginAccount = 4;
        static final int TRANSACTION_setSyncReadingProgress = 5;

        /**
         * Registering this object under DESCRIPTOR makes queryLocalInterface on the same binder
         * return it, which lets asInterface skip marshalling when caller and service share a
         * process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a new Proxy on every call.
         */
        public static IDkAccountService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IDkAccountService)) {
                // A binder from another process has no local interface, so every call on the
                // result is marshalled through transact.
                return new Proxy(iBinder);
            }
            return (IDkAccountService) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Receiving side of each call. The code picks the method, and for every code in the
         * switch, request and reply are read and written in the same order the Proxy uses.
         * Returning true tells the Binder layer the code was handled.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
            // 1598968902 is INTERFACE_TRANSACTION
            if (code != 1598968902) {
                // Declared once for all cases; resultReceiver stays null when the sender's
                // presence flag is 0, and enabled stays false unless the flag is nonzero.
                ResultReceiver resultReceiver = null;
                boolean enabled = false;
                switch (code) {
                    case 1:
                        // Throws SecurityException when the request does not start with
                        // DESCRIPTOR, so a mismatched client never reaches the method.
                        parcel.enforceInterface(DESCRIPTOR);
                        // Order matters: string first, then int. Any nonzero int becomes true, so
                        // a request carrying 2 still sets flag.
                        Bundle queryAccountInfoAsUuid = queryAccountInfoAsUuid(parcel.readString(), parcel.readInt() != 0);
                        // The no-exception header must come before the payload, because the
                        // Proxy's readException consumes it first.
                        parcel2.writeNoException();
                        if (queryAccountInfoAsUuid != null) {
                            // A 1 or 0 marker precedes the Bundle; a null result writes only the
                            // 0, and the Proxy then returns null without reading a Bundle.
                            parcel2.writeInt(1);
                            // The flag value 1 marks the Bundle as a return value being written.
                            queryAccountInfoAsUuid.writeToParcel(parcel2, 1);
                        } else {
                            parcel2.writeInt(0);
                        }
                        return true;
                    case 2:
                        parcel.enforceInterface(DESCRIPTOR);
                        Bundle queryLoginCookie = queryLoginCookie();
                        parcel2.writeNoException();
                        if (queryLoginCookie != null) {
                            parcel2.writeInt(1);
                            queryLoginCookie.writeToParcel(parcel2, 1);
                        } else {
                            parcel2.writeInt(0);
                        }
                        return true;
                    case 3:
                        parcel.enforceInterface(DESCRIPTOR);
                        if (parcel.readInt() != 0) {
                            resultReceiver = ResultReceiver.CREATOR.createFromParcel(parcel);
                        }
                        logoutCurrentAccount(resultReceiver);
                        parcel2.writeNoException();
                        return true;
                    case 4:
                        parcel.enforceInterface(DESCRIPTOR);
                        // The string is read before the receiver's presence flag because the Proxy
                        // writes them in that order.
                        String readString = parcel.readString();
                        if (parcel.readInt() != 0) {
                            resultReceiver = ResultReceiver.CREATOR.createFromParcel(parcel);
                        }
                        reloginAccount(readString, resultReceiver);
                        parcel2.writeNoException();
                        return true;
                    case 5:
                        parcel.enforceInterface(DESCRIPTOR);
                        if (parcel.readInt() != 0) {
                            enabled = true;
                        }
                        setSyncReadingProgress(enabled);
                        parcel2.writeNoException();
                        return true;
                    case 6:
                        parcel.enforceInterface(DESCRIPTOR);
                        boolean enableSyncReadingProgress = getEnableSyncReadingProgress();
                        parcel2.writeNoException();
                        // Booleans go over the wire as 1 or 0.
                        parcel2.writeInt(enableSyncReadingProgress ? 1 : 0);
                        return true;
                    default:
                        // Codes outside 1 to 6 go to Binder's own handling, which deals with
                        // framework codes and reports the rest as not handled.
                        return super.onTransact(code, parcel, parcel2, flags);
                }
            } else {
                // Answers the framework's descriptor query without enforcing the token, since the
                // caller may not yet know it.
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Sending side used when the service is in another process; it holds only the remote
         * binder and keeps no other state.
         */
        private static class Proxy implements IDkAccountService {
            /**
             * Static, so it is shared by every Proxy of this interface; it is set at most once
             * through setDefaultImpl.
             */
            public static IDkAccountService sDefaultImpl;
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

            @Override // com.evlerio.reader.services.IDkAccountService
            public Bundle queryAccountInfoAsUuid(String param, boolean flag) throws RemoteException {
                // Both parcels come from a pool and are returned in the finally block on every
                // path, including when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(param);
                    data.writeInt(flag ? 1 : 0);
                    // The reply is read when transact succeeds and also when it fails with no
                    // default registered; in that second case the reply is empty, and reading it
                    // gives zeros, so the method returns null.
                    if (this.mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        // Rethrows an exception the Stub recorded, and also skips the header so
                        // the next readInt sees the null marker.
                        reply.readException();
                        if (reply.readInt() != 0) {
                            return Bundle.CREATOR.createFromParcel(reply);
                        }
                        return null;
                    }
                    // Reached only when transact returned false and a default exists; the call is
                    // repeated on the default with the same arguments.
                    return Stub.getDefaultImpl().queryAccountInfoAsUuid(param, flag);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IDkAccountService
            public Bundle queryLoginCookie() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            return Bundle.CREATOR.createFromParcel(reply);
                        }
                        return null;
                    }
                    return Stub.getDefaultImpl().queryLoginCookie();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IDkAccountService
            public void logoutCurrentAccount(ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (resultReceiver != null) {
                        data.writeInt(1);
                        // Flag 0 here, as an argument, unlike the return-value flag the Stub uses
                        // for Bundles.
                        resultReceiver.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // For void calls the reply carries only the exception header, so nothing else
                    // is read.
                    if (this.mRemote.transact(3, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().logoutCurrentAccount(resultReceiver);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IDkAccountService
            public void reloginAccount(String param, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(param);
                    if (resultReceiver != null) {
                        data.writeInt(1);
                        resultReceiver.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(4, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().reloginAccount(param, resultReceiver);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IDkAccountService
            public void setSyncReadingProgress(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    if (this.mRemote.transact(5, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().setSyncReadingProgress(enabled);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IDkAccountService
            public boolean getEnableSyncReadingProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Stays false when the reply's int is 0, including an empty reply after a failed
                // transact with no default.
                boolean enabled = false;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(6, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            enabled = true;
                        }
                        return enabled;
                    }
                    return Stub.getDefaultImpl().getEnableSyncReadingProgress();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Accepts only the first non-null implementation and returns false for null or for any
         * later call, so once set the default cannot be replaced through this method.
         */
        public static boolean setDefaultImpl(IDkAccountService iDkAccountService) {
            if (Proxy.sDefaultImpl != null || iDkAccountService == null) {
                return false;
            }
            Proxy.sDefaultImpl = iDkAccountService;
            return true;
        }

        public static IDkAccountService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method does nothing and returns null or false, and asBinder is null, so this object
     * cannot be sent across processes; it can be passed to setDefaultImpl.
     */
    public static class Default implements IDkAccountService {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.evlerio.reader.services.IDkAccountService
        public Bundle queryAccountInfoAsUuid(String param, boolean flag) throws RemoteException {
            return null;
        }

        @Override // com.evlerio.reader.services.IDkAccountService
        public Bundle queryLoginCookie() throws RemoteException {
            return null;
        }

        @Override // com.evlerio.reader.services.IDkAccountService
        public void logoutCurrentAccount(ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.evlerio.reader.services.IDkAccountService
        public void reloginAccount(String param, ResultReceiver resultReceiver) throws RemoteException {
        }

        @Override // com.evlerio.reader.services.IDkAccountService
        public void setSyncReadingProgress(boolean enabled) throws RemoteException {
        }

        @Override // com.evlerio.reader.services.IDkAccountService
        public boolean getEnableSyncReadingProgress() throws RemoteException {
            return false;
        }
    }
}
