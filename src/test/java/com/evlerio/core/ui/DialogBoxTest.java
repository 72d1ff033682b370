package com.evlerio.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.app.CancelDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Boxes shown over the activity: show, back, touches outside, cancel and dismiss.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogBoxTest {
    private final List<String> mLog = new ArrayList<String>();
    private ActivityController<Activity> mActivityController;
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivityController = Robolectric.buildActivity(Activity.class).setup();
        mActivity = mActivityController.get();
    }

    private DialogBox plainBox() {
        DialogBox box = new DialogBox(mActivity) {
            @Override
            protected void onShow() {
                mLog.add("show");
            }

            @Override
            protected void onDismiss() {
                mLog.add("dismiss");
            }
        };
        box.setContentView(new View(mActivity), new ViewGroup.LayoutParams(100, 100));
        return box;
    }

    private CancelableDialogBox cancelableBox() {
        CancelableDialogBox box = new CancelableDialogBox(mActivity) {
            @Override
            protected void onCancel() {
                mLog.add("cancel");
            }

            @Override
            protected void onDismiss() {
                mLog.add("dismiss");
            }
        };
        box.setContentView(new View(mActivity), new FrameLayout.LayoutParams(100, 100));
        return box;
    }

    private static void pressBack() {
        shadowOf(Looper.getMainLooper()).idle(); // the box's window is laid out before the user acts
        android.app.Dialog window = ShadowDialog.getLatestDialog();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touchDown(DialogBox box, float x, float y) {
        View root = box.getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        down.recycle();
    }

    @Test
    public void shownBoxIsInAWindowOverTheActivityUntilDismissed() {
        DialogBox box = plainBox();

        box.show();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        assertTrue(box.getContentView().isAttachedToWindow());
        assertTrue(TopWindow.listShowingWindows().contains(box));

        box.dismiss();
        assertFalse(box.isShowing());
        assertFalse(window.isShowing());
        assertFalse(TopWindow.listShowingWindows().contains(box));
        assertEquals("[show, dismiss]", mLog.toString());
    }

    @Test
    public void backDismissesTheBoxUnlessItIsSetToStay() {
        DialogBox box = plainBox();
        box.setCancelOnBack(false);
        box.show();
        pressBack();
        assertTrue(box.isShowing());

        box.setCancelOnBack(true);
        pressBack();
        assertFalse(box.isShowing());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void backCancelsACancelableBoxBeforeDismissingIt() {
        CancelableDialogBox box = cancelableBox();
        box.open(new CancelDialog.OnCancelListener() {
            @Override
            public void onCancel(CancelDialog dialog) {
                mLog.add("listener");
            }
        });

        pressBack();

        assertFalse(box.isShowing());
        assertEquals("[cancel, listener, dismiss]", mLog.toString());
    }

    @Test
    public void closingACancelableBoxDismissesItWithoutCancelling() {
        CancelableDialogBox box = cancelableBox();
        box.open(new CancelDialog.OnCancelListener() {
            @Override
            public void onCancel(CancelDialog dialog) {
                mLog.add("listener");
            }
        });

        box.close();

        assertFalse(box.isShowing());
        assertEquals("[dismiss]", mLog.toString());
    }

    @Test
    public void touchOutsideTheContentCancelsTouchInsideDoesNot() {
        CancelableDialogBox box = cancelableBox(); // centred 100x100 in 480x800: 190..290, 350..450
        box.show();
        shadowOf(Looper.getMainLooper()).idle();

        touchDown(box, 240, 400);
        assertTrue(box.isShowing());

        touchDown(box, 5, 5);
        assertFalse(box.isShowing());
        assertEquals("[cancel, dismiss]", mLog.toString());
    }

    @Test
    public void boxGoesAwayWithItsActivity() {
        DialogBox box = plainBox();
        box.show();

        mActivityController.pause().stop().destroy();

        assertFalse(box.isShowing());
        assertFalse(TopWindow.listShowingWindows().contains(box));
    }

    @Test
    public void balloonWithMarginsSitsUnderItsAnchorCentredOnIt() {
        DialogBox box = new DialogBox(mActivity);
        BalloonView balloon = new BalloonView(mActivity);
        balloon.addView(new View(mActivity), new ViewGroup.LayoutParams(100, 40));
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.topMargin = params.rightMargin = 20;
        box.showBalloon(balloon, new Rect(150, 200, 250, 240), params);
        box.show();
        shadowOf(Looper.getMainLooper()).idle();

        Rect root = new Rect();
        UiUtils.getViewBounds(root, (View) balloon.getParent(), null);
        assertEquals(200 - root.left, balloon.getX() + balloon.getWidth() / 2f, 0.5f);
        assertEquals(240 - root.top, balloon.getY(), 0.5f);
    }
}
