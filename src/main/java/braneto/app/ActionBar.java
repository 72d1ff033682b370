package braneto.app;

/**
 * The action bar of a screen, over the platform one (absent on screens without a title bar).
 */
public class ActionBar {
    private final android.app.ActionBar mActionBar;

    public ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setTitle(CharSequence title) {
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }

    public void show() {
        if (mActionBar != null) {
            mActionBar.show();
        }
    }

    public void hide() {
        if (mActionBar != null) {
            mActionBar.hide();
        }
    }

    public boolean isShowing() {
        return mActionBar != null && mActionBar.isShowing();
    }
}
