package com.evlerio.core.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.sys.MainThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A piece of user interface: it owns a content view and sub-controllers, is attached to a stub (a
 * parent controller or the activity), is activated by its parent, handles back and keys, and looks
 * features up through its context chain.
 * <br />
 * A controller is active when its parent has activated it, it is attached and its parent is
 * active; a parent's activation reaches the children it has activated after its own onActive.
 */
public class Controller implements ControllerParent {
    private final ControllerContext mContext;
    private final LinkedList<Controller> mSubControllers = new LinkedList<Controller>();
    private final LinkedList<Runnable> mRunBeforeDetach = new LinkedList<Runnable>();
    private final LinkedList<Runnable> mRunAfterActive = new LinkedList<Runnable>();
    private final LinkedList<Runnable> mPendingRuns = new LinkedList<Runnable>();
    private final LinkedList<Runnable> mRunAfterDetach = new LinkedList<Runnable>();
    private ControllerParent mParent = null;
    private View mContentView = null;
    private Runnable mOnBackEvent = null;
    private boolean mInBackEvent = false;
    private boolean mAttached = false;
    private boolean mActivated = false;
    private boolean mActive = false;
    private boolean mFirstActive = true;

    public Controller(ManagedContextBase context) {
        mContext = new ControllerContext(context, this);
    }

    /**
     * Makes the controller with its content view inflated from the layout.
     */
    public Controller(ManagedContextBase context, int layoutResId) {
        this(context);
        setContentView(layoutResId);
    }

    // ---- context ----

    @Override
    public ManagedContext getContext() {
        return mContext;
    }

    public Activity getActivity() {
        return AppUtils.getActivity(mContext);
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return mContext.getString(resId, formatArgs);
    }

    public Drawable getDrawable(int resId) {
        return mContext.getResources().getDrawable(resId, mContext.getTheme());
    }

    /**
     * Runs the task on the main thread after the delay, if this controller is still attached
     * then.
     */
    public void runLater(final Runnable runnable, long delayMillis) {
        if (runnable == null) {
            return;
        }
        final Runnable guarded = new Runnable() {
            @Override
            public void run() {
                mPendingRuns.remove(this);
                if (mAttached) {
                    runnable.run();
                }
            }
        };
        mPendingRuns.add(guarded);
        MainThread.runLater(guarded, delayMillis);
    }

    public void runLater(Runnable runnable) {
        runLater(runnable, 0);
    }

    // ---- content view ----

    public View getContentView() {
        return mContentView;
    }

    public void setContentView(View view) {
        mContentView = view;
    }

    public void setContentView(int layoutResId) {
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResId, null));
    }

    /**
     * Inflates the layout with the given root giving it its layout parameters; the root does not
     * take the view.
     */
    public void setContentView(int layoutResId, ViewGroup root) {
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResId, root, false));
    }

    /**
     * Sets the content view and the layout parameters it gets in its container.
     */
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (view != null && params != null) {
            view.setLayoutParams(params);
        }
        setContentView(view);
    }

    public <T extends View> T findViewById(int id) {
        if (mContentView == null) {
            return null;
        }
        return mContentView.findViewById(id);
    }

    // ---- tree ----

    public ControllerParent getParent() {
        return mParent;
    }

    public List<Controller> getSubControllers() {
        return Collections.unmodifiableList(new ArrayList<Controller>(mSubControllers));
    }

    public int getSubControllerCount() {
        return mSubControllers.size();
    }

    /**
     * Whether the controller is this one or below it.
     */
    public boolean contains(Controller controller) {
        if (controller == null) {
            return false;
        }
        if (controller == this) {
            return true;
        }
        for (Controller sub : mSubControllers) {
            if (sub.contains(controller)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the controller is a direct sub-controller of this one.
     */
    public boolean containsDirectly(Controller controller) {
        return controller != null && mSubControllers.contains(controller);
    }

    public boolean addSubController(Controller controller) {
        if (controller == null || controller == this || controller.mParent == this) {
            return false;
        }
        if (controller.mParent instanceof Controller) {
            ((Controller) controller.mParent).removeSubController(controller);
        }
        controller.mParent = this;
        mSubControllers.add(controller);
        if (mAttached) {
            controller.attachToStub();
        }
        return true;
    }

    public boolean removeSubController(Controller controller) {
        if (controller == null || !mSubControllers.contains(controller)) {
            return false;
        }
        controller.mActivated = false;
        controller.updateActive();
        if (controller.mAttached) {
            controller.detachFromStub();
        }
        mSubControllers.remove(controller);
        controller.mParent = null;
        return true;
    }

    /**
     * Activates a sub-controller; one not yet a sub-controller is added first.
     */
    public boolean activate(Controller controller) {
        if (controller == null) {
            return false;
        }
        if (controller.mParent != this) {
            addSubController(controller);
        }
        controller.mActivated = true;
        controller.updateActive();
        return true;
    }

    public boolean deactivate(Controller controller) {
        if (controller == null || controller.mParent != this) {
            return false;
        }
        controller.mActivated = false;
        controller.updateActive();
        return true;
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isAttached() {
        return mAttached;
    }

    // ---- requests ----

    /**
     * Asks the parent to take this controller away. A parent that does not hold it apart asks its
     * own parent in turn.
     */
    public boolean requestDetach() {
        ControllerParent parent = mParent;
        if (parent instanceof Controller) {
            return ((Controller) parent).onRequestDetach(this);
        }
        if (parent instanceof ManagedActivity) {
            return ((ManagedActivity) parent).onContentRequestDetach(this);
        }
        return false;
    }

    /**
     * Asks to be taken away and runs the task once this controller is detached; when the request
     * is not taken, the task runs at once.
     */
    public boolean requestDetach(Runnable afterDetach) {
        if (afterDetach != null) {
            mRunAfterDetach.add(afterDetach);
        }
        boolean taken = requestDetach();
        if (!taken && afterDetach != null && mRunAfterDetach.remove(afterDetach)) {
            afterDetach.run();
        }
        return taken;
    }

    /**
     * Goes back as the back key would here; when nothing here takes it, asks to be detached.
     */
    public boolean requestBack() {
        if (onBack()) {
            return true;
        }
        return requestDetach();
    }

    /**
     * Runs the task just before this controller is detached.
     */
    public void runBeforeDetach(Runnable runnable) {
        if (runnable != null) {
            mRunBeforeDetach.add(runnable);
        }
    }

    /**
     * Runs the task now if the controller is active, else once it becomes active.
     */
    public void runAfterActive(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (mActive) {
            runnable.run();
        } else {
            mRunAfterActive.add(runnable);
        }
    }

    /**
     * The action taken on back when no sub-controller takes it.
     */
    public void setOnBackEvent(Runnable onBackEvent) {
        mOnBackEvent = onBackEvent;
    }

    /**
     * Asks the active controllers of the screen (from the top controller down, the latest first)
     * to show their menu; the first that can, does.
     */
    public boolean requestShowMenu() {
        Controller top = this;
        while (top.mParent instanceof Controller) {
            top = (Controller) top.mParent;
        }
        return top.onShowMenu();
    }

    /**
     * Asks the controllers here to hide their menu; when none here shows one, the parent is asked.
     */
    public boolean requestHideMenu() {
        return onHideMenu() || mParent instanceof Controller && ((Controller) mParent).requestHideMenu();
    }

    public boolean isMenuShowing() {
        return onCheckMenuShowing();
    }

    // ---- hooks ----

    protected void onAttachToStub() {
    }

    protected void onDetachFromStub() {
    }

    protected void onActive(boolean first) {
    }

    protected void onDeactive() {
    }

    /**
     * A sub-controller asks to be taken away; by default this controller asks its parent to take
     * it away in turn.
     */
    protected boolean onRequestDetach(Controller controller) {
        return requestDetach();
    }

    /**
     * Back: the active sub-controllers are asked first, the latest first; then the back event.
     */
    protected boolean onBack() {
        for (Controller sub : reversedSubs()) {
            if (sub.mActive && sub.onBack()) {
                return true;
            }
        }
        // A back event that asks to go back again (a back button whose click calls requestBack)
        // is not run a second time: that request detaches this controller.
        if (mOnBackEvent != null && !mInBackEvent) {
            mInBackEvent = true;
            try {
                mOnBackEvent.run();
            } finally {
                mInBackEvent = false;
            }
            return true;
        }
        return false;
    }

    protected boolean onShowMenu() {
        for (Controller sub : reversedSubs()) {
            if (sub.mActive && sub.onShowMenu()) {
                return true;
            }
        }
        return false;
    }

    protected boolean onHideMenu() {
        for (Controller sub : reversedSubs()) {
            if (sub.mActive && sub.onHideMenu()) {
                return true;
            }
        }
        return false;
    }

    protected boolean onCheckMenuShowing() {
        for (Controller sub : reversedSubs()) {
            if (sub.mActive && sub.onCheckMenuShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A key: the active sub-controllers are asked first, from the innermost, the latest first;
     * then this controller's own onKeyDown.
     */
    boolean dispatchKeyDown(int keyCode, KeyEvent event) {
        for (Controller sub : reversedSubs()) {
            if (sub.mActive && sub.dispatchKeyDown(keyCode, event)) {
                return true;
            }
        }
        return onKeyDown(keyCode, event);
    }

    boolean dispatchKeyUp(int keyCode, KeyEvent event) {
        for (Controller sub : reversedSubs()) {
            if (sub.mActive && sub.dispatchKeyUp(keyCode, event)) {
                return true;
            }
        }
        return onKeyUp(keyCode, event);
    }

    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    protected void onActivityResumed() {
        for (Controller sub : subs()) {
            sub.onActivityResumed();
        }
    }

    protected void onActivityPaused() {
        for (Controller sub : subs()) {
            sub.onActivityPaused();
        }
    }

    protected void onActivityConfigurationChanged(Configuration newConfig) {
        for (Controller sub : subs()) {
            sub.onActivityConfigurationChanged(newConfig);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Controller sub : subs()) {
            sub.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onWindowFocusChanged(boolean hasFocus) {
        for (Controller sub : subs()) {
            sub.onWindowFocusChanged(hasFocus);
        }
    }

    protected void onTrimMemory(int level) {
        for (Controller sub : subs()) {
            sub.onTrimMemory(level);
        }
    }

    // ---- machinery ----

    final void setParent(ControllerParent parent) {
        mParent = parent;
    }

    final void setActivated(boolean activated) {
        mActivated = activated;
    }

    final void attachToStub() {
        if (mAttached) {
            return;
        }
        mAttached = true;
        onAttachToStub();
        for (Controller sub : subs()) {
            if (sub.mParent == this) {
                sub.attachToStub();
            }
        }
        updateActive();
    }

    final void detachFromStub() {
        if (!mAttached) {
            return;
        }
        while (!mRunBeforeDetach.isEmpty()) {
            mRunBeforeDetach.removeFirst().run();
        }
        mAttached = false;
        for (Runnable pending : mPendingRuns) {
            MainThread.cancel(pending);
        }
        mPendingRuns.clear();
        updateActive();
        for (Controller sub : reversedSubs()) {
            if (sub.mParent == this) {
                sub.detachFromStub();
            }
        }
        onDetachFromStub();
        while (!mRunAfterDetach.isEmpty()) {
            mRunAfterDetach.removeFirst().run();
        }
    }

    final void updateActive() {
        boolean shouldBeActive = mActivated && mAttached && isParentActive();
        if (shouldBeActive == mActive) {
            return;
        }
        if (shouldBeActive) {
            mActive = true;
            boolean first = mFirstActive;
            mFirstActive = false;
            onActive(first);
            for (Controller sub : subs()) {
                if (sub.mParent == this) {
                    sub.updateActive();
                }
            }
            while (mActive && !mRunAfterActive.isEmpty()) {
                mRunAfterActive.removeFirst().run();
            }
        } else {
            mActive = false;
            for (Controller sub : reversedSubs()) {
                if (sub.mParent == this) {
                    sub.updateActive();
                }
            }
            onDeactive();
        }
    }

    private boolean isParentActive() {
        ControllerParent parent = mParent;
        if (parent instanceof Controller) {
            return ((Controller) parent).mActive;
        }
        if (parent instanceof ManagedActivity) {
            return ((ManagedActivity) parent).getContentController() == this;
        }
        return false;
    }

    private List<Controller> subs() {
        return new ArrayList<Controller>(mSubControllers);
    }

    private List<Controller> reversedSubs() {
        List<Controller> list = new ArrayList<Controller>(mSubControllers);
        Collections.reverse(list);
        return list;
    }
}
