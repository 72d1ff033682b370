/*
 * Chooses, per book format, the e-ink reading controller used to open a book. createBookController
 * switches on the book's format and builds the matching controller with the given context, book
 * and start anchor. Formats without an e-ink controller get null. Formats that this reader does
 * not render are sent to an external application package named by getOtherFormatReader.
 */
package com.evlerio.einkreader;

import com.evlerio.common.EInkUtils;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.BookOpener;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.ui.reading.EInkAzw3Controller;
import com.evlerio.reader.ui.reading.EInkEpubController;
import com.evlerio.reader.ui.reading.EInkMobiController;
import com.evlerio.reader.ui.reading.EInkPdfController;
import com.evlerio.reader.ui.reading.EInkSbkController;
import com.evlerio.reader.ui.reading.EInkTxtController;
import com.evlerio.reader.ui.reading.ReadingController;

public class EInkBookOpener extends BookOpener {
    @Override
    protected String getOtherFormatReader() {
        return getOtherFormatReaderByProject();
    }

    @Override
    protected ReadingController createBookController(ManagedContext context, Book book, Anchor anchorToOpen) {
        // Six formats map to a controller; any other value falls to default and returns null.
        ReadingController controller;
        switch (book.getBookFormat()) {
            case EPUB:
                controller = new EInkEpubController(context, book, anchorToOpen);
                break;
            case TXT:
                controller = new EInkTxtController(context, book, anchorToOpen);
                break;
            case PDF:
                controller = new EInkPdfController(context, book, anchorToOpen);
                break;
            case SBK:
                controller = new EInkSbkController(context, book, anchorToOpen);
                break;
            case MOBI:
                controller = new EInkMobiController(context, book, anchorToOpen);
                break;
            case AZW3:
                controller = new EInkAzw3Controller(context, book, anchorToOpen);
                break;
            default:
                controller = null;
                break;
        }
        return controller;
    }

    private String getOtherFormatReaderByProject() {
        // is202Devices picks the full package name; every other device gets the name with the
        // ".lite" suffix.
        return EInkUtils.is202Devices() ? "cn.wps.moffice_eng" : "cn.wps.moffice_eng.lite";
    }
}
