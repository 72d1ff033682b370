/*
 * Callback that DkRouterImpl.epubMenuBuyBook runs in place of its own purchase flow.
 */
package com.evlerio.core.sys.runtime;

public interface DkRunnableSwicher {
    void doSwicher();
}
