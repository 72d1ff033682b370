/*
 * Shows an error message with a refresh view and a link that opens the Wi-Fi settings, and chooses
 * the message text by a fixed rule. A caller-supplied message wins. Without one, the view shows a
 * no-network or generic hint, based on current connectivity. The hint is recomputed when the
 * window becomes visible and when the custom message is cleared. The flag mMessageModified is
 * shared state that decides whether the hint may overwrite the text.
 */
package com.evlerio.common.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.readerbase.R;

public class ErrorView extends FrameLayout {
    private final TextView mMainMessage;
    private final TextView mRefresh;
    private final TextView mGoSetting;
    /**
     * True while a caller-supplied message is shown; refreshNetworkHint returns early so
     * connectivity changes never overwrite it.
     */
    private boolean mMessageModified = false;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Must run before the lookups below; a subclass overriding initContentView must inflate a
        // layout holding these ids, or the listener setup throws a NullPointerException.
        initContentView();
        mMainMessage = (TextView) findViewById(R.id.common__error_view__main_message);
        mRefresh = (TextView) findViewById(R.id.common__error__view__refresh);
        mGoSetting = (TextView) findViewById(R.id.common__error__view__go_setting);
        mGoSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteUtils.routeToWifiSetting(getContext());
            }
        });
        // setFlags replaces the whole paint flag set with underline alone, which is why
        // anti-aliasing is switched back on next.
        mGoSetting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mGoSetting.getPaint().setAntiAlias(true);
    }

    public TextView getRefreshView() {
        return mRefresh;
    }

    public TextView getGoSettingView() {
        return mGoSetting;
    }

    public void setMainMessage(String mainMessage) {
        // Null or "" hands control back to the network hint instead of showing blank text.
        if (TextUtils.isEmpty(mainMessage)) {
            clearMainMessage();
            return;
        }

        mMessageModified = true;
        mMainMessage.setText(mainMessage);
    }

    public void clearMainMessage() {
        mMessageModified = false;
        refreshNetworkHint();
    }

    protected void initContentView(){
        LayoutInflater.from(getContext()).inflate(R.layout.common__error__view, this, true);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only becoming visible triggers a recheck, so the hint reflects connectivity at the
        // moment the view appears.
        if(visibility == View.VISIBLE){
            refreshNetworkHint();
        }
    }

    private void refreshNetworkHint(){
        if(mMessageModified){
            return;
        }

        if(!NetworkMonitor.get().isNetworkConnected()){
            mMainMessage.setText(getResources().getString(R.string.common__error_view__no_network));
        }
        else{
            mMainMessage.setText(getResources().getString(R.string.common__error_view__hint));
        }
    }
}
