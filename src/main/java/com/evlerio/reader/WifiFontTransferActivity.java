/*
 * Runs a screen for uploading fonts over Wi-Fi: the activity hosts a WifiFontTransfer controller
 * that shows the upload server's address as text and as a QR code, plus a count of files received.
 * The subclass fills in the base controller's hooks: refreshProgress redraws the count from
 * mUploadedFiles, and refreshWifiState rebuilds the address from the Wi-Fi state and mHttpServer's
 * port. The back arrow and the end-upload button both go through onBack, which also finishes the
 * activity. The activity sets window flags and scales screen density before building the
 * controller.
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

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.QRCodeUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.ui.bookshelf.WifiFontTransferController;
import com.evlerio.readercore.R;

import java.net.InetAddress;

public class WifiFontTransferActivity extends ManagedActivity {

    public class WifiFontTransfer extends WifiFontTransferController {
        private final TextView mServerAddressView;
        private final ImageView mAddressQRCodeView;
        private final TextView mHintView;
        private final TextView mEndUploadButton;

        public WifiFontTransfer(final ManagedContextBase cc) {
            super(cc);
            // The layout is inflated with the current content view as parent only for layout
            // params (attachToRoot false), then installed as the controller's content.
            setContentView(LayoutInflater.from(getContext()).inflate(R.layout.reading__wifi_font_transfer_view, (ViewGroup) getContentView(), false));
            findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });
            ((TextView) findViewById(R.id.general__page_title)).setText(getString(R.string.reading__custom_font_list_view__wifi_transfer_title));
            mServerAddressView = (TextView) this.findViewById(R.id.personal__wifi_font_transfer_view__address);
            mAddressQRCodeView = (ImageView) this.findViewById(R.id.personal__wifi_font_transfer_view__qr_code);

            mHintView = (TextView) this.findViewById(R.id.personal__wifi_font_transfer_view__uploading_hint);
            // Uses the same format as refreshProgress, so the count label is filled before any
            // upload arrives.
            mHintView.setText(getContext().getString(R.string.personal__wifi_font_transfer_view__uploaded_count, mUploadedFiles));
            mEndUploadButton = (TextView) findViewById(R.id.personal__wifi_font_transfer_view__end_upload_button);
            mEndUploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });
        }

        @Override
        protected void refreshProgress() {
            mHintView.setText(getContext().getString(R.string.personal__wifi_font_transfer_view__uploaded_count, mUploadedFiles));
        }

        @Override
        protected void refreshWifiState() {
            Context context = WifiFontTransferActivity.this.getApplicationContext();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Only the enabled and disabled states change the text; states such as enabling or
            // unknown leave the previous address text in place.
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                // buildUrl
                final InetAddress address = NetworkMonitor.get().getWifiAddress();
                if (address != null) {
                    String ip = address.getHostAddress();
                    String html = "http://" + ip + ":" + mHttpServer.getPort();

                    mServerAddressView.setText(String.format(getString(R.string.personal__wifi_font_transfer_view__address), html));
                    // The QR side is 160 dp converted to pixels, so it keeps a similar physical
                    // size across screen densities.
                    Bitmap bm = QRCodeUtils.createQRCode(html,UiUtils.dip2px(getContext(),160));
                    mAddressQRCodeView.setImageBitmap(bm);
                } else {
                    mServerAddressView.setText(R.string.personal__wifi_font_transfer_view__get_url);
                    // While Wi-Fi is on but has no address yet, this re-checks every 2000 ms. The
                    // loop stops once an address is found or the state leaves enabled, because
                    // only the null-address branch schedules another run.
                    runLater(new Runnable() {
                        @Override
                        public void run() {
                            refreshWifiState();
                        }
                    }, 2000);
                }
            } else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                mServerAddressView.setText(R.string.personal__wifi_font_transfer_view__disabled);
            }
        }

        @Override
        protected boolean onBack() {
            // The base controller's back handling runs first, then the activity closes; returning
            // true marks the back press as handled.
            super.onBack();
            WifiFontTransferActivity.this.finish();
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // KitKat and newer get a translucent status bar; older versions fall back to a full-screen
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentController(new WifiFontTransfer(this));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Works on a copy so the base context's configuration is not changed. The density is
        // scaled only when the rate is not 1.0, and the cast truncates: 440 dpi at 0.9 gives 396.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        if (DkApp.get().uiScaleRate() != 1.0f) {
            configuration.densityDpi = (int) (configuration.densityDpi * DkApp.get().uiScaleRate());
        }
        // The override must be applied here, before the activity's resources are first used, or it
        // has no effect.
        applyOverrideConfiguration(configuration);
    }
}
