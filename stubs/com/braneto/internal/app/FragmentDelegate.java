// Stand-in for the MIUI SDK's fragment delegate: inflates the fragment's view in its themed
// context, hands out the action bar and menu inflater, and shows the options menu as a popup
// ("immersion menu").
package com.braneto.internal.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;

import braneto.app.ActionBar;

public class FragmentDelegate {
    private final IFragment mFragment;
    private int mExtraThemeRes = 0;
    private Context mThemedContext;
    private View mView;
    private boolean mImmersionMenuEnabled = false;
    private PopupMenu mImmersionMenu;
    private int mMenuUpdateMode = 0;

    public FragmentDelegate(IFragment fragment) {
        mFragment = fragment;
    }

    private Activity getActivity() {
        return mFragment instanceof Fragment ? ((Fragment) mFragment).getActivity() : null;
    }

    public void onCreate(Bundle savedInstanceState) {
        mThemedContext = null;
    }

    public void onStop() {
        dismissImmersionMenu(false);
    }

    public void onPostResume() {
        invalidateOptionsMenu();
    }

    public View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        mView = mFragment.onInflateView(LayoutInflater.from(getThemedContext()), container, savedInstanceState);
        return mView;
    }

    public View getView() {
        return mView;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        dismissImmersionMenu(false);
    }

    public ActionBar getActionBar() {
        Activity activity = getActivity();
        return new ActionBar(activity == null ? null : activity.getActionBar());
    }

    public MenuInflater getMenuInflater() {
        return new MenuInflater(getThemedContext());
    }

    public ActionMode startActionMode(ActionMode.Callback callback) {
        Activity activity = getActivity();
        return activity == null ? null : activity.startActionMode(callback);
    }

    public void setExtraThemeRes(int themeRes) {
        mExtraThemeRes = themeRes;
        mThemedContext = null;
    }

    public Context getThemedContext() {
        if (mThemedContext == null) {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            mThemedContext = mExtraThemeRes == 0 ? activity : new ContextThemeWrapper(activity, mExtraThemeRes);
        }
        return mThemedContext;
    }

    public void invalidateOptionsMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * How the next menu update is done (1: rebuild the menu content).
     */
    public void updateOptionsMenu(int mode) {
        mMenuUpdateMode = mode;
    }

    public boolean requestWindowFeature(int featureId) {
        Activity activity = getActivity();
        return activity != null && activity.requestWindowFeature(featureId);
    }

    public void setImmersionMenuEnabled(boolean enabled) {
        mImmersionMenuEnabled = enabled;
    }

    public void showImmersionMenu() {
        if (mView != null) {
            showImmersionMenu(mView, null);
        }
    }

    public void showImmersionMenu(View anchorView, ViewGroup parent) {
        if (!mImmersionMenuEnabled || anchorView == null) {
            return;
        }
        dismissImmersionMenu(false);
        mImmersionMenu = new PopupMenu(getThemedContext(), anchorView);
        if (mFragment.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, mImmersionMenu.getMenu())) {
            mImmersionMenu.show();
        } else {
            mImmersionMenu = null;
        }
    }

    public void dismissImmersionMenu(boolean cancel) {
        if (mImmersionMenu != null) {
            mImmersionMenu.dismiss();
            mImmersionMenu = null;
        }
    }
}
