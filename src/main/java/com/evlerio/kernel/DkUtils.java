package com.evlerio.kernel;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

/**
 * The kernel's helper functions, served in Java.
 */
public class DkUtils {
    private static volatile String sWordSegPath = null;

    /**
     * Remembers the resource folder that holds the word-segmentation dictionary.
     */
    public static void initWordSeg(String resourcePath) {
        sWordSegPath = resourcePath;
    }

    public static String getWordSegPath() {
        return sWordSegPath;
    }

    public static String chs2chtText(String text) {
        return transliterate(text, "Hans-Hant");
    }

    public static String cht2chsText(String text) {
        return transliterate(text, "Hant-Hans");
    }

    private static String transliterate(String text, String id) {
        if (text == null || text.length() == 0) {
            return text;
        }
        try {
            return android.icu.text.Transliterator.getInstance(id).transliterate(text);
        } catch (Throwable e) {
            // The platform carries no transliteration data: the text is shown as it is.
            return text;
        }
    }

    /**
     * Whether a TrueType/OpenType font covers CJK ideographs, read from its OS/2 unicode ranges.
     */
    public static boolean isZhFont(String fontPath) {
        if (fontPath == null) {
            return false;
        }
        File file = new File(fontPath);
        if (!file.isFile()) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long base = 0;
            int tag = raf.readInt();
            if (tag == 0x74746366) { // "ttcf": a collection, read its first font
                raf.readInt();
                int count = raf.readInt();
                if (count <= 0) {
                    return false;
                }
                base = raf.readInt() & 0xffffffffL;
                raf.seek(base);
                raf.readInt();
            }
            int numTables = raf.readUnsignedShort();
            raf.skipBytes(6);
            for (int i = 0; i < numTables; ++i) {
                int tableTag = raf.readInt();
                raf.readInt();
                long offset = raf.readInt() & 0xffffffffL;
                raf.readInt();
                if (tableTag == 0x4F532F32) { // "OS/2"
                    raf.seek(offset + 42);
                    raf.readInt();
                    long range2 = raf.readInt() & 0xffffffffL;
                    // Bit 59 of the ranges: CJK Unified Ideographs.
                    return (range2 & (1L << (59 - 32))) != 0;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * A stable id of a book file, derived from its content ("h" and the MD5 of the file in hex).
     */
    public static String calcUniversalBookId(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            // A local book's id starts with a letter store ids never start with ('h'), followed
            // by the file's MD5 in hex, so the shelf never takes a local file for a store book.
            StringBuilder id = new StringBuilder("h");
            for (byte b : md.digest()) {
                id.append(String.format("%02x", b & 0xff));
            }
            return id.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The served audio streams carry their bytes as they are.
     */
    public static byte[] decodeBytes(byte[] data) {
        return data;
    }

    /**
     * Blurs the bitmap in place with a box blur of the given radius (two passes).
     */
    public static void blurBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null || radius <= 0 || !bitmap.isMutable()) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pixels, tmp, w, h, radius, true);
        boxBlur(tmp, pixels, w, h, radius, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; ++line) {
            for (int i = 0; i < len; ++i) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); ++k) {
                    int c = horizontal ? src[line * w + k] : src[k * w + line];
                    a += (c >>> 24) & 0xff;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    ++n;
                }
                int v = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
                if (horizontal) {
                    dst[line * w + i] = v;
                } else {
                    dst[i * w + line] = v;
                }
            }
        }
    }
}
