/*
 * A platform preference fragment hands view creation, action bar, theming, action modes and the
 * immersion menu to a FragmentDelegate created in onCreate. Two flags, mHasMenu and mMenuVisible,
 * together with the hidden and added state, decide whether the options panel is built, prepared or
 * invalidated. The delegate-backed methods without a null check must not run before onCreate.
 */
package braneto.preference;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.braneto.internal.app.FragmentDelegate;
import com.braneto.internal.app.IFragment;

import braneto.app.ActionBar;

/**
 * PreferenceActivity的Fragment对应实现
 * 支持动态菜单以及ActionBar
 */
public class PreferenceFragment extends android.preference.PreferenceFragment implements IFragment {
    /**
     * Null until onCreate, which is why the menu-related methods test it before use.
     */
    private FragmentDelegate mDelegate;
    /**
     * Both flags start true and mirror the last values given to setHasOptionsMenu and
     * setMenuVisibility.
     */
    private boolean mHasMenu = true;
    private boolean mMenuVisible = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate so the delegate sees an initialised fragment.
        mDelegate = new FragmentDelegate(this);
        mDelegate.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        mDelegate.onStop();
    }

    public void onResume() {
        super.onResume();
        mDelegate.onPostResume();
    }

    /**
     * Final and ignores the inflater; the delegate builds the view, and the platform preference
     * view is available through onInflateView.
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mDelegate.onCreateView(container, savedInstanceState);
    }

    /**
     * Returns the delegate's view instead of the platform's, keeping it consistent with
     * onCreateView.
     */
    public View getView() {
        return mDelegate.getView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDelegate.onConfigurationChanged(newConfig);
    }

    /**
     * 获取ActionBar
     */
    public ActionBar getActionBar() {
        return mDelegate.getActionBar();
    }

    public MenuInflater getMenuInflater() {
        return mDelegate.getMenuInflater();
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return mDelegate.startActionMode(callback);
    }

    /**
     * Both action mode callbacks are final no-ops, so subclasses cannot react here.
     */
    public final void onActionModeStarted(ActionMode mode) {
    }

    public final void onActionModeFinished(ActionMode mode) {
    }


    public void setThemeRes(int themeRes) {
        mDelegate.setExtraThemeRes(themeRes);
    }

    @Override
    public Context getThemedContext() {
        return mDelegate.getThemedContext();
    }

    /**
     * Returning true by default lets the panel show whatever the menu holds; subclasses override
     * to add items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);

        // Invalidates only on a real change, and skips it while hidden, detached or before
        // onCreate.
        if (mHasMenu != hasMenu) {
            mHasMenu = hasMenu;
            if (!isHidden() && isAdded() && mDelegate != null) {
                mDelegate.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (mMenuVisible != menuVisible) {
            mMenuVisible = menuVisible;
            if (!isHidden() && isAdded() && mDelegate != null) {
                mDelegate.invalidateOptionsMenu();
            }
        }
    }

    public boolean requestWindowFeature(int featureId) {
        return mDelegate.requestWindowFeature(featureId);
    }

    /**
     * The content-changed mark (1) is always passed once the delegate exists, but a redraw happens
     * only when the menu is actually visible.
     */
    public void invalidateOptionsMenu() {
        if (mDelegate != null) {
            // 1: 菜单内容已变化
            mDelegate.updateOptionsMenu(1);
            if (!isHidden() && mHasMenu && mMenuVisible && isAdded()) {
                mDelegate.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Unlike invalidateOptionsMenu, this redraws without marking the content as changed.
     */
    public void updateOptionsMenuContent() {
        if (mDelegate != null && !isHidden() && mHasMenu && mMenuVisible && isAdded()) {
            mDelegate.invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Any feature other than the options panel returns false, so no other panel is created
        // here.
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            if (mHasMenu && mMenuVisible && !isHidden() && isAdded()) {
                return onCreateOptionsMenu(menu);
            }
        }

        return false;
    }

    public void onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            if (mHasMenu && mMenuVisible && !isHidden() && isAdded()) {
                onPrepareOptionsMenu(menu);
            }
        }
    }

    /**
     * 创建内容View，使用父类的实现
     * @param inflater 填充器
     * @param container 父容器
     * @param savedInstanceState  用于保存的数据
     * @return 创建的View
     */
    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed because onCreateView is final; this exposes the platform's own preference layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Becoming visible invalidates the menu even if mHasMenu is false; onVisibilityChanged then
     * receives the inverse of hidden.
     */
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && mDelegate != null) {
            mDelegate.invalidateOptionsMenu();
        }

        onVisibilityChanged(!hidden);
    }

    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void setImmersionMenuEnabled(boolean enabled) {
        mDelegate.setImmersionMenuEnabled(enabled);
    }

    @Override
    public void showImmersionMenu() {
        mDelegate.showImmersionMenu();
    }

    @Override
    public void showImmersionMenu(View anchorView, ViewGroup parent) {
        mDelegate.showImmersionMenu(anchorView, parent);
    }

    @Override
    public void dismissImmersionMenu(boolean cancel) {
        mDelegate.dismissImmersionMenu(cancel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open immersion menu with cancel false so it does not outlive the fragment.
        mDelegate.dismissImmersionMenu(false);
    }
}
