package com.evlerio.reader.common.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;

/**
 * A screen made of scenes: a header shared by the scenes (each scene fills it in when it becomes
 * active) over the pages of the scenes, the home scene at the bottom.
 */
public abstract class SceneContext extends Controller {
    /**
     * The header the scenes share; it makes its view once.
     */
    public interface Header {
        View onCreateView(LayoutInflater inflater, ViewGroup container);
    }

    private final FrameLayout mHeaderFrame;
    private final ScenePagesController mPagesController;
    private final SceneStack mSceneStack;
    private Header mHeader = null;

    public SceneContext(ManagedContextBase context) {
        super(context);
        final LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Shown as a popup over a page (a payment over the chapter): opaque, as pages are.
        root.setBackgroundColor(Color.WHITE);
        mHeaderFrame = new FrameLayout(getContext());
        root.addView(mHeaderFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPagesController = new ScenePagesController(getContext(), this);
        root.addView(mPagesController.getContentView(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        mSceneStack = onCreateSceneStack(mPagesController);
        addSubController(mPagesController);
        activate(mPagesController);
    }

    protected abstract SceneStack onCreateSceneStack(ScenePagesController controller);

    public abstract Scene<? extends Header> getHomeScene(SceneContext context);

    public ScenePagesController getPagesController() {
        return mPagesController;
    }

    public SceneStack getSceneStack() {
        return mSceneStack;
    }

    public Header getHeader() {
        return mHeader;
    }

    /**
     * Shows the header over the scenes; null removes it.
     */
    public void setHeader(Header header) {
        mHeader = header;
        mHeaderFrame.removeAllViews();
        if (header != null) {
            final View view = header.onCreateView(LayoutInflater.from(getContext()), mHeaderFrame);
            if (view != null) {
                mHeaderFrame.addView(view);
            }
        }
    }

    /**
     * The scenes are left: the scene context takes itself away.
     */
    public void onExit() {
        requestDetach();
    }
}
