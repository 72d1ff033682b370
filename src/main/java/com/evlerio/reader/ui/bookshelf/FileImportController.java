/*
 * Hosts a FileImportView and fills it by scanning the device storage roots for directories,
 * checking each file's import status against the bookshelf. A quick activation starts a
 * FileScanTask; each scanned directory is marked, then posted to the main thread to grow a live
 * list shown in the view. When the scan ends with OK or CANCELED, its result replaces
 * mImportedDirInfos, the file count is summed, and OrganizeBooks re-marks and sorts everything
 * behind a blocking dialog before refreshing the view. The view reads count and list through a
 * FileImportContext backed by these fields.
 */
package com.evlerio.reader.ui.bookshelf;

import android.os.AsyncTask;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.reader.ui.surfing.SurfingFeature;
import com.evlerio.readercore.R;

import java.io.File;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FileImportController extends Controller {

    private FileImportView mImportView;
    private int mFilecounts = 0;
    private ImportedDirInfo mLastScanDirInfo = null;
    private List<ImportedDirInfo> mScaningList = new LinkedList<ImportedDirInfo>();
    private List<ImportedDirInfo> mImportedDirInfos = new LinkedList<ImportedDirInfo>();

    /**
     * Lets the view pull the current count and directory list from this controller whenever it
     * refreshes.
     */
    public interface FileImportContext {
        public int getFilesCount();
        public List<ImportedDirInfo> getFiles();
    }

    public FileImportController(ManagedContextBase context, Runnable done) {

        super(context);
        mImportView = new FileImportView(this.getContext(), newFileImportContext(), done);
        this.setContentView(mImportView);
    }

    private void autoScan() {
        FileScanTask fileScanTask = new FileScanTask();
        // Cleared before each scan so the live list shows only this run's directories.
        mScaningList.clear();
        fileScanTask.init(this.getContext(), new FileScanTask.FileScanTaskCallBack() {

            @Override
            public void onFileDirScaned(ImportedDirInfo importedDir) {
                // Status is marked before posting, so the main thread only adds an already updated
                // directory.
                final ImportedDirInfo scannedDir = updateDirStatus(importedDir);
                mLastScanDirInfo = scannedDir;
                MainThread.run(new Runnable() {

                    @Override
                    public void run() {
                        // contains skips a directory already listed, so a repeated callback does
                        // not add it twice.
                        if (scannedDir != null && !mScaningList.contains(scannedDir)) {
                            mScaningList.add(scannedDir);
                            mImportView.refreshViewByDataChanged(mScaningList);
                        }
                    }
                });
            }

            @Override
            public void onFileScanTaskFinished(List<ImportedDirInfo> importedDirs, FileScanTask.ErrorCode err) {
                // Any other error code detaches the controller; a canceled scan still publishes
                // what it found.
                if (err != FileScanTask.ErrorCode.OK && err != FileScanTask.ErrorCode.CANCELED) {
                    requestDetach();
                } else {
                    mImportedDirInfos.clear();
                    mImportedDirInfos = importedDirs;
                    new OrganizeBooks().execute();
                    // Summed from each directory's getSubFileCount; directories with 3 and 5 files
                    // give 8.
                    mFilecounts = 0;
                    for (ImportedDirInfo importedDir : mImportedDirInfos) {
                        mFilecounts += importedDir.getSubFileCount();
                    }
                }

            }
        }, FileUtils.scanStorages(getContext()).toArray(new File[] {}));

        fileScanTask.execute();
    }

    @Override
    protected void onActive(boolean quick) {
        super.onActive(quick);
        getContext().queryFeature(SurfingFeature.class).disableSurfingBar();
        // Scanning starts only on a quick activation; the surfing bar is disabled either way until
        // onDeactive.
        if (quick) {
            autoScan();
        }
    }
    @Override
    protected void onDeactive() {
        super.onDeactive();
        getContext().queryFeature(SurfingFeature.class).enableSurfingBar();
    };

    private FileImportContext newFileImportContext() {
        return new FileImportContext() {

            @Override
            public int getFilesCount() {
                return mFilecounts;
            }

            @Override
            public List<ImportedDirInfo> getFiles() {
                if (mImportedDirInfos != null) {
                    return mImportedDirInfos;
                }
                return null;
            }

        };
    }

    /**
     * After updating each directory it sorts the directories themselves with the file comparator,
     * which compiles only because ImportedDirInfo is an ImportedFileInfo.
     */
    private void updateFilesStatus(List<ImportedDirInfo> importedDirs) {
        if (importedDirs == null || importedDirs.size() == 0) {
            return;
        }
        for (ImportedDirInfo importedDir : importedDirs) {
            updateDirStatus(importedDir);
        }
        Collections.sort(importedDirs, mSortImportedFile);
    }

    /**
     * A directory starts IMPORTED and drops to UNSELECTED once any sub file has no bookshelf book
     * at its path, so it stays IMPORTED only when every sub file, or none, is on the bookshelf; 3
     * files with 1 missing give an UNSELECTED directory holding two IMPORTED files. Sub files are
     * then sorted in place, and null is returned unchanged.
     */
    private ImportedDirInfo updateDirStatus(ImportedDirInfo importedDir) {
        if (importedDir != null) {
            importedDir.setStatus(ImportedFileInfo.FileStatus.IMPORTED);
            List<ImportedFileInfo> subFiles = importedDir.getSubFileInfos();
            for (ImportedFileInfo imporedFile : subFiles) {
                if (Bookshelf.get().getBookByPath(imporedFile.getPath()) == null) {
                    imporedFile.setStatus(ImportedFileInfo.FileStatus.UNSELECTED);
                    importedDir.setStatus(ImportedFileInfo.FileStatus.UNSELECTED);
                } else {
                    imporedFile.setStatus(ImportedFileInfo.FileStatus.IMPORTED);
                }
            }
            Collections.sort(subFiles, mSortImportedFile);
        }
        return importedDir;
    }

    // sort file info list by name with a Chinese collator
    private final Comparator<ImportedFileInfo> mSortImportedFile = new Comparator<ImportedFileInfo>() {
        // A Collator orders names by the locale's rules rather than by raw char codes.
        private Collator collator = Collator.getInstance(Locale.CHINESE);

        @Override
        public int compare(ImportedFileInfo lhs, ImportedFileInfo rhs) {
            return collator.compare(lhs.getName(), rhs.getName());
        }
    };

    /**
     * Runs updateFilesStatus off the main thread while a dialog that back presses and outside
     * touches cannot cancel keeps the user waiting; the result is always null.
     */
    private class OrganizeBooks extends AsyncTask<String, Void, Integer> {
        private WaitingDialogBox mProgress;

        @Override
        protected void onPreExecute() {
            mProgress = new WaitingDialogBox(getContext());
            mProgress.setMessage(getContext().getString(R.string.organizebooks));
            mProgress.setCancelOnBack(false);
            mProgress.setCancelOnTouchOutside(false);
            mProgress.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            updateFilesStatus(mImportedDirInfos);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the view refreshes from the context's current list.
            mProgress.dismiss();
            mImportView.refreshViewByDataChanged();
        }
    }
}
