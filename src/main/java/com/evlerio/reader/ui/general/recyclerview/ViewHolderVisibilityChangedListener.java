package com.evlerio.reader.ui.general.recyclerview;

/**
 * Implemented by view holders that want to know when their item becomes visible on screen
 * (at least half shown) or leaves it. Driven by {@link ItemVisibilityObserver}.
 */
public interface ViewHolderVisibilityChangedListener {
    void onVisible();

    void onInvisible();
}
