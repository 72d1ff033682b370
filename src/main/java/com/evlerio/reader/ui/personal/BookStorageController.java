/*
 * Lists the writable storage locations and shows them in a BookStorageView. The constructor scans
 * them once and marks as selected the one whose canonical path matches the parent of the reader's
 * secondary files directory. It then hands the array to the view and makes the view its content.
 * From then on the view changes the selection flags in place.
 */
package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.io.FileUtils;
import com.evlerio.reader.ReaderEnv;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public class BookStorageController
extends Controller {
    private BookStorageView mStorageView = new BookStorageView(this.getContext());

    public BookStorageController(ManagedContextBase managedContextBase) {
        super(managedContextBase);
        this.mStorageView.setStorages(this.getDkStorages());
        this.setContentView(this.mStorageView);
    }

    /**
     * Each scanned directory becomes one entry, and the paths are compared ignoring case. An
     * IOException from either getCanonicalPath call is only printed. It ends the loop, so the
     * result holds only the entries added so far. If the exception comes before the loop, the
     * result is an empty array.
     */
    private DkStorage[] getDkStorages() {
        LinkedList<DkStorage> linkedList = new LinkedList<DkStorage>();
        try {
            String selectedPath = ReaderEnv.get().getSecondaryFilesDirectory().getParentFile().getCanonicalPath();
            File[] storageDirs = FileUtils.scanWritableStorages(this.getContext()).toArray(new File[0]);
            for (int i = 0; i < storageDirs.length; ++i) {
                DkStorage dkStorage = new DkStorage();
                File file = storageDirs[i];
                dkStorage.mLable = file.getName();
                dkStorage.mPath = file.getAbsolutePath();
                dkStorage.mSpace = file.getTotalSpace();
                dkStorage.mFreeSpace = file.getFreeSpace();
                dkStorage.mSelected = file.getCanonicalPath().equalsIgnoreCase(selectedPath);
                linkedList.add(dkStorage);
            }
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        return linkedList.toArray(new DkStorage[0]);
    }

    /**
     * Plain holder for one row. BookStorageView reads these fields and rewrites mSelected when the
     * user picks another storage.
     */
    class DkStorage {
        public long mFreeSpace;
        public String mLable;
        public String mPath;
        boolean mSelected;
        public long mSpace;

        DkStorage() {
        }
    }

}
