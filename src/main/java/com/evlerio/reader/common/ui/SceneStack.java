package com.evlerio.reader.common.ui;

/**
 * The scenes of a {@link SceneContext}, stacked over its home scene.
 */
public interface SceneStack {
    void push(Scene scene);

    /**
     * Removes the scene; with popUptoStart, every scene over the home scene.
     */
    void pop(Scene scene, boolean popUptoStart);

    /**
     * Leaves the scene context.
     */
    void exit();

    boolean isTopScene(Scene scene);
}
