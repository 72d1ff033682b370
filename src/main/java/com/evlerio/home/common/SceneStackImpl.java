/*
 * Adapts a ScenePagesController to the SceneStack interface, with pages stacked above a home
 * scene. Pushing the bottom page deactivates home, and popping a scene with nothing below it
 * reactivates home. exit detaches the home scene itself.
 */
package com.evlerio.home.common;

import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.ScenePagesController;
import com.evlerio.reader.common.ui.SceneStack;

public class SceneStackImpl implements SceneStack {
    private final ScenePagesController mScenePagesController;

    public SceneStackImpl(ScenePagesController scenePagesController) {
        mScenePagesController = scenePagesController;
    }

    @Override
    public void push(Scene scene) {
        mScenePagesController.pushPage(scene);
        // A null previous page means the pushed scene is the bottom page, so home was the top
        // scene until now.
        if (mScenePagesController.getPrevPage(scene) == null) {
            mScenePagesController.deactivate(mScenePagesController.getHomeScene());
        }
    }

    @Override
    public void pop(Scene scene, boolean all) {
        if (all) {
            mScenePagesController.clearPages();
        } else {
            scene.requestDetach();
        }

        // Home is reactivated only if the popped scene had no page below it.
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
        // With no pages, only the home scene counts as top.
        if (mScenePagesController.getPageCount() == 0) {
            return mScenePagesController.getHomeScene() == scene;
        } else {
            return mScenePagesController.getTopPage() == scene;
        }
    }
}
