/*
 * Base for screens kept on a shared scene stack: each scene takes that stack from its SceneContext
 * when built, and pushes, pops and exits through it. On back it pops itself only when it is the
 * top scene. When it becomes active it refreshes its header from the context's current header. If
 * its layout has a back view, back events are routed to that view's click, with an option to
 * swallow the first one.
 */
package com.evlerio.reader.common.ui;

import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.readerbase.R;

public abstract class Scene<HEADER extends SceneContext.Header>
    extends Controller {
    protected final SceneContext mSceneContext;
    private final SceneStack mSceneStack;
    /**
     * Set only by the four-argument constructor; the other constructors leave it false.
     */
    private boolean mClickSortKeyBoard;

    public Scene(ManagedContextBase context, SceneContext sceneContext, int layer) {
        super(context, layer);
        mSceneContext = sceneContext;
        mSceneStack = mSceneContext.getSceneStack();
    }

    public Scene(ManagedContextBase context, SceneContext sceneContext, int layer, boolean clickSortKeyBoard) {
        super(context, layer);
        mSceneContext = sceneContext;
        mSceneStack = mSceneContext.getSceneStack();
        mClickSortKeyBoard = clickSortKeyBoard;
    }

    public Scene(ManagedContextBase context, SceneContext sceneContext) {
        super(context);
        mSceneContext = sceneContext;
        mSceneStack = mSceneContext.getSceneStack();
    }

    public SceneContext getSceneContext() {
        return mSceneContext;
    }

    public abstract void updateHeader(HEADER header);

    public void push(Scene scene) {
        mSceneStack.push(scene);
    }

    public void pop() {
        pop(false);
    }

    public void pop(boolean animated) {
        // Passes this scene so the stack knows which entry to remove, not just the top one.
        mSceneStack.pop(this, animated);
    }

    @Override
    protected boolean onBack() {
        // A scene below the top defers to Controller's default back handling rather than popping
        // itself out of order.
        if (mSceneStack.isTopScene(this)) {
            pop();
            return true;
        } else {
            return super.onBack();
        }
    }

    public void exit() {
        mSceneStack.exit();
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        // The cast is unchecked, so a header of another type is not caught here but only where the
        // subclass uses it.
        updateHeader((HEADER) mSceneContext.getHeader());

        // With no back view in the layout, no back event handler is set and back falls through to
        // onBack.
        final View view = findViewById(R.id.general__page_back);
        if (view != null) {
            // mClickSortKeyBoard 为 true 时吞掉一次返回事件，否则转为点击返回按钮
            setOnBackEvent(new Runnable() {
                @Override
                public void run() {
                    if (!mClickSortKeyBoard)
                        view.callOnClick();
                    else
                        mClickSortKeyBoard = false;
                }
            });
        }
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
    }
}
