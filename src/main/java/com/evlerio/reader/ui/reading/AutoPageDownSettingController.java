package com.evlerio.reader.ui.reading;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

/**
 * The menu of automatic page turning: a slower or faster pace (in steps of 5 seconds) and stop, in a bar at the
 * page's foot.
 */
public class AutoPageDownSettingController extends Controller {
    private static final int STEP = 500;
    private static final int MIN_SPEED = 500;
    private static final int MAX_SPEED = 12000;

    private final ReadingFeature mReadingFeature;
    private final TextView mIntervalView;

    public AutoPageDownSettingController(ManagedContextBase context) {
        super(context);
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        int padding = UiUtils.dip2px(getContext(), 12);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(0xffffffff);
        Button slower = new Button(getContext());
        slower.setText(R.string.reading__auto_pagedown_setting_view__slower);
        mIntervalView = new TextView(getContext());
        mIntervalView.setGravity(Gravity.CENTER);
        Button faster = new Button(getContext());
        faster.setText(R.string.reading__auto_pagedown_setting_view__faster);
        Button stop = new Button(getContext());
        stop.setText(R.string.reading__auto_pagedown_setting_view__stop);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout.addView(slower, lp);
        layout.addView(mIntervalView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(faster, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(stop, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        slower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSpeed(STEP);
            }
        });
        faster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSpeed(-STEP);
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReadingFeature.stopAutoPageTurning();
                requestDetach();
            }
        });
        // The bar lies at the page's foot; a tap on the page above it closes the menu and turning goes on.
        FrameLayout root = new FrameLayout(getContext());
        root.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach();
            }
        });
        layout.setClickable(true);
        setContentView(root);
        refresh();
    }

    /**
     * The interval grows by delta hundredths of a second (a larger interval is a slower pace).
     */
    private void changeSpeed(int delta) {
        int speed = mReadingFeature.getPrefs().getAutoPageDownSpeed() + delta;
        speed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
        mReadingFeature.setAutoPageTurningSpeed(speed);
        refresh();
    }

    private void refresh() {
        mIntervalView.setText(getString(R.string.reading__auto_pagedown_setting_view__interval,
                mReadingFeature.getPrefs().getAutoPageDownSpeed() / 100));
    }
}
