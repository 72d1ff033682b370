/*
 * Shows a full-screen ad image and closes with a result code that tells the caller whether to keep
 * auto paging. Intent extras supply the image URL, landscape mode, the auto-page flag and the
 * delay. With auto paging on, a delayed task on the main looper finishes with the auto-page code.
 * A first back press stops that task, sets isStopAutoPage and sends a local broadcast. The second
 * back press finishes with the finish code. The close button and a horizontal swipe also finish,
 * and report the finish code once auto paging was stopped.
 */
package com.evlerio.reader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.reader.ui.general.glide.GlideRoundTransformCore;
import com.evlerio.readercore.R;

public class DkAdActivity extends ManagedActivity {


    public static final String DK_AD_IMG_URL = "imgUrl";
    public static final String DK_AD_IS_LAND = "isLand";
    public static final String DK_AD_IS_AUTO_PAGE_ON = "isAutoPageOn";
    public static final String DK_AD_AUTO_PAGE_TIME = "autoPageTime";
    public static final String DK_AD_AUTO_PAGE_ON__ACTION = "android.receiver.dk.auto_page";
    /**
     * The finish code means the user ended the ad. The auto-page code means the ad closed while
     * auto paging was still running.
     */
    public static final int DK_AD_FINISH_RESULT_CODE = 100;
    public static final int DK_AD_AUTO_PAGE_RESULT_CODE = 101;

    /**
     * Bound to the main looper, so the auto-page task runs on the UI thread, and
     * removeCallbacksAndMessages(null) on back removes it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    ImageView imageView;
    private LinearLayout mAdCloseLin;
    private float downX;
    //当前是否开启广告自动翻页
    private boolean isAutoPageOn = false;
    //标志正在停止自动翻页，防止广告页自动消失后，仍有机会点击并触发一个调用 setResult（） 的事件
    private volatile boolean isStopAutoPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // KitKat and later get a translucent status bar; older versions hide the status bar fully.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (getIntent().getBooleanExtra(DK_AD_IS_LAND, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.reading__dk_fullscreen_ad_image_view);

        initView();
        initData();
        setOnClickListener();
    }

    private void initView() {
        mAdCloseLin = (LinearLayout) findViewById(R.id.reading__app_ad_view__close);
        imageView = (ImageView) findViewById(R.id.reading__large_image_view__image);
        String imgUrl = getIntent().getStringExtra(DK_AD_IMG_URL);
        Glide.with(this)
                .load(imgUrl)
                .placeholder(com.evlerio.readerbase.R.drawable.general__shared__default_cover)
                .transform(new GlideRoundTransformCore(this, 15))
                .into(imageView);
    }

    private void initData() {
        isAutoPageOn = getIntent().getBooleanExtra(DK_AD_IS_AUTO_PAGE_ON, false);
        // The delay is autoPageTime × 10 milliseconds: the default 15 gives 150 ms, and 300 gives
        // 3000 ms.
        int autoPageTime = getIntent().getIntExtra(DK_AD_AUTO_PAGE_TIME, 15);
        if (isAutoPageOn) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checks the flag too, so a run after auto paging was stopped sets no result.
                    if (!isStopAutoPage) {
                        setResult(DK_AD_AUTO_PAGE_RESULT_CODE);
                        finish();
                    }
                }
            }, autoPageTime * 10L);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change and sets the image width to 0.56 of its measured height.
        // Example: 1920 gives 1075 after truncation. The FrameLayout params assume the image's
        // parent is a FrameLayout.
        int imageH = imageView.getMeasuredHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (imageH * 0.56), imageH);
        imageView.setLayoutParams(params);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isAutoPageOn) {
                //已经处于自动翻页的广告页
                if (isStopAutoPage) {
                    // Second back press after auto paging was stopped: close with the finish code.
                    setResult(DK_AD_FINISH_RESULT_CODE);
                    finish();
                } else {
                    //设计如此，点击返回，停止自动翻页，停留在当前广告页
                    isStopAutoPage = true;
                    handler.removeCallbacksAndMessages(null);
                    // Local broadcast, so only receivers registered with LocalBroadcastManager in
                    // this process learn that auto paging stopped.
                    sendDkAutoPageStopReceiver();
                }
            } else {
                // Without auto paging, back still sets the finish code, while the close button and
                // swipe finish without a result.
                setResult(DK_AD_FINISH_RESULT_CODE);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setOnClickListener() {
        mAdCloseLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With auto paging requested, reports the auto-page code, or the finish code once
                // auto paging was stopped; otherwise the activity finishes without setting a result.
                if (isAutoPageOn) {
                    setResult(isStopAutoPage ? DK_AD_FINISH_RESULT_CODE : DK_AD_AUTO_PAGE_RESULT_CODE);
                }
                finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                // Only horizontal travel counts: down at 500 and up at 380 is 120 pixels and
                // closes the ad; vertical movement is ignored.
                if (Math.abs(event.getRawX() - downX) > 100) {
                    if (isAutoPageOn) {
                        setResult(isStopAutoPage ? DK_AD_FINISH_RESULT_CODE : DK_AD_AUTO_PAGE_RESULT_CODE);
                    }
                    finish();

                }
                break;
            default:
                break;
        }
        // Consumes every touch, so nothing reaches views behind this handler.
        return true;
    }

    private void sendDkAutoPageStopReceiver() {
        // The action string must match the one that receivers register for.
        Intent intent = new Intent(DK_AD_AUTO_PAGE_ON__ACTION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
