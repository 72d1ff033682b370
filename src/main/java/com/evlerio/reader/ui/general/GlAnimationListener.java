package com.evlerio.reader.ui.general;

/**
 * Hears when a {@link GlAnimation} ends (it ran to its end or was canceled).
 */
public interface GlAnimationListener {
    void onAnimationEnd(GlAnimation animation);
}
