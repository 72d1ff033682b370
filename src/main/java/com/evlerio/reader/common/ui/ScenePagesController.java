package com.evlerio.reader.common.ui;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;

/**
 * The pages of a {@link SceneContext}: its home scene (made when first asked for) under the
 * pushed scenes. Detaching the home scene leaves the scene context.
 */
public class ScenePagesController extends PagesController {
    private final SceneContext mSceneContext;
    private Scene mHomeScene = null;

    public ScenePagesController(ManagedContextBase context, SceneContext sceneContext) {
        super(context);
        mSceneContext = sceneContext;
    }

    public Scene getHomeScene() {
        if (mHomeScene == null) {
            mHomeScene = mSceneContext.getHomeScene(mSceneContext);
            if (mHomeScene != null) {
                setHomeView(mHomeScene.getContentView());
                addSubController(mHomeScene);
                activate(mHomeScene);
            }
        }
        return mHomeScene;
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        if (first) {
            getHomeScene();
        }
    }

    @Override
    protected boolean onRequestDetach(Controller controller) {
        if (controller != null && controller == mHomeScene) {
            mSceneContext.onExit();
            return true;
        }
        return super.onRequestDetach(controller);
    }
}
