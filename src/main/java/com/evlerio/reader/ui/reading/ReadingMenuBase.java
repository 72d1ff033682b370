package com.evlerio.reader.ui.reading;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.readercore.R;

/**
 * The base of the reading menus: the content view each format supplies, the reading and reader
 * features it works through, and a refresh of its controls whenever it comes up.
 */
abstract class ReadingMenuBase extends PopupsController {
    protected final ReadingFeature mReadingFeature;
    protected final ReaderFeature mReaderFeature;
    /**
     * Set while the table of contents is about to be shown from the menu, so no sub menu opens.
     */
    protected boolean mIsNavigationToShow = false;

    public ReadingMenuBase(ManagedContextBase context) {
        super(context);
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);
        mReaderFeature = getContext().queryFeature(ReaderFeature.class);
        setContentView(newContentView());
        // A tap beside the menu's bars hides the menu.
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHideMenu();
            }
        });
        findViewById(R.id.reading__reading_menu_bottom_view__more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
    }

    /**
     * The view of the menu, inflated from the format's layout.
     */
    protected abstract View newContentView();

    protected View inflate(int layoutResId, ViewGroup root) {
        return LayoutInflater.from(getContext()).inflate(layoutResId, root);
    }

    /**
     * Brings the controls up to date with the book and the reading state.
     */
    protected void refreshUi() {
    }

    /**
     * Shows a sub menu (options, brightness, more) over the menu; the formats' menus lay it into
     * their own frame.
     */
    protected void showSubMenu(Controller subMenu) {
        if (subMenu != null && !isSubMenuShowing() && !mIsNavigationToShow) {
            showPopup(subMenu);
        }
    }

    protected boolean isSubMenuShowing() {
        return getPopupCount() > 0;
    }

    /**
     * Dismisses the topmost popup or sub menu; false when there is none.
     */
    public boolean dismissTopPopup() {
        Controller top = getTopPopup();
        return top != null && dismissPopup(top);
    }

    /**
     * Shows the format's "more" menu; the formats that have one override this.
     */
    protected void showMoreMenu() {
    }

    /**
     * Back goes to the sub menus first; then it hides the menu.
     */
    @Override
    protected boolean onBack() {
        return super.onBack() || requestHideMenu();
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        refreshUi();
    }
}
