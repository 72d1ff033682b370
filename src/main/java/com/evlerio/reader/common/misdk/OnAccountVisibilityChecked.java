/*
 * Callback reporting whether account visibility was confirmed or denied.
 */
package com.evlerio.reader.common.misdk;

public interface OnAccountVisibilityChecked {
    void onVisibilityConfirmed();

    void onVisibilityDenied();
}
