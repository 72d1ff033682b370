package com.evlerio.core.app;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An activity hosting one content {@link Controller}. It passes the activity's events (back, keys,
 * resume/pause, configuration, results, focus, memory) to it and answers feature queries through
 * it.
 */
public class ManagedActivity extends Activity implements ManagedContextBase, ControllerParent {

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnScreenRotationChangedListener {
        /**
         * The device turned to a new rotation, in degrees (0, 90, 180 or 270).
         */
        void onScreenRotationChanged(int degrees);
    }

    /**
     * Told of the answer to a runtime permission request; true when it was its request.
     */
    public interface OnRequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private final FeatureSet mLocalFeatures = new FeatureSet();
    private final CopyOnWriteArrayList<OnRequestPermissionsResultListener> mPermissionsResultListeners =
            new CopyOnWriteArrayList<OnRequestPermissionsResultListener>();
    private final CopyOnWriteArrayList<OnActivityResultListener> mActivityResultListeners =
            new CopyOnWriteArrayList<OnActivityResultListener>();
    private final CopyOnWriteArrayList<OnScreenRotationChangedListener> mRotationListeners =
            new CopyOnWriteArrayList<OnScreenRotationChangedListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Controller mContentController = null;
    private ActivityContext mManagedContext = null;
    private LayoutInflater mInflater = null;
    private OrientationEventListener mOrientationListener = null;
    private int mScreenRotation = -1;
    private int mOrientationBeforeLock = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean mOrientationLocked = false;
    private boolean mResumed = false;
    private int mScreenTimeout = 0;
    private final Runnable mScreenTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    // ---- content controller ----

    public Controller getContentController() {
        return mContentController;
    }

    /**
     * Makes the controller the content of this activity: the previous one is deactivated and
     * detached, the new one attached, activated and its view shown.
     */
    public void setContentController(Controller controller) {
        if (controller == mContentController) {
            return;
        }
        Controller old = mContentController;
        if (old != null) {
            mContentController = null;
            old.setActivated(false);
            old.updateActive();
            old.detachFromStub();
            old.setParent(null);
        }
        mContentController = controller;
        if (controller != null) {
            if (controller.getParent() instanceof Controller) {
                ((Controller) controller.getParent()).removeSubController(controller);
            }
            controller.setParent(this);
            View view = controller.getContentView();
            if (view != null) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                setContentView(view);
            }
            controller.setActivated(true);
            controller.attachToStub();
            controller.updateActive();
        }
    }

    /**
     * The content controller asks to be taken away: the activity finishes.
     */
    boolean onContentRequestDetach(Controller controller) {
        if (controller != mContentController) {
            return false;
        }
        finish();
        return true;
    }

    // ---- ControllerParent / ManagedContextBase ----

    @Override
    public ManagedContextBase getContext() {
        return this;
    }

    ManagedContext getManagedContext() {
        if (mManagedContext == null) {
            mManagedContext = new ActivityContext(this);
        }
        return mManagedContext;
    }

    /**
     * Local features of the activity first, then those the content controller published in its
     * own context, then the global ones.
     */
    @Override
    public <T extends Feature> T queryFeature(Class<T> clazz) {
        T feature = queryLocalFeature(clazz);
        if (feature != null) {
            return feature;
        }
        if (mContentController != null) {
            feature = mContentController.getContext().queryLocalFeature(clazz);
            if (feature != null) {
                return feature;
            }
        }
        return getManagedContext().globalContext().queryFeature(clazz);
    }

    @Override
    public <T extends Feature> T queryLocalFeature(Class<T> clazz) {
        return mLocalFeatures.queryFeature(clazz);
    }

    @Override
    public boolean registerLocalFeature(Feature feature) {
        return mLocalFeatures.registerLocalFeature(feature);
    }

    @Override
    public boolean unregisterLocalFeature(Feature feature) {
        return mLocalFeatures.unregisterLocalFeature(feature);
    }

    @Override
    public boolean registerGlobalFeature(Feature feature) {
        return getManagedContext().globalContext().registerLocalFeature(feature);
    }

    @Override
    public boolean unregisterGlobalFeature(Feature feature) {
        return getManagedContext().globalContext().unregisterLocalFeature(feature);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        if (mInflater != null) {
            return mInflater;
        }
        return super.getLayoutInflater();
    }

    @Override
    public void setLayoutInflater(LayoutInflater layoutInflater) {
        mInflater = layoutInflater;
    }

    // ---- listeners ----

    public void addOnActivityResultListener(OnActivityResultListener listener) {
        if (listener != null) {
            mActivityResultListeners.addIfAbsent(listener);
        }
    }

    public void removeOnActivityResultListener(OnActivityResultListener listener) {
        mActivityResultListeners.remove(listener);
    }

    public void addOnScreenRotationChangedListener(OnScreenRotationChangedListener listener) {
        if (listener != null) {
            mRotationListeners.addIfAbsent(listener);
        }
    }

    public void removeOnScreenRotationChangedListener(OnScreenRotationChangedListener listener) {
        mRotationListeners.remove(listener);
    }

    public void addOnRequestPermissionsResultListener(OnRequestPermissionsResultListener listener) {
        if (listener != null) {
            mPermissionsResultListeners.addIfAbsent(listener);
        }
    }

    public void removeOnRequestPermissionsResultListener(OnRequestPermissionsResultListener listener) {
        mPermissionsResultListeners.remove(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (OnRequestPermissionsResultListener listener : mPermissionsResultListeners) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                break;
            }
        }
    }

    // ---- orientation, menu, screen ----

    /**
     * The orientation the activity shows now, as a requested-orientation value.
     */
    public int getCurrentOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        boolean portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        switch (rotation) {
            case Surface.ROTATION_90:
                return portrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return portrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Keeps the activity in its current orientation; while locked, turns of the device are told
     * to the screen rotation listeners.
     */
    public void lockCurrentOrientation() {
        if (!mOrientationLocked) {
            mOrientationBeforeLock = getRequestedOrientation();
            mOrientationLocked = true;
        }
        setRequestedOrientation(getCurrentOrientation());
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    int degrees = ((orientation + 45) / 90 % 4) * 90;
                    if (degrees != mScreenRotation) {
                        mScreenRotation = degrees;
                        for (OnScreenRotationChangedListener listener : mRotationListeners) {
                            listener.onScreenRotationChanged(degrees);
                        }
                    }
                }
            };
        }
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    public void unlockCurrentOrientation() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        if (mOrientationLocked) {
            mOrientationLocked = false;
            setRequestedOrientation(mOrientationBeforeLock);
        }
    }

    public boolean requestShowMenu() {
        return mContentController != null && mContentController.requestShowMenu();
    }

    public boolean requestHideMenu() {
        return mContentController != null && mContentController.requestHideMenu();
    }

    /**
     * How long the screen stays on without user interaction: 0 or less leaves it to the system,
     * Integer.MAX_VALUE keeps it on.
     */
    public void setScreenTimeout(int ms) {
        mScreenTimeout = ms;
        mHandler.removeCallbacks(mScreenTimeoutRunnable);
        if (ms <= 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (ms != Integer.MAX_VALUE) {
                mHandler.postDelayed(mScreenTimeoutRunnable, ms);
            }
        }
    }

    // ---- events ----

    /**
     * Back: the content controller first; when it does not take it, the activity goes back.
     */
    protected boolean onBack() {
        return mContentController != null && mContentController.isActive() && mContentController.onBack();
    }

    @Override
    public void onBackPressed() {
        if (!onBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mContentController != null && mContentController.isActive()
                && mContentController.dispatchKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mContentController != null && mContentController.isActive()
                && mContentController.dispatchKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (mScreenTimeout > 0 && mScreenTimeout != Integer.MAX_VALUE) {
            setScreenTimeout(mScreenTimeout);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackerOrNull().onActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        trackerOrNull().onActivityStarted(this);
    }

    /**
     * True between onResume and onPause: the activity is in front of the user.
     */
    public boolean hasResume() {
        return mResumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        trackerOrNull().onActivityResumed(this);
        if (mContentController != null) {
            mContentController.onActivityResumed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        if (mContentController != null) {
            mContentController.onActivityPaused();
        }
        trackerOrNull().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        trackerOrNull().onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mScreenTimeoutRunnable);
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        setContentController(null);
        super.onDestroy();
        trackerOrNull().onActivityDestroyed(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mContentController != null) {
            mContentController.onActivityConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (OnActivityResultListener listener : mActivityResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        if (mContentController != null) {
            mContentController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mContentController != null) {
            mContentController.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (mContentController != null) {
            mContentController.onTrimMemory(level);
        }
    }

    /**
     * The lifecycle tracker of the process's application object when it is not the one the
     * system gave this activity (whose own callbacks already track it).
     */
    private ActivityLifecycleCallbacks trackerOrNull() {
        ManagedApp app = ManagedApp.get();
        if (app != null && app != getApplication()) {
            return app.getActivityTracker();
        }
        return NO_TRACKER;
    }

    private static final ActivityLifecycleCallbacks NO_TRACKER = new ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * The managed context standing for the activity: feature calls go to the activity.
     */
    private static final class ActivityContext extends ManagedContext {
        private final ManagedActivity mActivity;

        ActivityContext(ManagedActivity activity) {
            super(activity);
            mActivity = activity;
        }

        @Override
        public <T extends Feature> T queryFeature(Class<T> clazz) {
            return mActivity.queryFeature(clazz);
        }

        @Override
        public <T extends Feature> T queryLocalFeature(Class<T> clazz) {
            return mActivity.queryLocalFeature(clazz);
        }

        @Override
        public boolean registerLocalFeature(Feature feature) {
            return mActivity.registerLocalFeature(feature);
        }

        @Override
        public boolean unregisterLocalFeature(Feature feature) {
            return mActivity.unregisterLocalFeature(feature);
        }

        @Override
        public LayoutInflater getLayoutInflater() {
            return mActivity.getLayoutInflater();
        }
    }
}
