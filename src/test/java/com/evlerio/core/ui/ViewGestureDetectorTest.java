package com.evlerio.core.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The gestures' decisions on real motion events fed through a view to its detector.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewGestureDetectorTest {
    private final int mLongPress = ViewConfiguration.getLongPressTimeout();
    private final int mDoubleTap = ViewConfiguration.getDoubleTapTimeout();

    private final List<String> mLog = new ArrayList<String>();
    private final ViewGestureDetector mDetector = new ViewGestureDetector();
    private View mView;
    private long mDownTime;

    /** Hears every gesture's events. */
    private class Listener implements TapGesture.GestureListener, ClickGesture.GestureListener,
            LongPressGesture.GestureListener, FlingGesture.GestureListener, ScaleGesture.GestureListener {
        @Override
        public void onTouchDown(View view, PointF point) {
            mLog.add("down");
        }

        @Override
        public void onTouchUp(View view, PointF point) {
            mLog.add("up");
        }

        @Override
        public void onTouchCancel(View view, PointF point) {
            mLog.add("cancel");
        }

        @Override
        public void onTap(ViewGesture gesture, View view, PointF point) {
            mLog.add("tap " + point.x + "," + point.y);
        }

        @Override
        public void onClick(ViewGesture gesture, View view, PointF point, int clicks) {
            mLog.add("click " + clicks);
        }

        @Override
        public void onLongPress(View view, PointF point) {
            mLog.add("long " + point.x + "," + point.y);
        }

        @Override
        public void onFling(ViewGesture gesture, View view, PointF point, PointF velocity) {
            mLog.add("fling " + Math.signum(velocity.x) + "," + Math.signum(velocity.y));
        }

        @Override
        public void onScale(ViewGesture gesture, View view, PointF pivot, float factor) {
            mLog.add("scale " + factor + " at " + pivot.x + "," + pivot.y);
        }
    }

    /** Holds or breaks the stream on the event of the given action. */
    private static class Grabber extends ViewGesture {
        final List<String> mFed = new ArrayList<String>();
        private final int mAction;
        private final boolean mHold;

        Grabber(int action, boolean hold) {
            mAction = action;
            mHold = hold;
        }

        @Override
        protected void doRestart(View view, boolean forceStop) {
        }

        @Override
        protected void doIntercept(View view, MotionEvent event, boolean handled, GestureListener listener) {
            doDetect(view, event, handled, listener);
        }

        @Override
        protected void doDetect(View view, MotionEvent event, boolean handled, GestureListener listener) {
            mFed.add(MotionEvent.actionToString(event.getActionMasked()));
            if (event.getActionMasked() == mAction) {
                if (mHold) {
                    holdDetecting(true);
                } else {
                    breakDetecting(true);
                }
            }
        }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new View(activity);
        activity.setContentView(mView);
        mDetector.setGestureListener(new Listener());
        mDetector.attach(mView);
    }

    // ---- feeding ----

    private void down(float x, float y) {
        mDownTime = SystemClock.uptimeMillis();
        send(MotionEvent.ACTION_DOWN, x, y);
    }

    private void send(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, x, y, 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A two-pointer event; for a pointer down/up the second pointer is the one acting. */
    private void send2(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] xy = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; ++i) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (action != MotionEvent.ACTION_MOVE) {
            action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, 2, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tap(float x, float y) {
        down(x, y);
        pass(50);
        send(MotionEvent.ACTION_UP, x, y);
    }

    // ---- tap ----

    @Test
    public void quickStillTouchIsATap() {
        mDetector.pushGesture(new TapGesture());

        down(100, 100);
        pass(50);
        send(MotionEvent.ACTION_MOVE, 102, 101);
        send(MotionEvent.ACTION_UP, 102, 101);

        assertEquals("[down, tap 102.0,101.0, up]", mLog.toString());
    }

    @Test
    public void touchMovedPastTheSlopIsNoTap() {
        mDetector.pushGesture(new TapGesture());

        down(100, 100);
        send(MotionEvent.ACTION_MOVE, 160, 100);
        send(MotionEvent.ACTION_UP, 100, 100);

        assertEquals("[down, up]", mLog.toString());
    }

    @Test
    public void touchHeldAsLongAsALongPressIsNoTap() {
        mDetector.pushGesture(new TapGesture());

        down(100, 100);
        pass(mLongPress + 50);
        send(MotionEvent.ACTION_UP, 100, 100);

        assertEquals("[down, up]", mLog.toString());
    }

    // ---- click ----

    @Test
    public void twoQuickTapsAreADoubleClickAndTheFirstUpIsHeldBack() {
        mDetector.pushGesture(new ClickGesture(2));

        tap(100, 100);
        pass(mDoubleTap / 3);
        tap(103, 100);
        pass(mDoubleTap + 50);

        assertEquals("[down, down, click 2, up]", mLog.toString());
    }

    @Test
    public void tapWithNoSecondInTimeIsNoDoubleClickAndItsUpIsToldLate() {
        mDetector.pushGesture(new ClickGesture(2));

        tap(100, 100);
        assertEquals("[down]", mLog.toString());
        pass(mDoubleTap + 50);
        assertEquals("[down, up]", mLog.toString());

        tap(100, 100);
        pass(mDoubleTap + 50);
        assertEquals("[down, up, down, up]", mLog.toString());
    }

    // ---- long press ----

    @Test
    public void touchHeldStillFiresALongPressOnTime() {
        mDetector.pushGesture(new LongPressGesture());

        down(100, 100);
        pass(mLongPress - 50);
        assertEquals("[down]", mLog.toString());
        pass(100);
        assertEquals("[down, long 100.0,100.0]", mLog.toString());
    }

    @Test
    public void touchLiftedOrMovedBeforeTheTimeoutIsNoLongPress() {
        mDetector.pushGesture(new LongPressGesture());

        down(100, 100);
        pass(100);
        send(MotionEvent.ACTION_UP, 100, 100);
        pass(mLongPress + 50);
        down(100, 100);
        send(MotionEvent.ACTION_MOVE, 160, 100);
        pass(mLongPress + 50);

        assertEquals("[down, up, down]", mLog.toString());
    }

    // ---- fling ----

    @Test
    public void fastLiftIsAFlingTheWayItMoved() {
        mDetector.pushGesture(new FlingGesture());

        down(300, 100);
        for (int i = 1; i <= 4; ++i) {
            pass(10);
            send(MotionEvent.ACTION_MOVE, 300 - 40 * i, 100 + 20 * i);
        }
        send(MotionEvent.ACTION_UP, 140, 180);

        assertEquals("[down, fling -1.0,1.0, up]", mLog.toString());
    }

    @Test
    public void slowLiftIsNoFling() {
        mDetector.pushGesture(new FlingGesture());

        down(300, 100);
        for (int i = 1; i <= 4; ++i) {
            pass(100);
            send(MotionEvent.ACTION_MOVE, 300 - i, 100);
        }
        send(MotionEvent.ACTION_UP, 296, 100);

        assertEquals("[down, up]", mLog.toString());
    }

    // ---- scale ----

    @Test
    public void spreadingTwoPointersScalesUpAroundTheirMiddle() {
        mDetector.pushGesture(new ScaleGesture());

        down(100, 100);
        send2(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100);
        send2(MotionEvent.ACTION_MOVE, 75, 100, 225, 100);
        send2(MotionEvent.ACTION_MOVE, 50, 100, 250, 100);

        assertEquals("[down, scale 1.5 at 150.0,100.0, scale 1.3333334 at 150.0,100.0]", mLog.toString());
    }

    @Test
    public void pointersMovedWithinTheSlopDoNotScale() {
        mDetector.pushGesture(new ScaleGesture());

        down(100, 100);
        send2(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100);
        send2(MotionEvent.ACTION_MOVE, 98, 100, 202, 100);

        assertEquals("[down]", mLog.toString());
    }

    // ---- the detector ----

    @Test
    public void gestureHoldingTheStreamTakesItFromTheOthers() {
        mDetector.pushGesture(new Grabber(MotionEvent.ACTION_MOVE, true));
        mDetector.pushGesture(new TapGesture());

        down(100, 100);
        send(MotionEvent.ACTION_MOVE, 101, 100);
        send(MotionEvent.ACTION_UP, 101, 100);

        assertEquals("[down, up]", mLog.toString());
    }

    @Test
    public void gestureBreakingKeepsTheEventFromTheGesturesAfterItOnly() {
        mDetector.pushGesture(new LongPressGesture());
        mDetector.pushGesture(new Grabber(MotionEvent.ACTION_DOWN, false));
        mDetector.pushGesture(new TapGesture());

        tap(100, 100);
        down(100, 100);
        pass(mLongPress + 50);

        assertEquals("[down, up, down, long 100.0,100.0]", mLog.toString());
    }

    @Test
    public void gestureDisabledAfterBreakingKeepsNoLaterEventFromTheOthers() {
        Grabber grabber = new Grabber(MotionEvent.ACTION_MOVE, false);
        mDetector.pushGesture(grabber);
        mDetector.pushGesture(new TapGesture());

        down(100, 100);
        send(MotionEvent.ACTION_MOVE, 101, 100);
        grabber.setIsEnabled(false);
        send(MotionEvent.ACTION_UP, 101, 100);

        assertEquals("[down, tap 101.0,100.0, up]", mLog.toString());
    }

    // ---- a parent view deciding whether to take its child's stream ----

    /** A parent feeding its detector while it intercepts and while it handles touches. */
    private static class Parent extends FrameLayout {
        final ViewGestureDetector mParentDetector = new ViewGestureDetector();

        Parent(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return mParentDetector.onIntercept(this, event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            mParentDetector.onTouch(this, event);
            return true;
        }
    }

    private Parent parentOf(View child) {
        Parent parent = new Parent(mView.getContext());
        parent.addView(child, new FrameLayout.LayoutParams(400, 400));
        ((Activity) mView.getContext()).setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        mView = parent;
        return parent;
    }

    @Test
    public void eventFedWhileInterceptingIsNotFedAgainWhenTheParentHandlesIt() {
        Parent parent = parentOf(new View(mView.getContext()));
        Grabber grabber = new Grabber(MotionEvent.ACTION_MOVE, true);
        parent.mParentDetector.pushGesture(grabber);

        down(100, 100);
        send(MotionEvent.ACTION_UP, 100, 100);

        assertEquals("[ACTION_DOWN, ACTION_UP]", grabber.mFed.toString());
    }

    @Test
    public void parentTakesTheStreamFromItsChildOnceAGestureHoldsIt() {
        final List<String> childGot = new ArrayList<String>();
        View child = new View(mView.getContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                childGot.add(MotionEvent.actionToString(event.getActionMasked()));
                return true;
            }
        };
        Parent parent = parentOf(child);
        Grabber grabber = new Grabber(MotionEvent.ACTION_MOVE, true);
        parent.mParentDetector.pushGesture(grabber);

        down(100, 100);
        send(MotionEvent.ACTION_MOVE, 100, 140);
        send(MotionEvent.ACTION_MOVE, 100, 180);
        send(MotionEvent.ACTION_UP, 100, 180);

        assertEquals("[ACTION_DOWN, ACTION_CANCEL]", childGot.toString());
        assertEquals("[ACTION_DOWN, ACTION_MOVE, ACTION_MOVE, ACTION_UP]", grabber.mFed.toString());
    }
}
