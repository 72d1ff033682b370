/*
 * Transparent layer over reading pages that paints a battery gauge and the clock in the bottom
 * status strip of reflowable documents. Battery and time-tick receivers are registered while the
 * view is attached; each broadcast posts its update to the main thread, which stores the value in
 * a drawable and invalidates. draw then lays out both drawables from the document's layout and
 * render params, unless the layout is fixed, bleed is enabled, the status is switched off or a
 * one-shot skip was requested.
 */
package com.evlerio.reader.ui.reading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.ui.general.TextDrawable;

public class DocPageTopLayer extends FrameLayout {
    private final ReadingFeature mDocPresenter;
    private final BatteryDrawable mBatteryDrawable;
    private final TextDrawable mTimeDrawable;
    private boolean mShowTimeAndBattery = true;
    private boolean mSkipTimeAndBatteryNextDraw = false;

    public DocPageTopLayer(Context context, ReadingFeature presenter) {
        super(context);

        mDocPresenter = presenter;

        mBatteryDrawable = new BatteryDrawable(getContext());
        mTimeDrawable = new TextDrawable(getContext());
        mTimeDrawable.getPaint().setSubpixelText(true);
        // The clock's text size equals the status height, so the reading feature must already hold
        // a document when this view is built.
        mTimeDrawable.getPaint().setTextSize(mDocPresenter.getDocument().getRenderParams().mStatusHeight);
        mTimeDrawable.getPaint().setAntiAlias(true);
        mTimeDrawable.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // A ViewGroup skips its own drawing by default; clearing the flag lets the overridden draw
        // paint the status strip.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);
        setAnimationCacheEnabled(false);
    }

    public void setTimeAndBatteryColor(int color) {
        mTimeDrawable.getPaint().setColor(color);
        mBatteryDrawable.setColor(color);
        invalidate();
    }

    public void setShowTimeAndBattery(boolean show) {
        if (mShowTimeAndBattery != show) {
            mShowTimeAndBattery = show;
            invalidate();
        }
    }

    /**
     * The flag is consumed by the very next draw, even one that would not have shown the status
     * anyway.
     */
    public void skipTimeAndBatteryNextDraw() {
        mSkipTimeAndBatteryNextDraw = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both receivers are registered in onAttachedToWindow, so registration stays paired with
        // attachment; a view outliving the window's context finds them dropped already.
        try {
            getContext().unregisterReceiver(mBatteryBroadcastReceiver);
            getContext().unregisterReceiver(mTimeBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // not registered any more
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(mBatteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        getContext().registerReceiver(mTimeBroadcastReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
        // The clock is filled in right away instead of waiting up to a minute for the first tick.
        refreshTime(getSystemTime());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (mSkipTimeAndBatteryNextDraw) {
            mSkipTimeAndBatteryNextDraw = false;
            return;
        }

        if (!mShowTimeAndBattery) {
            return;
        }

        ReadingFeature doc = mDocPresenter;
        if (doc == null || doc.getDocument() == null) {
            return;
        }

        DocLayoutParams layoutParams = mDocPresenter.getDocument().getLayoutParams();
        DocRenderParams renderParams = mDocPresenter.getDocument().getRenderParams();
        if (layoutParams.isFixed()) {
            return;
        }

        if (layoutParams.mBleedEnabled) {
            return;
        }

        Rect p = layoutParams.mPageOuterPadding;
        // The strip starts at the inner edge of the bottom page padding and is one text size tall;
        // e.g. height 1000, no view padding, outer bottom padding 40 and text size 30 give a strip
        // from 960 to 990.
        int top = getHeight() - getPaddingBottom() - p.bottom;

        // The height is set before the bounds are built, since they read the battery's intrinsic
        // width.
        mBatteryDrawable.setHeight(renderParams.mStatusHeight - UiUtils.roundDip2pxY(getContext(), 2));
        Rect batteryBounds = UiUtils.tempRects.acquire();
        batteryBounds.set(
                getPaddingLeft() + p.left,
                top,
                getPaddingLeft() + p.left + mBatteryDrawable.getIntrinsicWidth(),
                top + (int) mTimeDrawable.getPaint().getTextSize());

        Rect timeBounds = UiUtils.tempRects.acquire();
        // The clock starts 8dp right of the battery and runs to the right inner edge, left-aligned
        // and vertically centered by its gravity.
        timeBounds.set(
                batteryBounds.right + UiUtils.dip2px(getContext(), 8.0f),
                top,
                getWidth() - getPaddingRight() - p.right,
                top + (int) mTimeDrawable.getPaint().getTextSize());

        mBatteryDrawable.setBounds(batteryBounds);
        mBatteryDrawable.draw(canvas);

        mTimeDrawable.setBounds(timeBounds);
        mTimeDrawable.draw(canvas);

        // Both scratch rects go back to the shared pool.
        UiUtils.tempRects.release(timeBounds);
        UiUtils.tempRects.release(batteryBounds);
    }

    protected PageAnchor getCurrentPageAnchor() {
        return mDocPresenter.getCurrentPage().getPageAnchor();
    }

    protected void refreshTime(String timeStr) {
        mTimeDrawable.setText(getSystemTime());
        invalidate();
    }

    protected void refreshBattery(int power) {
        mBatteryDrawable.setPower(power);
        invalidate();
    }

    private final BroadcastReceiver mBatteryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Level comes from the "level" extra, 0 if absent; this broadcast is sticky, so
            // registering also delivers the current level at once.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                final int power = intent.getIntExtra("level", 0);
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        refreshBattery(power);
                    }
                });
            }
        }
    };

    private final BroadcastReceiver mTimeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each tick reformats the current time on the main thread rather than reading anything
            // from the intent.
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    refreshTime(getSystemTime());
                }
            });
        }
    };

    private String getSystemTime() {
        // Follows the system 24-hour setting; 1:05 pm reads 13:05 in 24-hour mode and 01:05
        // otherwise, with no AM/PM marker.
        boolean is24Hour = DateFormat.is24HourFormat(getContext());
        return is24Hour ? (String) DateFormat.format("kk:mm", System.currentTimeMillis()) :
                (String) DateFormat.format("hh:mm", System.currentTimeMillis());
    }
}
