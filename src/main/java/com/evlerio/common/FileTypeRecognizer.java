/*
 * Maps a file name's extension, compared without regard to case, to one of the supported book
 * formats. A null extension or any extension outside epub, txt, pdf, mobi and azw3 yields
 * UNSUPPORTED.
 */
package com.evlerio.common;

public class FileTypeRecognizer {
    public enum FileType {
        UNSUPPORTED,
        TXT,
        EPUB,
        PDF,
        MOBI,
        AZW3,
    }

    public static FileType getFileType(String fileName) {
        final String ext = PublicFunc.getFileExt(fileName);
        // A null from getFileExt becomes UNSUPPORTED here, so the equalsIgnoreCase calls below
        // never see null.
        if (ext == null) {
            return FileType.UNSUPPORTED;
        }
        if (ext.equalsIgnoreCase("epub")) {
            return FileType.EPUB;
        }
        if (ext.equalsIgnoreCase("txt")) {
            return FileType.TXT;
        }
        if (ext.equalsIgnoreCase("pdf")) {
            return FileType.PDF;
        }
        if (ext.equalsIgnoreCase("mobi")) {
            return FileType.MOBI;
        }
        if (ext.equalsIgnoreCase("azw3")) {
            return FileType.AZW3;
        }
        return FileType.UNSUPPORTED;
    }


}
