package com.evlerio.home.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

/** H12: the Personal tab's download-app page shows a QR code of the app's product page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadAppTest {

    @Test
    public void downloadAppPageShowsTheProductPagesQrCode() throws Exception {
        HomeScreens.startApp();
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_privacy__agree));
        HomeScreens.tap(activity, "个人");
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_personal__personal_center_view__download_app));

        assertTrue(HomeScreens.texts(activity.getWindow().getDecorView()).contains("App下载"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.personal__download_app_view__url))
                .getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight(), pad = 8;
        int[] pixels = new int[(w + 2 * pad) * (h + 2 * pad)];
        Arrays.fill(pixels, 0xffffffff);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[(y + pad) * (w + 2 * pad) + x + pad] = qr.getPixel(x, y);
            }
        }
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w + 2 * pad, h + 2 * pad, pixels)))).getText();
        assertEquals("https://www.evlerio.com/product", text);
    }
}
