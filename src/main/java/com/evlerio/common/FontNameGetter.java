package com.evlerio.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads the family name a TrueType/OpenType font file gives itself (its "name" table).
 */
public class FontNameGetter {
    private static final int NAME_FAMILY = 1;
    private static final int NAME_FULL = 4;

    public FontNameGetter() {
    }

    /**
     * The font's family name (else its full name); null when the file is no readable font.
     */
    public String getFontName(String fontPath) {
        if (fontPath == null || !new File(fontPath).isFile()) {
            return null;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(fontPath, "r");
            long offset = 0;
            int tag = file.readInt();
            if (tag == 0x74746366) {
                // A font collection ("ttcf"): the first font is read.
                file.readInt();
                int count = file.readInt();
                if (count < 1) {
                    return null;
                }
                offset = file.readInt() & 0xffffffffL;
                file.seek(offset);
                file.readInt();
            }
            int numTables = file.readUnsignedShort();
            file.skipBytes(6);
            long nameOffset = -1;
            for (int i = 0; i < numTables; ++i) {
                int tableTag = file.readInt();
                file.readInt();
                long tableOffset = file.readInt() & 0xffffffffL;
                file.readInt();
                if (tableTag == 0x6e616d65) {
                    nameOffset = tableOffset;
                    break;
                }
            }
            if (nameOffset < 0) {
                return null;
            }
            file.seek(nameOffset);
            file.readUnsignedShort();
            int count = file.readUnsignedShort();
            int stringOffset = file.readUnsignedShort();
            String family = null;
            String full = null;
            for (int i = 0; i < count; ++i) {
                int platformId = file.readUnsignedShort();
                int encodingId = file.readUnsignedShort();
                file.readUnsignedShort();
                int nameId = file.readUnsignedShort();
                int length = file.readUnsignedShort();
                int strOffset = file.readUnsignedShort();
                if (nameId != NAME_FAMILY && nameId != NAME_FULL) {
                    continue;
                }
                long here = file.getFilePointer();
                file.seek(nameOffset + stringOffset + strOffset);
                byte[] bytes = new byte[length];
                file.readFully(bytes);
                file.seek(here);
                String value;
                if (platformId == 3 || platformId == 0 || (platformId == 2 && encodingId == 1)) {
                    value = new String(bytes, Charset.forName("UTF-16BE"));
                } else {
                    value = new String(bytes, Charset.forName("ISO-8859-1"));
                }
                value = value.trim();
                if (value.isEmpty()) {
                    continue;
                }
                if (nameId == NAME_FAMILY && (family == null || platformId == 3)) {
                    family = value;
                } else if (nameId == NAME_FULL && (full == null || platformId == 3)) {
                    full = value;
                }
            }
            return family != null ? family : full;
        } catch (IOException e) {
            return null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }
}
