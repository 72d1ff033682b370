/*
 * Actions for opening a file by path and starting automatic file import.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.core.app.Feature;

public interface FileExplorerFeature extends Feature {
    public void onOpenBook(String path);

    public void onAutoImportFiles();
}
