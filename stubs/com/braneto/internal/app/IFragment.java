// Stand-in for the MIUI SDK's fragment interface: what a fragment with an immersion menu offers
// to its FragmentDelegate.
package com.braneto.internal.app;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

public interface IFragment {
    ActionMode startActionMode(ActionMode.Callback callback);

    Context getThemedContext();

    boolean onCreatePanelMenu(int featureId, Menu menu);

    View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void setImmersionMenuEnabled(boolean enabled);

    void showImmersionMenu();

    void showImmersionMenu(View anchorView, ViewGroup parent);

    void dismissImmersionMenu(boolean cancel);
}
