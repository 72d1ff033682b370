/*
 * Shows the Wi-Fi book transfer screen: whether Wi-Fi is on, a shortcut to the system Wi-Fi
 * settings, and the address of the local HTTP server that receives books. The base controller
 * calls refreshWifiState and refreshProgress. refreshWifiState sets texts from the WifiManager
 * state and, once Wi-Fi is enabled, builds the server URL from the device's Wi-Fi address,
 * retrying every 2 seconds until an address is found. refreshProgress shows a transfer tip while
 * an upload is recorded.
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
import com.evlerio.readercore.R;

import java.net.InetAddress;

public class WifiBookTransfer extends WifiBookTransferController {
    private View mSettingView;

    private TextView mTitleView;
    private TextView mSubTitleView;
    private TextView mServerAddressView;
    private TextView mWifiStatusView;

    public WifiBookTransfer(ManagedContextBase context) {
        super(context);

        // The view is inflated against the content view for its layout params but not attached
        // here; addMainView adds it.
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__wifi_book_transfer_view,
                (ViewGroup) getContentView(), false);

        mSettingView = mainView.findViewById(R.id.bookshelf__wifi_book_transfer_view__setting);
        mTitleView = (TextView) mainView.findViewById(R.id.bookshelf__wifi_book_transfer_view__title);
        mSubTitleView = (TextView) mainView.findViewById(R.id.bookshelf__wifi_book_transfer_view__subtitle);
        mWifiStatusView = (TextView) mainView.findViewById(R.id.bookshelf__wifi_book_transfer_view__wifi_icon);
        mServerAddressView = (TextView) mainView.findViewById(R.id.bookshelf__wifi_book_transfer_view__address);

        mSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        mainView.findViewById(R.id.bookshelf__wifi_book_transfer_view__cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBack();
            }
        });

        addMainView(mainView);
    }

    @Override
    protected void refreshWifiState() {
        final WifiManager wm = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);

        int wifiState = wm.getWifiState();
        // Only the disabled and enabled states change the texts; other states leave them as they
        // were, though the reset after the switch still runs.
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                mSettingView.setVisibility(View.VISIBLE);
                mTitleView.setText(R.string.bookshelf__wifi_book_transfer_view__wifi_disable);
                mTitleView.setTextColor(getResources().getColor(R.color.general__shared__333333));
                mSubTitleView.setText(R.string.bookshelf__wifi_book_transfer_view__check_wifi);
                mSubTitleView.setVisibility(View.VISIBLE);

                mWifiStatusView.setText(R.string.bookshelf__wifi_book_transfer_view__http_server_disable);
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                mSettingView.setVisibility(View.GONE);

                mTitleView.setText(R.string.bookshelf__wifi_book_transfer_view__wifi_enable);
                mTitleView.setTextColor(getResources().getColor(R.color.general__shared__318aee));
                mSubTitleView.setVisibility(View.GONE);
                break;
        }
        // The status and address are reset on every call, so the address shows only while a
        // current Wi-Fi address is known.
        mWifiStatusView.setSelected(false);
        mServerAddressView.setVisibility(View.GONE);
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            InetAddress address = NetworkMonitor.get().getWifiAddress();
            if (address != null) {
                mWifiStatusView.setSelected(true);
                mServerAddressView.setVisibility(View.VISIBLE);
                mWifiStatusView.setText(R.string.bookshelf__wifi_book_transfer_view__http_addr);
                mServerAddressView.setText("http://" + address.getHostAddress() + ":" + mHttpServer.getPort());
            } else {
                mWifiStatusView.setText(R.string.bookshelf__wifi_transfer_view__get_url);
                // Try 2s later.
                runLater(new Runnable() {
                    @Override
                    public void run() {
                        refreshWifiState();
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void refreshProgress() {
        // A non-null mUploadingInfo marks a transfer in progress; the tip reuses the subtitle,
        // replacing whatever refreshWifiState put there.
        if (mUploadingInfo != null) {
            mSubTitleView.setVisibility(View.VISIBLE);
            mSubTitleView.setText(R.string.bookshelf__wifi_book_transfer_view__transfer_tips);
        } else {
            mSubTitleView.setVisibility(View.GONE);
        }
    }
}
