/*
 * Picks the placeholder cover drawable for a shelf book from its numeric format code. For format 6
 * it decides by the upper-cased extension of the book path instead. Unknown codes fall back to the
 * default cover.
 */
package com.evlerio.home.bookshelf;

import com.evlerio.common.PublicFunc;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.readerbase.R;

import java.util.Locale;

public class ShelfBookCoverFactory {
    public static int getCoverResource(ShelfBookItem shelfBookItem) {
        if (shelfBookItem.format == 3) {
            return R.drawable.general__shared__pdf;
        } else if (shelfBookItem.format == 1) {
            return R.drawable.general__shared__epub;
        } else if (shelfBookItem.format == 2) {
            return R.drawable.general__shared__txt;
        } else if (shelfBookItem.format == 6) {
            // Upper-casing with Locale.US keeps the HTML and MHT comparisons from depending on the
            // device locale.
            String ext = PublicFunc.getFileExt(shelfBookItem.bookPath).toUpperCase(Locale.US);
            if (ext.equals("HTML")) {
                return R.drawable.general__shared__html_cover;
            } else if (ext.equals("MHT")) {
                return R.drawable.general__shared__mht_cover;
            } else if (ext.equalsIgnoreCase("mobi") || ext.equalsIgnoreCase("azw3")) {
                return R.drawable.general__shared__default_cover;
            } else {
                // Any other format 6 extension, besides HTML, MHT, mobi and azw3, gets the office
                // cover.
                return R.drawable.general__shared__office_cover;
            }
        } else {
            return R.drawable.general__shared__default_cover;
        }
    }
}
