/*
 * Answers whether a file extension belongs to one of two fixed format lists. The first holds
 * office-style and web document formats. The second is the wider set the reader supports, which
 * adds TXT, PDF, EPUB, MOBI and AZW3.
 */
package com.evlerio.common;

import java.util.HashSet;
import java.util.Set;

public class ReaderUtils {


    private final static Set<String> sFilterExtendSet = new HashSet<>();
    private final static Set<String> sFilterSupportFormat = new HashSet<>();


    public static boolean checkIsExtendFormat(String extendName) {
        // Each set is filled on its first query and only read afterwards.
        if (sFilterExtendSet.isEmpty()) {

            sFilterExtendSet.add("DOC");
            sFilterExtendSet.add("DOCX");
            sFilterExtendSet.add("PPT");
            sFilterExtendSet.add("PPTX");
            sFilterExtendSet.add("XLS");
            sFilterExtendSet.add("XLSX");
            sFilterExtendSet.add("WPS");
            sFilterExtendSet.add("CSV");
            sFilterExtendSet.add("ET");
            sFilterExtendSet.add("DPS");
            sFilterExtendSet.add("HTML");
            sFilterExtendSet.add("MHT");

        }

        // Lookup is exact and case-sensitive, so callers must pass an upper-case extension without
        // its dot: "docx" or ".DOCX" return false. Every extend format is also in the supported
        // set.
        return sFilterExtendSet.contains(extendName);
    }

    public static boolean checkSupportFormat(String extendName) {
        if (sFilterSupportFormat.isEmpty()) {
            sFilterSupportFormat.add("TXT");
            sFilterSupportFormat.add("PDF");
            sFilterSupportFormat.add("EPUB");
            sFilterSupportFormat.add("DOC");
            sFilterSupportFormat.add("DOCX");
            sFilterSupportFormat.add("PPT");
            sFilterSupportFormat.add("PPTX");
            sFilterSupportFormat.add("XLS");
            sFilterSupportFormat.add("XLSX");
            sFilterSupportFormat.add("WPS");
            sFilterSupportFormat.add("CSV");
            sFilterSupportFormat.add("ET");
            sFilterSupportFormat.add("DPS");
            sFilterSupportFormat.add("HTML");
            sFilterSupportFormat.add("MOBI");
            sFilterSupportFormat.add("AZW3");
            sFilterSupportFormat.add("MHT");
        }

        return sFilterSupportFormat.contains(extendName);
    }

}
