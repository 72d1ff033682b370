/*
 * Adds to FrameFeature the pushing of a controller as a half page on top, either directly or
 * smoothly with a caller-supplied Runnable; both return a boolean.
 */
package com.evlerio.reader.ui;

import com.evlerio.core.app.Controller;

/**
 * 在FrameFeature的基础上，提供了在顶层推入半页的功能。
 */
public interface TopFrameFeature extends FrameFeature {
	public boolean pushHalfPage(Controller controller);
	
	public boolean pushHalfPageSmoothly(Controller controller, Runnable initAnimationQueue);
}
