/*
 * Moves book files kept under a "Books" folder on external storage into per-category subfolders
 * and tells the media scanner about each move. The constructor creates that folder if needed and
 * reads the main-category title from app resources. renameBookFile compares each book's path below
 * the folder with the requested category. It skips books that are already in place, renames the
 * rest, and scans both the old and new paths.
 */
package com.evlerio.home.bookshelf;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.reader.services.ShelfBookItem;

import java.io.File;
import java.util.List;

public class StorageResourceManager {


    /**
     * Log tag passed to Debugger for rename warnings.
     */
    private final String TAG = "storageManager";

    private final String SYNC_SDCARD_BOOKS_ROOT_PATH = "Books";

    /**
     * Root for all moves; only paths that start with this absolute path plus "/" are handled.
     */
    private final File rootFile;

    /**
     * Localized title of the main category; a book moved to it goes directly into the root rather
     * than into a subfolder.
     */
    private final String mainCategoryName;


    public StorageResourceManager() {
        File sdRoot = Environment.getExternalStorageDirectory();
        // mkdir creates only this one level, so it relies on the external storage root already
        // existing.
        rootFile = new File(sdRoot, SYNC_SDCARD_BOOKS_ROOT_PATH);
        if (!rootFile.exists())
            rootFile.mkdir();

        mainCategoryName = DkHomeApp.get().getString(R.string.home_shelf__main_category__title);
    }


    /**
     * Moves each listed book to the root (main category) or to root/categoryName, keeping only the
     * file name; a null or empty list does nothing, and a book that fails to move is logged and
     * skipped.
     */
    public void renameBookFile( List<ShelfBookItem> addBookItems, String categoryName ) {
        if (addBookItems == null || addBookItems.size() == 0)
            return;

        for (ShelfBookItem addItem : addBookItems) {
            // Books outside the managed root, or whose file is gone, are left alone.
            if (!addItem.bookPath.startsWith(rootFile.getAbsolutePath() + "/"))
                continue;
            File bookFile = new File(addItem.bookPath);
            if (!bookFile.exists())
                continue;
            // Path relative to the root, e.g. root /sdcard/Books and book
            // /sdcard/Books/Novels/a.epub give "Novels/a.epub" and subNames ["Novels", "a.epub"].
            String dir = addItem.bookPath.substring(rootFile.getAbsolutePath().length() + 1);
            String[] subNames = dir.split("/");
            if (subNames.length == 0)
                continue;
            boolean isMainCategory = TextUtils.equals(categoryName, mainCategoryName);
            // A file sitting directly in the root already belongs to the main category.
            if (isMainCategory && subNames.length == 1)
                continue;
            // Already in the target folder: with "Novels/a.epub" and category "Novels" nothing
            // moves; with category "Poems" it becomes root/Poems/a.epub.
            if (subNames.length > 1 && TextUtils.equals(categoryName, subNames[0]) )
                continue;
            String fileName = subNames[subNames.length - 1];
            String folder = isMainCategory? rootFile.getAbsolutePath() : rootFile.getAbsolutePath() + "/" + categoryName;
            File folderFile = new File(folder);
            if (!folderFile.exists())
                folderFile.mkdir();
            File target = new File(folder, fileName);
            try {
                // renameTo returns false instead of throwing on most failures, so both paths log
                // the same warning and skip the scan.
                if (!bookFile.renameTo(target)) {
                    Debugger.get().printLine(LogLevel.WARNING, TAG, "rename error path" + bookFile.getAbsolutePath());
                    continue;
                }
                // Both the vacated source path and the new target path go to the media scanner.
                String[] paths = { bookFile.getAbsolutePath(), target.getAbsolutePath() };
                MediaScannerConnection.scanFile(DkHomeApp.get().getAttachContext(),paths,null,null);
            } catch (Exception e) {
                Debugger.get().printLine(LogLevel.WARNING, TAG, "rename error path" + bookFile.getAbsolutePath());
            }
        }
    }


}
