/*
 * Declares a feature contract for downloading, opening and deleting cloud book items, with the
 * outcome of a deletion reported through a callback.
 */
package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.Feature;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.micloud.CreateFileTaskItem;
import com.evlerio.reader.domain.micloud.MiCloudItemInfo;

import java.util.List;

public interface MiCloudBooksFeature extends Feature {
    /**
     * Progress is reported through the bookshelf's add-book listener type rather than a listener
     * of its own.
     */
    public void downloadCloudBook(CustomCloudItem item, LocalBookshelf.OnAddBookListener listener);

    public void readCloudBook(CustomCloudItem item);

    public void deleteCloudBook(List<CustomCloudItem> cloudItemInfos, DeleteCloudBooksListener listener);

    public interface DeleteCloudBooksListener {
        /**
         * The results arrive as two separate lists with different element types, one named for
         * files and one for folders.
         */
        public void onDeletedCompleted(final List<MiCloudItemInfo> fileInfos, final List<CreateFileTaskItem> folderInfos);
    }
}
