/*
 * Turns a Book into a ReadingController for its format. The position overload builds a character
 * anchor for EPUB and SBK only, then hands over to the anchor overload. For OTHER books, the
 * anchor overload passes the file to an outside app through a FileProvider URI and returns null.
 * For other formats it checks that external storage is mounted and then builds a controller
 * through createBookController. Each failure returns null, and the optional ErrorHandler gets a
 * message for unmounted storage or an unknown format. Subclasses can override createBookController
 * and getOtherFormatReader.
 */
package com.evlerio.reader;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.epub.EpubDocument;
import com.evlerio.reader.domain.document.sbk.SbkDocument;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.reading.Azw3Controller;
import com.evlerio.reader.ui.reading.EpubController;
import com.evlerio.reader.ui.reading.MobiController;
import com.evlerio.reader.ui.reading.PdfController;
import com.evlerio.reader.ui.reading.ReadingController;
import com.evlerio.reader.ui.reading.SbkController;
import com.evlerio.reader.ui.reading.TxtController;
import com.evlerio.readercore.R;

public class BookOpener {
    interface ErrorHandler {
        void onError(String message);
    }

    /**
     * A negative position gives a null anchor. So do formats other than EPUB and SBK: a TXT book
     * with position 500 still opens with a null anchor.
     */
    public ReadingController open(ManagedContext context, Book book, long position, ErrorHandler handler) {
        CharAnchor anchor = null;
        if (position >= 0) {
            switch (book.getBookFormat()) {
                case EPUB:
                    // The position becomes the first component of the point anchor, and the other
                    // two components are zero.
                    anchor = EpubDocument.getPointAnchor(position, 0, 0);
                    break;
                // The default case sits before the SBK case, but switch order does not change
                // matching, so SBK still gets its anchor.
                default:
                    break;
                case SBK:
                    anchor = SbkDocument.getPointAnchor(position, 0, 0);
                    break;
            }
        }
        return open(context, book, anchor, handler);
    }

    public ReadingController open(ManagedContext context, Book book, Anchor anchor, ErrorHandler handler) {
        // OTHER books never get a controller: after the outside app is launched, or launching
        // fails, the method returns null.
        if (book.getBookFormat() == BookFormat.OTHER) {
            try {
                // The authority must match a provider declared in the manifest. FileProvider
                // throws IllegalArgumentException for a file outside its configured paths, and the
                // catch below handles that.
                Uri contentUri = FileProvider.getUriForFile(DkApp.get(), "com.evlerio.reader.provider", book.getBookFile());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(contentUri);
                // The target package comes from getOtherFormatReader, which subclasses override to
                // pick the app that opens these files.
                intent.setPackage(getOtherFormatReader());
                // Grants the receiving app read access to the content URI; without this flag it
                // could not open the file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ManagedApp.get().getTopActivity().startActivity(intent);
            } catch (Exception e) {
                DkToast.makeText(context, context.getString(R.string.need_open_by_wps), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            return null;
        } else {
            ReadingController subject;
            // With storage unmounted, no controller is built; the handler, if given, gets the
            // unmounted message, and null is returned either way.
            if (!ReaderEnv.get().isExternalStorageMounted()) {
                if (handler == null) {
                    return null;
                } else {
                    handler.onError(context.getString(R.string.general__shared__sd_card_unmounted));
                    return null;
                }
            } else {
                subject = createBookController(context, book, anchor);
                // A null controller means createBookController had no case for this format.
                if (subject == null) {
                    if (handler == null) {
                        return null;
                    } else {
                        handler.onError(context.getString(R.string.general__shared__unkown_book_format));
                        return null;
                    }
                } else {
                    return subject;
                }
            }
        }
    }

    protected ReadingController createBookController(ManagedContext context, Book book, Anchor anchor) {
        ReadingController subject;
        switch (book.getBookFormat()) {
            // The default covers OTHER and any format with no controller class, and returns null,
            // which open() reports as an unknown format.
            default:
                subject = null;
                break;
            case EPUB:
                subject = new EpubController(context, book, anchor);
                break;
            case SBK:
                subject = new SbkController(context, book, anchor);
                break;
            case TXT:
                subject = new TxtController(context, book, anchor);
                break;
            case PDF:
                subject = new PdfController(context, book, anchor);
                break;
            case MOBI:
                subject = new MobiController(context, book, anchor);
                break;
            case AZW3:
                subject = new Azw3Controller(context, book, anchor);
                break;
        }
        return subject;
    }

    /**
     * Subclasses override this to name the package that handles OTHER-format files.
     */
    protected String getOtherFormatReader() {
        return "";
    }
}
