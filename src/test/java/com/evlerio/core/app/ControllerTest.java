package com.evlerio.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Controllers hosted by a {@link ManagedActivity}: activation, attaching, back, detach requests
 * and feature lookup through the context chain.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ControllerTest {
    public static class HostActivity extends ManagedActivity {
    }

    interface Foo extends Feature {
    }

    private static class FooImpl implements Foo {
    }

    /** Records its hooks in a shared log; takes back when told to. */
    private static class Rec extends Controller {
        final String mTag;
        final List<String> mLog;
        boolean mTakeBack = false;

        Rec(ManagedContextBase context, String tag, List<String> log) {
            super(context);
            mTag = tag;
            mLog = log;
            setContentView(new FrameLayout(getContext()));
        }

        @Override
        protected void onAttachToStub() {
            mLog.add(mTag + ".attach");
        }

        @Override
        protected void onDetachFromStub() {
            mLog.add(mTag + ".detach");
        }

        @Override
        protected void onActive(boolean first) {
            mLog.add(mTag + ".active(" + first + ")");
        }

        @Override
        protected void onDeactive() {
            mLog.add(mTag + ".deactive");
        }

        @Override
        protected boolean onBack() {
            if (mTakeBack) {
                mLog.add(mTag + ".back");
                return true;
            }
            return super.onBack();
        }
    }

    private final List<String> mLog = new ArrayList<String>();
    private ActivityController<HostActivity> mActivityController;
    private HostActivity mActivity;
    private Rec mRoot;

    @Before
    public void setUp() {
        mActivityController = Robolectric.buildActivity(HostActivity.class).setup();
        mActivity = mActivityController.get();
        mRoot = new Rec(mActivity, "root", mLog);
        mActivity.setContentController(mRoot);
        mLog.clear();
    }

    // ---- hosting and activation ----

    @Test
    public void hostedContentIsAttachedActivatedAndShownAndReplacingItTakesTheOldAway() {
        Rec next = new Rec(mActivity, "next", mLog);
        Rec child = new Rec(next.getContext(), "child", mLog);
        next.activate(child);

        mActivity.setContentController(next);

        assertEquals("[root.deactive, root.detach, next.attach, child.attach, next.active(true), child.active(true)]",
                mLog.toString());
        assertTrue(next.getContentView().isAttachedToWindow());
        assertFalse(mRoot.getContentView().isAttachedToWindow());
        assertFalse(mRoot.isAttached());
    }

    @Test
    public void subControllerIsActiveOnlyOnceActivatedUnderAnActiveParentAfterIt() {
        Rec mid = new Rec(mRoot.getContext(), "mid", mLog);
        Rec leaf = new Rec(mid.getContext(), "leaf", mLog);
        mRoot.addSubController(mid);
        mid.activate(leaf);
        assertFalse(leaf.isActive());

        mRoot.activate(mid);

        assertEquals("[mid.attach, leaf.attach, mid.active(true), leaf.active(true)]", mLog.toString());
        assertTrue(leaf.isActive());
    }

    @Test
    public void deactivationReachesChildrenFirstAndReactivationIsNotFirst() {
        Rec mid = new Rec(mRoot.getContext(), "mid", mLog);
        Rec leaf = new Rec(mid.getContext(), "leaf", mLog);
        mRoot.activate(mid);
        mid.activate(leaf);
        mLog.clear();

        mRoot.deactivate(mid);
        mRoot.activate(mid);

        assertEquals("[leaf.deactive, mid.deactive, mid.active(false), leaf.active(false)]", mLog.toString());
    }

    @Test
    public void removedControllerIsDeactivatedDetachedAndDropsItsPendingRuns() {
        Rec sub = new Rec(mRoot.getContext(), "sub", mLog);
        mRoot.activate(sub);
        final List<String> ran = new ArrayList<String>();
        sub.runLater(new Runnable() {
            @Override
            public void run() {
                ran.add("late");
            }
        });
        mLog.clear();

        mRoot.removeSubController(sub);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[sub.deactive, sub.detach]", mLog.toString());
        assertTrue(ran.isEmpty());
    }

    @Test
    public void workAskedForAfterActiveWaitsUntilTheControllerIsActive() {
        Rec sub = new Rec(mRoot.getContext(), "sub", mLog);
        mRoot.addSubController(sub);
        sub.runAfterActive(new Runnable() {
            @Override
            public void run() {
                mLog.add("after active");
            }
        });
        assertEquals("[sub.attach]", mLog.toString());

        mRoot.activate(sub);

        assertEquals("[sub.attach, sub.active(true), after active]", mLog.toString());
    }

    @Test
    public void destroyingTheActivityDeactivatesAndDetachesItsContent() {
        Rec sub = new Rec(mRoot.getContext(), "sub", mLog);
        mRoot.activate(sub);
        mLog.clear();

        mActivityController.pause().stop().destroy();

        assertEquals("[sub.deactive, root.deactive, sub.detach, root.detach]", mLog.toString());
    }

    // ---- back ----

    @Test
    public void backGoesToTheLatestActiveSubControllerFirst() {
        Rec a = new Rec(mRoot.getContext(), "a", mLog);
        Rec b = new Rec(mRoot.getContext(), "b", mLog);
        Rec c = new Rec(mRoot.getContext(), "c", mLog);
        a.mTakeBack = b.mTakeBack = c.mTakeBack = true;
        mRoot.activate(a);
        mRoot.activate(b);
        mRoot.addSubController(c); // attached, never activated
        mLog.clear();

        mActivity.onBackPressed();
        assertEquals("[b.back]", mLog.toString());

        mRoot.deactivate(b);
        mLog.clear();
        mActivity.onBackPressed();
        assertEquals("[a.back]", mLog.toString());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void backNoControllerTakesRunsTheBackEventElseFinishesTheActivity() {
        final List<String> events = new ArrayList<String>();
        mRoot.setOnBackEvent(new Runnable() {
            @Override
            public void run() {
                events.add("event");
            }
        });
        mActivity.onBackPressed();
        assertEquals("[event]", events.toString());
        assertFalse(mActivity.isFinishing());

        mRoot.setOnBackEvent(null);
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void activityKeysAndLifecycleReachTheContentControllersTree() {
        Rec sub = new Rec(mRoot.getContext(), "sub", mLog) {
            @Override
            protected boolean onKeyDown(int keyCode, KeyEvent event) {
                mLog.add("sub.key " + keyCode);
                return true;
            }

            @Override
            protected void onActivityPaused() {
                mLog.add("sub.paused");
            }

            @Override
            protected void onActivityResumed() {
                mLog.add("sub.resumed");
            }
        };
        mRoot.activate(sub);
        mLog.clear();

        mActivityController.pause().resume();
        boolean taken = mActivity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));

        assertTrue(taken);
        assertEquals("[sub.paused, sub.resumed, sub.key " + KeyEvent.KEYCODE_MENU + "]", mLog.toString());
    }

    // ---- detach requests ----

    @Test
    public void detachRequestClimbsToTheFirstParentThatTakesItOrFinishesTheActivity() {
        final Rec mid = new Rec(mRoot.getContext(), "mid", mLog) {
            @Override
            protected boolean onRequestDetach(Controller controller) {
                return removeSubController(controller);
            }
        };
        Rec leaf = new Rec(mid.getContext(), "leaf", mLog);
        Rec other = new Rec(mRoot.getContext(), "other", mLog);
        mRoot.activate(mid);
        mRoot.activate(other);
        mid.activate(leaf);
        final List<String> after = new ArrayList<String>();

        assertTrue(leaf.requestDetach(new Runnable() {
            @Override
            public void run() {
                after.add("after");
            }
        }));
        assertFalse(leaf.isAttached());
        assertEquals("[after]", after.toString());
        assertFalse(mActivity.isFinishing());

        assertTrue(other.requestDetach());
        assertTrue(mActivity.isFinishing());
    }

    // ---- features ----

    @Test
    public void subControllerFindsTheFeaturesOfItsParentsContext() {
        Foo foo = new FooImpl();
        mRoot.getContext().registerLocalFeature(foo);
        Rec mid = new Rec(mRoot.getContext(), "mid", mLog);
        Rec leaf = new Rec(mid.getContext(), "leaf", mLog);
        mRoot.activate(mid);
        mid.activate(leaf);

        assertSame(foo, leaf.getContext().queryFeature(Foo.class));
        assertNull(leaf.getContext().queryLocalFeature(Foo.class));
    }

    @Test
    public void localFeatureShadowsTheOuterOneOfTheSameType() {
        Foo outer = new FooImpl();
        Foo inner = new FooImpl();
        Rec sub = new Rec(mRoot.getContext(), "sub", mLog);
        mRoot.activate(sub);
        mRoot.getContext().registerLocalFeature(outer);
        sub.getContext().registerLocalFeature(inner);

        assertSame(inner, sub.getContext().queryFeature(Foo.class));
        assertSame(outer, mRoot.getContext().queryFeature(Foo.class));
    }

    @Test
    public void lookupFollowsTheControllersCurrentParent() {
        Foo foo = new FooImpl();
        Rec holder = new Rec(mRoot.getContext(), "holder", mLog);
        mRoot.activate(holder);
        holder.getContext().registerLocalFeature(foo);
        // Made in the activity's context, then put under the holder.
        Rec sub = new Rec(mActivity, "sub", mLog);

        holder.activate(sub);
        assertSame(foo, sub.getContext().queryFeature(Foo.class));

        holder.removeSubController(sub);
        assertNull(sub.getContext().queryFeature(Foo.class));
    }

    @Test
    public void activityAnswersWithTheContentControllersFeatures() {
        Foo foo = new FooImpl();
        mRoot.getContext().registerLocalFeature(foo);

        assertSame(foo, mActivity.queryFeature(Foo.class));
    }

    @Test
    public void viewsMadeInAControllersContextReachItsFeatures() {
        Foo foo = new FooImpl();
        Rec sub = new Rec(mRoot.getContext(), "sub", mLog);
        mRoot.activate(sub);
        sub.getContext().registerLocalFeature(foo);
        View view = LayoutInflater.from(sub.getContext()).inflate(android.R.layout.simple_list_item_1, null);

        assertSame(foo, ManagedContext.of(view.getContext()).queryFeature(Foo.class));
    }

    @Test
    public void globalFeatureIsFoundFromEveryContextUntilUnregistered() {
        Foo foo = new FooImpl();
        Rec sub = new Rec(mRoot.getContext(), "sub", mLog);
        mRoot.activate(sub);
        HostActivity otherActivity = Robolectric.buildActivity(HostActivity.class).setup().get();

        sub.getContext().registerGlobalFeature(foo);
        try {
            assertSame(foo, otherActivity.queryFeature(Foo.class));
            assertSame(foo, new Rec(otherActivity, "x", mLog).getContext().queryFeature(Foo.class));
        } finally {
            sub.getContext().unregisterGlobalFeature(foo);
        }
        assertNull(mActivity.queryFeature(Foo.class));
    }
}
