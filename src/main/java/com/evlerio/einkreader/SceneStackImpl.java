/*
 * Maps scene stack operations onto a ScenePagesController, which holds a home scene under a stack
 * of pages. Pushing the first page deactivates the home scene, and a pop that leaves no previous
 * page activates it again. The top scene is the top page, or the home scene when no pages remain.
 */
package com.evlerio.einkreader;

import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.ScenePagesController;
import com.evlerio.reader.common.ui.SceneStack;

public class SceneStackImpl implements SceneStack {
    private final ScenePagesController mScenePagesController;

    public SceneStackImpl(final ScenePagesController controller) {
        mScenePagesController = controller;
    }

    @Override
    public void push(final Scene scene) {
        mScenePagesController.pushPage(scene);

        // A pushed scene with no page below it is the first page, so the home scene underneath is
        // deactivated.
        if (mScenePagesController.getPrevPage(scene) == null) {
            mScenePagesController.deactivate(mScenePagesController.getHomeScene());
        }
    }

    @Override
    public void pop(final Scene scene, boolean popUptoStart) {
        if(popUptoStart)
            mScenePagesController.clearPages();
        else
            scene.requestDetach();

        // This runs after the pop; no previous page means the stack is back at home, so the home
        // scene is activated again.
        if (mScenePagesController.getPrevPage(scene) == null) {
            mScenePagesController.activate(mScenePagesController.getHomeScene());
        }
    }

    @Override
    public void exit() {
        mScenePagesController.getHomeScene().requestDetach();
    }

    @Override
    public boolean isTopScene(Scene scene) {
        // With no pages pushed, the home scene counts as the top.
        if (mScenePagesController.getPageCount() == 0) {
            return mScenePagesController.getHomeScene() == scene;
        }
        return mScenePagesController.getTopPage() == scene;
    }
}
