package com.evlerio.reader.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.LinkedList;
import java.util.List;

/**
 * Binder contract of the reader's shelf service (ShelfAgentImpl in the reader process). Each method
 * is one transaction; Stub.onTransact and Proxy read and write the arguments and the reply in the
 * same order. Hand-written in the form the aidl tool produces.
 */
public interface IShelfAgent extends IInterface {
    DkAidlBasicListObject getAllBooks() throws RemoteException;

    void requestDownloadBookItem(ShelfBookId bookId) throws RemoteException;

    List<ShelfBaseItem> queryShelfBookItem(List<ShelfBookId> bookIds) throws RemoteException;

    boolean checkBookPurchased(ShelfBookId bookId) throws RemoteException;

    String loadBookCover(ShelfBookId bookId) throws RemoteException;

    boolean addPreloadBooks(String zipFile) throws RemoteException;

    boolean releaseFonts() throws RemoteException;

    boolean setTeenagerMode(boolean enable) throws RemoteException;

    void initShelf() throws RemoteException;

    void deleteBooks(List<ShelfBookId> bookIds, boolean deleteFile) throws RemoteException;

    void deleteBooksByPaths(List<String> paths, boolean deleteFile) throws RemoteException;

    void addBooksToShelf(List<String> books) throws RemoteException;

    boolean addBookToShelf(String book) throws RemoteException;

    boolean syncBookFileToShelf(List<String> books) throws RemoteException;

    boolean syncBookFileToShelfByMap(List<String> maps) throws RemoteException;

    void moveBookToCategory(List<ShelfBookId> bookIds, String name) throws RemoteException;

    void renameCategory(String oldName, String newName) throws RemoteException;

    void addAndDownloadBookInfo(List<NetDiscBookInfo> bookInfos) throws RemoteException;

    public static abstract class Stub extends Binder implements IShelfAgent {
        private static final String DESCRIPTOR = "com.evlerio.reader.services.IShelfAgent";
        /**
         * These must match the case labels in onTransact and the codes used by Proxy.
         */
        static final int TRANSACTION_getAllBooks = 1;
        static final int TRANSACTION_requestDownloadBookItem = 2;
        static final int TRANSACTION_queryShelfBookItem = 3;
        static final int TRANSACTION_checkBookPurchased = 4;
        static final int TRANSACTION_loadBookCover = 5;
        static final int TRANSACTION_addPreloadBooks = 6;
        static final int TRANSACTION_releaseFonts = 7;
        static final int TRANSACTION_setTeenagerMode = 8;
        static final int TRANSACTION_initShelf = 9;
        static final int TRANSACTION_deleteBooks = 10;
        static final int TRANSACTION_deleteBooksByPaths = 11;
        static final int TRANSACTION_addBooksToShelf = 12;
        static final int TRANSACTION_addBookToShelf = 13;
        static final int TRANSACTION_syncBookFileToShelf = 14;
        static final int TRANSACTION_syncBookFileToShelfByMap = 15;
        static final int TRANSACTION_moveBookToCategory = 16;
        static final int TRANSACTION_renameCategory = 17;
        static final int TRANSACTION_addAndDownloadBookInfo = 18;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the local object when it is in this process;
         * otherwise it returns a Proxy.
         */
        public static IShelfAgent asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IShelfAgent)) {
                return new Proxy(iBinder);
            }
            return (IShelfAgent) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
            // 1598968902 is INTERFACE_TRANSACTION
            if (code == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getAllBooks: {
                    parcel.enforceInterface(DESCRIPTOR);
                    DkAidlBasicListObject result = getAllBooks();
                    parcel2.writeNoException();
                    // A leading 1 or 0 tells the Proxy whether an object follows.
                    if (result != null) {
                        parcel2.writeInt(1);
                        result.writeToParcel(parcel2, 1);
                    } else {
                        parcel2.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_requestDownloadBookItem: {
                    parcel.enforceInterface(DESCRIPTOR);
                    ShelfBookId arg0 = parcel.readInt() != 0 ? ShelfBookId.CREATOR.createFromParcel(parcel) : null;
                    requestDownloadBookItem(arg0);
                    parcel2.writeNoException();
                    return true;
                }
                case TRANSACTION_queryShelfBookItem: {
                    parcel.enforceInterface(DESCRIPTOR);
                    List<ShelfBookId> arg0 = parcel.createTypedArrayList(ShelfBookId.CREATOR);
                    List<ShelfBaseItem> result = queryShelfBookItem(arg0);
                    parcel2.writeNoException();
                    parcel2.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_checkBookPurchased: {
                    parcel.enforceInterface(DESCRIPTOR);
                    ShelfBookId arg0 = parcel.readInt() != 0 ? ShelfBookId.CREATOR.createFromParcel(parcel) : null;
                    boolean result = checkBookPurchased(arg0);
                    parcel2.writeNoException();
                    parcel2.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_loadBookCover: {
                    parcel.enforceInterface(DESCRIPTOR);
                    ShelfBookId arg0 = parcel.readInt() != 0 ? ShelfBookId.CREATOR.createFromParcel(parcel) : null;
                    String result = loadBookCover(arg0);
                    parcel2.writeNoException();
                    parcel2.writeString(result);
                    return true;
                }
                case TRANSACTION_addPreloadBooks: {
                    parcel.enforceInterface(DESCRIPTOR);
                    String arg0 = parcel.readString();
                    boolean result = addPreloadBooks(arg0);
                    parcel2.writeNoException();
                    parcel2.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_releaseFonts: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean result = releaseFonts();
                    parcel2.writeNoException();
                    parcel2.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setTeenagerMode: {
                    parcel.enforceInterface(DESCRIPTOR);
                    boolean arg0 = parcel.readInt() != 0;
                    boolean result = setTeenagerMode(arg0);
                    parcel2.writeNoException();
                    parcel2.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_initShelf: {
                    parcel.enforceInterface(DESCRIPTOR);
                    initShelf();
                    parcel2.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteBooks: {
                    parcel.enforceInterface(DESCRIPTOR);
                    List<ShelfBookId> arg0 = parcel.createTypedArrayList(ShelfBookId.CREATOR);
                    boolean arg1 = parcel.readInt() != 0;
                    deleteBooks(arg0, arg1);
                    parcel2.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteBooksByPaths: {
                    parcel.enforceInterface(DESCRIPTOR);
                    List<String> arg0 = parcel.createStringArrayList();
                    boolean arg1 = parcel.readInt() != 0;
                    deleteBooksByPaths(arg0, arg1);
                    parcel2.writeNoException();
                    return true;
                }
                case TRANSACTION_addBooksToShelf: {
                    parcel.enforceInterface(DESCRIPTOR);
                    List<String> arg0 = parcel.createStringArrayList();
                    addBooksToShelf(arg0);
                    parcel2.writeNoException();
                    return true;
                }
                case TRANSACTION_addBookToShelf: {
                    parcel.enforceInterface(DESCRIPTOR);
                    String arg0 = parcel.readString();
                    boolean result = addBookToShelf(arg0);
                    parcel2.writeNoException();
                    parcel2.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_syncBookFileToShelf: {
                    parcel.enforceInterface(DESCRIPTOR);
                    List<String> arg0 = parcel.createStringArrayList();
                    boolean result = syncBookFileToShelf(arg0);
                    parcel2.writeNoException();
                    parcel2.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_syncBookFileToShelfByMap: {
                    parcel.enforceInterface(DESCRIPTOR);
                    List<String> arg0 = parcel.createStringArrayList();
                    boolean result = syncBookFileToShelfByMap(arg0);
                    parcel2.writeNoException();
                    parcel2.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_moveBookToCategory: {
                    parcel.enforceInterface(DESCRIPTOR);
                    List<ShelfBookId> arg0 = parcel.createTypedArrayList(ShelfBookId.CREATOR);
                    String arg1 = parcel.readString();
                    moveBookToCategory(arg0, arg1);
                    parcel2.writeNoException();
                    return true;
                }
                case TRANSACTION_renameCategory: {
                    parcel.enforceInterface(DESCRIPTOR);
                    String arg0 = parcel.readString();
                    String arg1 = parcel.readString();
                    renameCategory(arg0, arg1);
                    parcel2.writeNoException();
                    return true;
                }
                case TRANSACTION_addAndDownloadBookInfo: {
                    parcel.enforceInterface(DESCRIPTOR);
                    List<NetDiscBookInfo> arg0 = parcel.createTypedArrayList(NetDiscBookInfo.CREATOR);
                    addAndDownloadBookInfo(arg0);
                    parcel2.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, parcel, parcel2, flags);
            }
        }

        private static class Proxy implements IShelfAgent {
            public static IShelfAgent sDefaultImpl;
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

            @Override // com.evlerio.reader.services.IShelfAgent
            public DkAidlBasicListObject getAllBooks() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_getAllBooks, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            return DkAidlBasicListObject.CREATOR.createFromParcel(reply);
                        }
                        return null;
                    }
                    return Stub.getDefaultImpl().getAllBooks();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public void requestDownloadBookItem(ShelfBookId bookId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bookId != null) {
                        data.writeInt(1);
                        bookId.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_requestDownloadBookItem, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().requestDownloadBookItem(bookId);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public List<ShelfBaseItem> queryShelfBookItem(List<ShelfBookId> bookIds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeTypedList(bookIds);
                    if (this.mRemote.transact(Stub.TRANSACTION_queryShelfBookItem, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        List<ShelfBaseItem> result = new LinkedList<>();
                        reply.readTypedList(result, ShelfBaseItem.CREATOR);
                        return result;
                    }
                    return Stub.getDefaultImpl().queryShelfBookItem(bookIds);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public boolean checkBookPurchased(ShelfBookId bookId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bookId != null) {
                        data.writeInt(1);
                        bookId.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_checkBookPurchased, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().checkBookPurchased(bookId);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public String loadBookCover(ShelfBookId bookId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bookId != null) {
                        data.writeInt(1);
                        bookId.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_loadBookCover, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }
                    return Stub.getDefaultImpl().loadBookCover(bookId);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public boolean addPreloadBooks(String zipFile) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(zipFile);
                    if (this.mRemote.transact(Stub.TRANSACTION_addPreloadBooks, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().addPreloadBooks(zipFile);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public boolean releaseFonts() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_releaseFonts, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().releaseFonts();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public boolean setTeenagerMode(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(enable ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_setTeenagerMode, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().setTeenagerMode(enable);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public void initShelf() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_initShelf, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().initShelf();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public void deleteBooks(List<ShelfBookId> bookIds, boolean deleteFile) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeTypedList(bookIds);
                    data.writeInt(deleteFile ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_deleteBooks, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().deleteBooks(bookIds, deleteFile);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public void deleteBooksByPaths(List<String> paths, boolean deleteFile) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStringList(paths);
                    data.writeInt(deleteFile ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_deleteBooksByPaths, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().deleteBooksByPaths(paths, deleteFile);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public void addBooksToShelf(List<String> books) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStringList(books);
                    if (this.mRemote.transact(Stub.TRANSACTION_addBooksToShelf, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().addBooksToShelf(books);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public boolean addBookToShelf(String book) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(book);
                    if (this.mRemote.transact(Stub.TRANSACTION_addBookToShelf, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().addBookToShelf(book);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public boolean syncBookFileToShelf(List<String> books) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStringList(books);
                    if (this.mRemote.transact(Stub.TRANSACTION_syncBookFileToShelf, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().syncBookFileToShelf(books);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public boolean syncBookFileToShelfByMap(List<String> maps) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStringList(maps);
                    if (this.mRemote.transact(Stub.TRANSACTION_syncBookFileToShelfByMap, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().syncBookFileToShelfByMap(maps);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public void moveBookToCategory(List<ShelfBookId> bookIds, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeTypedList(bookIds);
                    data.writeString(name);
                    if (this.mRemote.transact(Stub.TRANSACTION_moveBookToCategory, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().moveBookToCategory(bookIds, name);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public void renameCategory(String oldName, String newName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(oldName);
                    data.writeString(newName);
                    if (this.mRemote.transact(Stub.TRANSACTION_renameCategory, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().renameCategory(oldName, newName);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evlerio.reader.services.IShelfAgent
            public void addAndDownloadBookInfo(List<NetDiscBookInfo> bookInfos) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeTypedList(bookInfos);
                    if (this.mRemote.transact(Stub.TRANSACTION_addAndDownloadBookInfo, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().addAndDownloadBookInfo(bookInfos);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

        /**
         * Set-once fallback: it returns false if one is already registered or the argument is
         * null.
         */
        public static boolean setDefaultImpl(IShelfAgent impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static IShelfAgent getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
