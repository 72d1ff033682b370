/*
 * Shows the Wi-Fi transfer screen. It tells the user whether Wi-Fi is on and, once the device has
 * a Wi-Fi address, shows the URL of the inherited mHttpServer. The constructor builds and wires
 * the view once. The two overridden hooks only update views: refreshWifiState reflects the Wi-Fi
 * state and address, and refreshProgress reflects the inherited mUploadingInfo. Both write to the
 * same subtitle view, so whichever runs last decides what it shows.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.readercore.R;

import java.net.InetAddress;

public class WifiFontTransfer extends WifiFontTransferController {
    private TextView mTitleView;

    private TextView mSubTitleView;

    private TextView mWifiStatusView;

    private TextView mServerAddressView;

    private View mSettingView;

    public WifiFontTransfer(ManagedContextBase context) {
        super(context);
        // The content view is passed as the parent only to supply layout params; attachToRoot is
        // false, so the view is attached later by addMainView.
        View contentView = LayoutInflater.from(getContext())
                .inflate(R.layout.bookshelf__wifi_book_transfer_view, (ViewGroup) getContentView(), false);

        mSettingView = contentView.findViewById(R.id.bookshelf__wifi_book_transfer_view__setting);
        mTitleView = (TextView) contentView.findViewById(R.id.bookshelf__wifi_book_transfer_view__title);
        mSubTitleView = (TextView) contentView.findViewById(R.id.bookshelf__wifi_book_transfer_view__subtitle);
        mWifiStatusView = (TextView) contentView.findViewById(R.id.bookshelf__wifi_book_transfer_view__wifi_icon);
        mServerAddressView = (TextView) contentView.findViewById(R.id.bookshelf__wifi_book_transfer_view__address);

        mSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi settings screen. The button is made visible only while
                // Wi-Fi is disabled.
                getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        contentView.findViewById(R.id.bookshelf__wifi_book_transfer_view__cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestBack();
                    }
                });

        addMainView(contentView);

        {
            // Shifts the whole view down by the theme's header top padding, so the content starts
            // below the header area.
            ThemeFeature themeFeature = context.queryFeature(ThemeFeature.class);
            contentView.setPadding(0, themeFeature.getTheme().getHeaderPaddingTop(), 0, 0);
        }
    }

    @Override
    protected void refreshWifiState() {
        // States other than DISABLED and ENABLED, such as enabling or disabling, match neither
        // case. The title, subtitle and settings button then keep whatever the previous call set.
        int state = ((WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getWifiState();
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLED:
                mSettingView.setVisibility(View.VISIBLE);
                mTitleView.setText(R.string.bookshelf__wifi_book_transfer_view__wifi_disable);
                mTitleView.setTextColor(getResources().getColor(R.color.general__shared__333333));
                mSubTitleView.setText(R.string.bookshelf__wifi_book_transfer_view__check_wifi);
                mSubTitleView.setVisibility(View.VISIBLE);
                break;

            case WifiManager.WIFI_STATE_ENABLED:
                mSettingView.setVisibility(View.GONE);
                mTitleView.setText(R.string.bookshelf__wifi_book_transfer_view__wifi_enable);
                mTitleView.setTextColor(getResources().getColor(R.color.general__shared__318aee));
                mSubTitleView.setVisibility(View.GONE);
                break;
        }

        // Resets to the no-address look before the second switch; only the enabled-with-address
        // branch turns selection and the address back on.
        mWifiStatusView.setSelected(false);
        mServerAddressView.setVisibility(View.GONE);
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLED:
                mWifiStatusView.setText(R.string.bookshelf__wifi_book_transfer_view__http_server_disable);
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                InetAddress address = NetworkMonitor.get().getWifiAddress();
                if (address != null) {
                    mWifiStatusView.setSelected(true);
                    mServerAddressView.setVisibility(View.VISIBLE);
                    mWifiStatusView.setText(R.string.bookshelf__wifi_book_transfer_view__http_addr);
                    mServerAddressView.setText("http://" + address.getHostAddress() + ":" +
                            mHttpServer.getPort());
                } else {
                    // No address yet; poll again until the Wi-Fi connection gets one.
                    mWifiStatusView.setText(R.string.bookshelf__wifi_transfer_view__get_url);
                    // The poll repeats every 2000 ms only while Wi-Fi stays enabled without an
                    // address. It stops once an address appears or the state leaves ENABLED.
                    runLater(new Runnable() {
                        @Override
                        public void run() {
                            refreshWifiState();
                        }
                    }, 2000);
                }
                break;
        }
    }

    @Override
    protected void refreshProgress() {
        // The subtitle shows the transfer tip while an upload is in progress. Hiding it afterwards
        // can also hide the disabled-Wi-Fi hint set by refreshWifiState.
        if (mUploadingInfo != null) {
            mSubTitleView.setVisibility(View.VISIBLE);
            mSubTitleView.setText(R.string.bookshelf__wifi_book_transfer_view__transfer_tips);
        } else {
            mSubTitleView.setVisibility(View.GONE);
        }
    }
}
