// Stand-in for the native layout kernel's PDF library (the native part of DkPdfLib), served through pdfbox.
package com.evlerio.kernel.pdflib;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class DkPdfNative {
    private static final Map<String, String> sFonts = new HashMap<String, String>();
    private static String sResPath = "";
    private static boolean sUseBookStyle = true;
    private static int sDpi = 160;

    private DkPdfNative() {
    }

    public static synchronized boolean initialize(DkPdfLib lib, String path) {
        sResPath = path == null ? "" : path;
        return true;
    }

    public static synchronized void registerFont(DkPdfLib lib, String name, String path, double aspectRatio) {
        sFonts.put(name, path);
    }

    public static synchronized void setUseBookStyle(DkPdfLib lib, boolean useBookStyle) {
        sUseBookStyle = useBookStyle;
    }

    public static synchronized void setDeviceParams(DkPdfLib lib, int dpi) {
        sDpi = dpi;
    }

    /**
     * Null when the file cannot be read as a PDF (a password-protected PDF stays closed).
     */
    public static DkpBook openBook(DkPdfLib lib, String path) {
        try {
            PDDocument document = PDDocument.load(new File(path));
            return new PdfBoxBook(document);
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeBook(DkPdfLib lib, DkpBook book) {
        if (book != null) {
            book.close();
        }
    }
}
