// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.formats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A MOBI/AZW/AZW3 file: the Palm database records, the PalmDOC and MOBI headers, the EXTH
 * metadata, the text (uncompressed or PalmDOC-compressed) and the image records. Encrypted books
 * are not opened; HUFF/CDIC-compressed text is not read.
 */
public class MobiFile {
    private final String myPath;
    private final byte[] myData;
    private final int[] myRecordOffsets;
    private int myCompression;
    private int myTextLength;
    private int myTextRecordCount;
    private int myEncryption;
    private int myEncoding = 1252;
    private int myFirstImageIndex = -1;
    private int myExtraFlags;
    private String myTitle = "";
    private String myLanguage = "";
    private final List<String> myAuthors = new ArrayList<String>();
    private int myCoverOffset = -1;

    public static boolean looksLikeMobi(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] head = new byte[68];
            if (in.read(head) < 68) {
                return false;
            }
            String type = new String(head, 60, 8, "ISO-8859-1");
            return type.equals("BOOKMOBI") || type.equals("TEXtREAd");
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // closing
                }
            }
        }
    }

    public static MobiFile open(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new IOException("no such file: " + path);
        }
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(file.length(), Integer.MAX_VALUE));
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new MobiFile(path, out.toByteArray());
        } finally {
            in.close();
        }
    }

    private MobiFile(String path, byte[] data) throws IOException {
        myPath = path;
        myData = data;
        if (data.length < 78) {
            throw new IOException("not a Palm database: " + path);
        }
        String type = new String(data, 60, 8, "ISO-8859-1");
        if (!type.equals("BOOKMOBI") && !type.equals("TEXtREAd")) {
            throw new IOException("not a MOBI book: " + path);
        }
        int count = u16(78 - 2);
        if (count <= 0 || 78 + count * 8 > data.length) {
            throw new IOException("bad record list: " + path);
        }
        myRecordOffsets = new int[count];
        for (int i = 0; i < count; ++i) {
            myRecordOffsets[i] = (int) u32(78 + i * 8);
        }
        int r0 = myRecordOffsets[0];
        myCompression = u16(r0);
        myTextLength = (int) u32(r0 + 4);
        myTextRecordCount = u16(r0 + 8);
        myEncryption = u16(r0 + 12);
        myTitle = new String(data, 0, Math.max(0, indexOf0(0, 32)), "ISO-8859-1");
        if (r0 + 20 <= data.length && new String(data, r0 + 16, 4, "ISO-8859-1").equals("MOBI")) {
            int headerLength = (int) u32(r0 + 20);
            myEncoding = (int) u32(r0 + 28);
            int nameOffset = (int) u32(r0 + 0x54);
            int nameLength = (int) u32(r0 + 0x58);
            if (headerLength >= 0x5C) {
                myFirstImageIndex = (int) u32(r0 + 0x6C);
            }
            if (headerLength + 16 >= 0xF4) {
                myExtraFlags = u16(r0 + 0xF2);
            }
            if (nameLength > 0 && r0 + nameOffset + nameLength <= recordEnd(0)) {
                myTitle = new String(data, r0 + nameOffset, nameLength, charset());
            }
            long exthFlags = u32(r0 + 0x80);
            int exth = r0 + 16 + headerLength;
            if ((exthFlags & 0x40) != 0 && exth + 12 <= data.length
                    && new String(data, exth, 4, "ISO-8859-1").equals("EXTH")) {
                readExth(exth);
            }
        }
        if (myFirstImageIndex <= 0 || myFirstImageIndex >= count) {
            myFirstImageIndex = -1;
        }
    }

    private void readExth(int pos) throws IOException {
        int n = (int) u32(pos + 8);
        int p = pos + 12;
        for (int i = 0; i < n && p + 8 <= myData.length; ++i) {
            int type = (int) u32(p);
            int len = (int) u32(p + 4);
            if (len < 8 || p + len > myData.length) {
                break;
            }
            int dataStart = p + 8;
            int dataLen = len - 8;
            switch (type) {
                case 100:
                    myAuthors.add(new String(myData, dataStart, dataLen, charset()).trim());
                    break;
                case 503:
                    myTitle = new String(myData, dataStart, dataLen, charset()).trim();
                    break;
                case 524:
                    myLanguage = new String(myData, dataStart, dataLen, charset()).trim();
                    break;
                case 201:
                    if (dataLen >= 4) {
                        myCoverOffset = (int) u32(dataStart);
                    }
                    break;
                default:
                    break;
            }
            p += len;
        }
    }

    private int indexOf0(int from, int max) {
        for (int i = from; i < from + max; ++i) {
            if (myData[i] == 0) {
                return i - from;
            }
        }
        return max;
    }

    private int u16(int pos) {
        if (pos + 2 > myData.length) {
            return 0;
        }
        return ((myData[pos] & 0xff) << 8) | (myData[pos + 1] & 0xff);
    }

    private long u32(int pos) {
        if (pos + 4 > myData.length) {
            return 0;
        }
        return ((long) (myData[pos] & 0xff) << 24) | ((myData[pos + 1] & 0xff) << 16)
                | ((myData[pos + 2] & 0xff) << 8) | (myData[pos + 3] & 0xff);
    }

    private int recordEnd(int index) {
        return index + 1 < myRecordOffsets.length ? myRecordOffsets[index + 1] : myData.length;
    }

    public byte[] record(int index) {
        if (index < 0 || index >= myRecordOffsets.length) {
            return null;
        }
        int start = Math.min(myRecordOffsets[index], myData.length);
        int end = Math.max(start, Math.min(recordEnd(index), myData.length));
        byte[] rec = new byte[end - start];
        System.arraycopy(myData, start, rec, 0, rec.length);
        return rec;
    }

    public String getPath() {
        return myPath;
    }

    public String getTitle() {
        return myTitle;
    }

    public List<String> getAuthors() {
        return myAuthors;
    }

    public String getLanguage() {
        return myLanguage;
    }

    public String getEncoding() {
        return myEncoding == 65001 ? "utf-8" : "windows-1252";
    }

    public Charset charset() {
        try {
            return Charset.forName(getEncoding());
        } catch (Exception e) {
            return Charset.forName("ISO-8859-1");
        }
    }

    public boolean isEncrypted() {
        return myEncryption != 0;
    }

    /** Throws when the book is DRM-protected or its text uses a compression not read here. */
    public void checkReadable() throws BookReadingException {
        if (isEncrypted()) {
            throw new BookReadingException("drmProtected", myPath);
        }
        if (myCompression != 1 && myCompression != 2) {
            throw new BookReadingException("unsupportedCompression", myPath);
        }
    }

    /** The whole text (markup) of the book, decompressed, as bytes in the book's encoding. */
    public byte[] readText() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(16, myTextLength));
        for (int i = 1; i <= myTextRecordCount && i < myRecordOffsets.length; ++i) {
            byte[] rec = record(i);
            int size = rec.length - trailingSize(rec);
            if (size <= 0) {
                continue;
            }
            if (myCompression == 2) {
                decompressPalmDoc(rec, size, out);
            } else {
                out.write(rec, 0, size);
            }
        }
        byte[] text = out.toByteArray();
        if (myTextLength > 0 && text.length > myTextLength) {
            byte[] cut = new byte[myTextLength];
            System.arraycopy(text, 0, cut, 0, myTextLength);
            return cut;
        }
        return text;
    }

    private int trailingSize(byte[] rec) {
        int num = 0;
        int flags = myExtraFlags >> 1;
        while (flags != 0) {
            if ((flags & 1) != 0) {
                int end = rec.length - num;
                int value = 0;
                for (int i = Math.max(0, end - 4); i < end; ++i) {
                    int v = rec[i] & 0xff;
                    if ((v & 0x80) != 0) {
                        value = 0;
                    }
                    value = (value << 7) | (v & 0x7f);
                }
                num += value;
            }
            flags >>= 1;
        }
        if ((myExtraFlags & 1) != 0) {
            int idx = rec.length - num - 1;
            if (idx >= 0) {
                num += (rec[idx] & 0x3) + 1;
            }
        }
        return Math.min(num, rec.length);
    }

    /** PalmDOC LZ77 decompression. */
    static void decompressPalmDoc(byte[] in, int length, ByteArrayOutputStream out) {
        byte[] buf = new byte[Math.max(16, length * 8)];
        int o = 0;
        int i = 0;
        while (i < length) {
            int c = in[i++] & 0xff;
            if (o + 10 >= buf.length) {
                byte[] bigger = new byte[buf.length * 2];
                System.arraycopy(buf, 0, bigger, 0, o);
                buf = bigger;
            }
            if (c >= 1 && c <= 8) {
                for (int k = 0; k < c && i < length; ++k) {
                    if (o >= buf.length) {
                        byte[] bigger = new byte[buf.length * 2];
                        System.arraycopy(buf, 0, bigger, 0, o);
                        buf = bigger;
                    }
                    buf[o++] = in[i++];
                }
            } else if (c < 0x80) {
                buf[o++] = (byte) c;
            } else if (c >= 0xC0) {
                buf[o++] = ' ';
                buf[o++] = (byte) (c ^ 0x80);
            } else if (i < length) {
                int v = ((c << 8) | (in[i++] & 0xff)) & 0x3FFF;
                int dist = v >> 3;
                int len = (v & 7) + 3;
                if (dist > 0 && dist <= o) {
                    for (int k = 0; k < len; ++k) {
                        buf[o] = buf[o - dist];
                        ++o;
                    }
                }
            }
        }
        out.write(buf, 0, o);
    }

    /** The image record numbered from 1 (the MOBI "recindex"), or null. */
    public byte[] imageRecord(int recIndex) {
        if (myFirstImageIndex < 0 || recIndex < 1) {
            return null;
        }
        return record(myFirstImageIndex + recIndex - 1);
    }

    public byte[] getCoverData() {
        if (myCoverOffset < 0 || myFirstImageIndex < 0) {
            return null;
        }
        return record(myFirstImageIndex + myCoverOffset);
    }
}
