/*
 * Renders QR codes as ARGB bitmaps with the ZXing writer, optionally with a logo pasted over the
 * centre. Both builders encode with UTF-8 and zero margin, trim the matrix through deleteWhite,
 * then turn each module into an opaque black or white pixel. Any failure is printed and reported
 * as a null bitmap.
 */
package com.evlerio.reader.common;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtils {
    /**
     * 生成二维码
     *
     * @param content   二维码内容
     * @param qr_length 二维码长度
     * @return 二维码bitmap
     */
    public static Bitmap createQRCode(String content, int qr_length) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");//设置编码
            // Zero margin asks the writer for no quiet zone, and deleteWhite then trims any
            // remaining border.
            hints.put(EncodeHintType.MARGIN, 0);//设置二维码边的空度，非负数
            QRCodeWriter writer = new QRCodeWriter();

            BitMatrix b = writer.encode(content, BarcodeFormat.QR_CODE,
                    qr_length, qr_length, hints);
            // The size after trimming can differ from qr_length, so width and height are read back
            // from the trimmed matrix.
            b = deleteWhite(b);
            int width = b.getWidth();
            int height = b.getHeight();
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (b.get(x, y))
                        pixels[y * height + x] = 0xff000000; // black pixel
                    else
                        pixels[y * height + x] = 0xffffffff; // white pixel
                }
            }

            Bitmap map = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            map.setPixels(pixels, 0, width, 0, 0, width, height);
            return map;
        } catch (Throwable t) {
            t.printStackTrace();
            // Catching Throwable makes encoding errors and bitmap allocation failures alike return
            // null.
            return null;
        }
    }

    /**
     * 生成中间带logo的二维码
     *
     * @param content    二维码内容
     * @param qr_length  二维码长度
     * @param logoBitmap logo图片，可为 <code>null</code>
     * @return 二维码bitmap，失败时为 <code>null</code>
     */
    public static Bitmap createQRCodeWithLogo(String content, int qr_length, Bitmap logoBitmap) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");//设置编码
            hints.put(EncodeHintType.MARGIN, 0);//设置二维码边的空度，非负数
            // Only this variant sets an error-correction level, medium.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            QRCodeWriter writer = new QRCodeWriter();

            BitMatrix b = writer.encode(content, BarcodeFormat.QR_CODE, qr_length, qr_length, hints);
            b = deleteWhite(b);
            int width = b.getWidth();
            int height = b.getHeight();

            int centerX = width / 2;
            int centerY = height / 2;

            Bitmap logo = null;
            int logoWidthHalf = 0;
            int logoHeightHalf = 0;
            if (logoBitmap != null) {
                // The logo is scaled to one fifth of each side, so for a 200-pixel code it becomes
                // 40 by 40 with half-sizes of 20.
                logo = Bitmap.createScaledBitmap(logoBitmap, width / 5, height / 5, false);
                logoWidthHalf = logo.getWidth() / 2;
                logoHeightHalf = logo.getHeight() / 2;
            }

            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels strictly inside the logo box take logo colours. With centre 100 and
                    // half 20, x from 81 to 119 maps to logo columns 1 to 39, and all other pixels
                    // fall back to the matrix.
                    if (logo != null && x > centerX - logoWidthHalf && x < centerX + logoWidthHalf &&
                            y > centerY - logoHeightHalf && y < centerY + logoHeightHalf
                    ) {
                        pixels[y * height + x] = logo.getPixel(x - centerX + logoWidthHalf, y - centerY + logoHeightHalf);
                    } else if (b.get(x, y)) {
                        pixels[y * height + x] = 0xff000000; // black pixel
                    } else {
                        pixels[y * height + x] = 0xffffffff; // white pixel
                    }
                }
            }
            Bitmap map = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            map.setPixels(pixels, 0, width, 0, 0, width, height);
            return map;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 删除二维码白边
     *
     * @param matrix 原二维码矩阵
     * @return 去掉白边后的矩阵
     */
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // ZXing returns the bounding box of set bits as left, top, width and height.
        int[] rec = matrix.getEnclosingRectangle();
        // A box starting at the origin is treated as already trimmed and returned unchanged.
        if (rec[0] == 0 && rec[1] == 0) {
            return matrix;
        }
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                // Each cell is copied from the box's offset in the source, so the result starts at
                // the top-left of the bounding box.
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }
}
