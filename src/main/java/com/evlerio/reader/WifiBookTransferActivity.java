/*
 * Hosts a screen from which books can be sent to the device over Wi-Fi: the activity sets window
 * flags, optionally scales screen density, and installs an inner controller as its content. The
 * controller inflates the layout and, whenever it refreshes the Wi-Fi state, shows the address of
 * the HTTP server from its superclass as text and as a QR code. If Wi-Fi is on but no address is
 * known yet, it shows a waiting message and checks again every two seconds. Going back finishes
 * the activity.
 */
package com.evlerio.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.common.EInkUtils;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.QRCodeUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.ui.bookshelf.WifiBookTransferController;
import com.evlerio.readercore.R;

import java.net.InetAddress;

public class WifiBookTransferActivity extends ManagedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // KitKat and newer get a translucent status bar; older versions fall back to full-screen
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentController(new WifiBookTransfer(this));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Works on a copy so the base context's own configuration is left untouched.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        // Scaling is skipped on devices flagged by isAdjustDpiDevices or when the rate is exactly
        // 1; for example, 320 dpi at a rate of 1.5 becomes 480.
        if (!EInkUtils.isAdjustDpiDevices() && DkApp.get().uiScaleRate() != 1) {
            configuration.densityDpi *= DkApp.get().uiScaleRate();
        }
        // Must run here, before the activity first reads its resources, or the override cannot be
        // applied.
        applyOverrideConfiguration(configuration);
    }

    /**
     * Non-static inner class, so it can reach the activity's application context and finish the
     * activity.
     */
    public class WifiBookTransfer extends WifiBookTransferController {
        private final TextView mServerAddressView;
        private final ImageView mAddressQRCodeView;

        public WifiBookTransfer(ManagedContextBase wifiBookTransferActivity) {
            super(wifiBookTransferActivity);

            // The content view is passed only for layout parameters; the view is not attached to
            // it but installed through setContentView.
            setContentView(LayoutInflater.from(getContext()).inflate(
                    R.layout.personal__wifi_book_transfer_view,
                    (ViewGroup) getContentView(),
                    false));

            findViewById(R.id.general__page_back)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBack();
                        }
                    });
            TextView pageTitle = (TextView) findViewById(R.id.general__page_title);
            pageTitle.setText(getString(R.string.personal__book_transfer_view__wifi));

            mServerAddressView = (TextView) findViewById(R.id.personal__wifi_book_transfer_view__address);
            mAddressQRCodeView = (ImageView) findViewById(R.id.personal__wifi_book_transfer_view__qr_code);
        }

        @Override
        protected void refreshWifiState() {
            WifiManager wm = (WifiManager) WifiBookTransferActivity.this.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            int wifiState = wm.getWifiState();
            // States other than enabled and disabled, such as enabling or disabling, leave the
            // current text unchanged.
            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                InetAddress address = NetworkMonitor.get().getWifiAddress();
                if (address != null) {
                    String url = "http://" + address.getHostAddress() + ":" + mHttpServer.getPort();
                    mServerAddressView.setText(String.format(getString(R.string.personal__wifi_book_transfer_view__address), url));
                    // The QR code is 160 dp on a side, converted to pixels; at a density of 2 that
                    // is 320 px.
                    Bitmap qrCode = QRCodeUtils.createQRCode(url, UiUtils.dip2px(getContext(), 160.0f));
                    mAddressQRCodeView.setImageBitmap(qrCode);
                } else {
                    // No address yet; retry until the wifi address becomes available
                    mServerAddressView.setText(R.string.personal__wifi_book_transfer_view__get_url);
                    // Each retry re-reads the Wi-Fi state, so polling stops once an address
                    // appears or Wi-Fi is no longer enabled.
                    runLater(new Runnable() {
                        @Override
                        public void run() {
                            refreshWifiState();
                        }
                    }, 2000);
                }
            } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                mServerAddressView.setText(R.string.personal__wifi_book_transfer_view__disabled);
            }
        }

        @Override
        protected void refreshProgress() {
        }

        @Override
        protected boolean onBack() {
            // The superclass result is ignored; the method finishes the activity and always
            // reports the back press as handled.
            super.onBack();
            WifiBookTransferActivity.this.finish();
            return true;
        }
    }
}
