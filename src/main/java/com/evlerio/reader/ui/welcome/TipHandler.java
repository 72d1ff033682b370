/*
 * Displays a given tip view and supplies a ViewGroup to callers.
 */
package com.evlerio.reader.ui.welcome;

import android.view.View;
import android.view.ViewGroup;

public interface TipHandler {

    void showView(View view);

    ViewGroup getViewGroup();
}
