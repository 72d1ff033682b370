package com.evlerio.reader.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QRCodeUtilsTest {
    private static String decode(Bitmap bitmap) throws Exception {
        // Pad with a white quiet zone so the reader finds the finder patterns.
        int w = bitmap.getWidth(), h = bitmap.getHeight(), pad = 8;
        int[] pixels = new int[(w + 2 * pad) * (h + 2 * pad)];
        java.util.Arrays.fill(pixels, 0xffffffff);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[(y + pad) * (w + 2 * pad) + x + pad] = bitmap.getPixel(x, y);
            }
        }
        RGBLuminanceSource source = new RGBLuminanceSource(w + 2 * pad, h + 2 * pad, pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void transferAddressQrCodeDecodesToTheAddress() throws Exception {
        String address = "http://127.0.0.1:8080/";
        Bitmap qr = QRCodeUtils.createQRCode(address, 300);
        assertNotNull(qr);
        assertEquals(address, decode(qr));
    }
}
