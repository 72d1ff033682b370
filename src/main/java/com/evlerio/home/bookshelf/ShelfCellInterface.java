/*
 * Contract for shelf cells to bind and return a shelf item and to refresh its download progress.
 */
package com.evlerio.home.bookshelf;

import com.evlerio.reader.services.ShelfBaseItem;

public interface ShelfCellInterface {

    void refreshDownLoadProgress(ShelfBaseItem mCellData);

    void setCellData(ShelfBaseItem mCellData);

    ShelfBaseItem getCellData();

}
