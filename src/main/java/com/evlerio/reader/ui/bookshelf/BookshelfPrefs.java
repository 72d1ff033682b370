/*
 * Reads and writes the wifi-upload prompt flag in the BOOKSHELF private preference group through
 * ReaderEnv, defaulting to true. Commit is a separate call.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.ReaderEnv;

public class BookshelfPrefs {
    /**
     * The enum constant's name is the stored key, so renaming it orphans saved values.
     */
    private enum PrefKeys {
        PROMPT_UPLOAD_BOOKS_ON_WIFI
    }

    public boolean getPromptUploadBooksOnWifi() {
        return ReaderEnv.get().getPrefBoolean(BaseEnv.PrivatePref.BOOKSHELF,
                PrefKeys.PROMPT_UPLOAD_BOOKS_ON_WIFI.name(), true);
    }

    public void setPromptUploadBooksOnWifi(boolean value) {
        ReaderEnv.get().setPrefBoolean(BaseEnv.PrivatePref.BOOKSHELF,
                PrefKeys.PROMPT_UPLOAD_BOOKS_ON_WIFI.name(), value);
    }

    public void commit() {
        ReaderEnv.get().commitPrefs();
    }
}
