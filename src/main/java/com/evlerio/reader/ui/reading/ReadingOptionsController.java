/*
 * Builds the reader's options panel and wires each control to the shared ReadingFeature: font
 * picking, zoom in and out, Chinese script conversion, typesetting presets, a row of theme
 * swatches and a link to more themes. Every handler changes a setting through the feature and then
 * calls refreshView, which reads the settings back and marks the matching controls as selected.
 * The custom typesetting and more-themes buttons instead swap the middle frame for a
 * sub-controller in the sub-menu frame. onDetachFromStub tears that sub-menu down again before the
 * panel itself detaches.
 */
package com.evlerio.reader.ui.reading;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.readercore.R;

/**
 * Panel controller that keeps its views in step with the reading preferences; all state it shows
 * is read back from mReadingFeature rather than cached here.
 */
class ReadingOptionsController extends ReadingSubMenuControllerBase {
    /**
     * Set to false once the first swatch is built, so that only later swatches get a left margin
     * and the row has gaps between swatches but none before the first.
     */
    private boolean isFirstBackground = true;
    private final ReadingFeature mReadingFeature;

    private final ViewGroup mOptionsView;
    private final View mMidFrameView;
    private final FrameLayout mSubMenuFrameView;

    private final View mZoomInView;
    private final View mZoomOutView;

    /**
     * Themes offered as swatches; a swatch's index in this array is also its child position in
     * mThemeBarView, which refreshView relies on.
     */
    private final ReadingTheme[] mThemes;
    private final LinearLayout mThemeBarView;

    /**
     * Controller currently shown in the sub-menu frame; non-null means a sub-menu is showing, and
     * showSubMenu does nothing while it is set.
     */
    private Controller mSubMenu;

    protected static final int ANIM_DURATION = 200;

    @SuppressLint("NewApi")
    public ReadingOptionsController(ManagedContextBase context) {
        super(context);

        mReadingFeature = getContext().queryFeature(ReadingFeature.class);
        mOptionsView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.reading__reading_options_view, null);
        // On HD builds the panel gets a fixed width of 400dp; otherwise it fills the parent's
        // width. The height always wraps its content.
        mOptionsView.setLayoutParams(new ViewGroup.LayoutParams(
                ReaderEnv.get().forHd() ? UiUtils.dip2px(getContext(), 400) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(mOptionsView);

        mMidFrameView = findViewById(R.id.reading__reading_options_view);
        mSubMenuFrameView = (FrameLayout) findViewById(R.id.reading__reading_options_bottom_view__sub_menu_frame);

        mThemes = new ReadingTheme[] {
                ReadingTheme.THEME1, ReadingTheme.THEME14, ReadingTheme.THEME8, ReadingTheme.THEME18
        };
        mThemeBarView = (LinearLayout) findViewById(R.id.reading__reading_options_view__theme_bar);
        // Adds one swatch per theme in array order, so child i of the bar matches mThemes[i].
        for (int i = 0; i < mThemes.length; i++) {
            mThemeBarView.addView(newColorView(i));
        }

        findViewById(R.id.reading__reading_options_view__font).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is hidden first, and the font page is pushed only from the callback, so
                // the two transitions run one after the other rather than overlapping.
                requestHideMenu(new Runnable() {
                    @Override
                    public void run() {
                        // Books for which isDkStoreBook() returns true open the font download
                        // page; all other books open the local font list.
                        if (mReadingFeature.getReadingBook().isDkStoreBook()) {
                            getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(new CustomFontDownloadController(getContext(), false), null);
                        } else {
                            getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(new CustomFontListController(getContext(), false), null);
                        }
                    }
                });
            }
        });

        mZoomOutView = findViewById(R.id.reading__reading_options_view__zoom_out);
        mZoomOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReadingFeature.changeReadingMode(1, 0);
                // zoomOut returns false when it cannot shrink further; the user then gets the
                // minimum-size prompt. The buttons are refreshed either way so their dimming stays
                // correct.
                if (!mReadingFeature.zoomOut()) {
                    mReadingFeature.getReaderContext().prompt(getString(R.string.reading__shared__reach_min_size));
                }
                refreshFontZoomView();
            }
        });
        mZoomInView = findViewById(R.id.reading__reading_options_view__zoom_in);
        mZoomInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReadingFeature.changeReadingMode(1, 0);
                if (!mReadingFeature.zoomIn()) {
                    mReadingFeature.getReaderContext().prompt(getString(R.string.reading__shared__reach_max_size));
                }
                refreshFontZoomView();
            }
        });

        // If conversion is not allowed the toggle gets no click listener. On API 11 and later it
        // is dimmed to half opacity; on older versions, which lack setAlpha, it is hidden instead.
        if (mReadingFeature.allowsChsToCht()) {
            findViewById(R.id.reading__reading_options_view__chs_to_cht).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the current state before the mode change so the toggle flips from what
                    // the user saw.
                    boolean isChsToCht = mReadingFeature.getChsToChtChars();
                    mReadingFeature.changeReadingMode(1, 0);
                    mReadingFeature.setChsToChtChars(!isChsToCht);
                    refreshView();
                }
            });
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                findViewById(R.id.reading__reading_options_view__chs_to_cht).setAlpha(0.5f);
            } else {
                findViewById(R.id.reading__reading_options_view__chs_to_cht).setVisibility(View.GONE);
            }
        }

        findViewById(R.id.reading__reading_options_view__typesetting_tight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each preset handler writes the style, commits the prefs, then applies it, so the
                // stored value and the on-screen layout match before refreshView reads the style
                // back.
                mReadingFeature.changeReadingMode(1, 0);
                mReadingFeature.getPrefs().setTypesettingStyle(TypesettingStyle.TIGHT);
                mReadingFeature.getPrefs().commit();
                mReadingFeature.applyTypesetting();
                refreshView();
            }
        });
        findViewById(R.id.reading__reading_options_view__typesetting_normal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReadingFeature.changeReadingMode(1, 0);
                mReadingFeature.getPrefs().setTypesettingStyle(TypesettingStyle.NORMAL);
                mReadingFeature.getPrefs().commit();
                mReadingFeature.applyTypesetting();
                refreshView();
            }
        });
        findViewById(R.id.reading__reading_options_view__typesetting_loose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReadingFeature.changeReadingMode(1, 0);
                mReadingFeature.getPrefs().setTypesettingStyle(TypesettingStyle.LOOSE);
                mReadingFeature.getPrefs().commit();
                mReadingFeature.applyTypesetting();
                refreshView();
            }
        });
        findViewById(R.id.reading__reading_options_view__typesetting_original).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReadingFeature.changeReadingMode(1, 0);
                mReadingFeature.getPrefs().setTypesettingStyle(TypesettingStyle.ORIGINAL);
                mReadingFeature.getPrefs().commit();
                mReadingFeature.applyTypesetting();
                refreshView();
            }
        });
        findViewById(R.id.reading__reading_options_view__typesetting_custom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom editor is opened before CUSTOM is stored and applied, so the panel
                // switches to the editor and the custom style takes effect at the same time.
                showSubMenu(new ReadingOptionsCustomController(getContext()), null);
                mReadingFeature.changeReadingMode(1, 0);
                mReadingFeature.getPrefs().setTypesettingStyle(TypesettingStyle.CUSTOM);
                mReadingFeature.getPrefs().commit();
                mReadingFeature.applyTypesetting();
                refreshView();
            }
        });

        findViewById(R.id.reading__reading_options_view__more_themes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubMenu(new CustomThemeListController(getContext()), null);
            }
        });

        final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // On screens narrower than 720 physical pixels, the padding panel's horizontal padding is
        // reduced to 5dp on each side.
        if (dm.widthPixels < 720) {
            findViewById(R.id.reading__reading_options_view__padding_panel).setPadding(
                    UiUtils.dip2px(getContext(), 5), 0, UiUtils.dip2px(getContext(), 5), 0);
        }

        refreshView();

        // Navigation-bar setup on the middle frame runs only on devices that report support for
        // it.
        if (EInkUtils.supportNavigationBar()) {
            ViewUtils.initNavigationBar(mMidFrameView);
        }
    }

    /**
     * Recomputes every selectable control from the current preferences; called after construction
     * and after each change.
     */
    private final void refreshView() {
        findViewById(R.id.reading__reading_options_view__chs_to_cht).setSelected(!mReadingFeature.getChsToChtChars());
        findViewById(R.id.reading__reading_options_view__typesetting_tight).setSelected(mReadingFeature.getPrefs().getTypesettingStyle() == TypesettingStyle.TIGHT);
        findViewById(R.id.reading__reading_options_view__typesetting_normal).setSelected(mReadingFeature.getPrefs().getTypesettingStyle() == TypesettingStyle.NORMAL);
        findViewById(R.id.reading__reading_options_view__typesetting_loose).setSelected(mReadingFeature.getPrefs().getTypesettingStyle() == TypesettingStyle.LOOSE);
        findViewById(R.id.reading__reading_options_view__typesetting_original).setSelected(mReadingFeature.getPrefs().getTypesettingStyle() == TypesettingStyle.ORIGINAL);
        findViewById(R.id.reading__reading_options_view__typesetting_custom).setSelected(mReadingFeature.getPrefs().getTypesettingStyle() == TypesettingStyle.CUSTOM);

        // Selection and label follow whether conversion is on. While it is on, the label offers
        // the reverse direction, traditional to simplified.
        findViewById(R.id.reading__reading_options_view__chs_to_cht).setSelected(mReadingFeature.getChsToChtChars());
        ((TextView)findViewById(R.id.reading__reading_options_view__chs_to_cht)).setText(mReadingFeature.getChsToChtChars() ?
                R.string.reading__reading_options_view__typesetting_cht_to_chs : R.string.reading__reading_options_view__typesetting_chs_to_cht);

        ReadingTheme theme = mReadingFeature.getPrefs().getReadingTheme();
        boolean customTheme = false;
        // Marks the swatch whose theme equals the stored one. customTheme ends true when any
        // swatch matches, so more_themes is selected only when the stored theme is not among the
        // four swatches. For example, a theme other than THEME1, THEME14, THEME8 or THEME18 leaves
        // every swatch unselected and more_themes selected.
        for (int i = 0; i < mThemeBarView.getChildCount(); i++) {
            if (mThemes[i] == theme) {
                customTheme = true;
            }
            mThemeBarView.getChildAt(i).setSelected(mThemes[i] == theme);
        }
        findViewById(R.id.reading__reading_options_view__more_themes).setSelected(!customTheme);

        refreshFontZoomView();
    }

    /**
     * Dims a zoom button to half opacity when the font size is at that end of its range. Below API
     * 11 no alpha is set, so the buttons keep their look.
     */
    @SuppressLint("NewApi")
    private void refreshFontZoomView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mZoomOutView.setAlpha(mReadingFeature.isMinFontSize() ? 0.5f : 1);
            mZoomInView.setAlpha(mReadingFeature.isMaxFontSize() ? 0.5f : 1);
        }
    }

    /**
     * Builds the swatch for mThemes[index]. The swatch shows the theme's vine drawing when the
     * prefs report one, and otherwise its plain color. Clicking it stores that theme and refreshes
     * the selection.
     */
    private final ThemeColorView newColorView(final int index) {
        ThemeColorView themeColorView;
        final ReadingPrefs prefs = mReadingFeature.getPrefs();
        if (prefs.isReadingThemeVine(mThemes[index])) {
            themeColorView = new ThemeColorView(getContext(), prefs.getReadingThemeVine(mThemes[index]));
        } else {
            themeColorView = new ThemeColorView(getContext(), prefs.getReadingThemeColor(mThemes[index]));
        }
        // Zero weight keeps each swatch at its wrapped size instead of sharing leftover row width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        if (isFirstBackground) {
            isFirstBackground = false;
        } else {
            params.setMargins(UiUtils.dip2px(getContext(), 15), 0, 0, 0);
            // Layout params are only attached to swatches that need the 15dp margin. The first
            // swatch gets default params when it is added to the LinearLayout.
            themeColorView.setLayoutParams(params);
        }
        themeColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReadingFeature.changeReadingMode(1, 0);
                mReadingFeature.setReadingTheme(mThemes[index]);
                refreshView();
            }
        });
        themeColorView.setContentDescription(getResources().getString(R.string.reading__reading_options_view__change_theme));
        return themeColorView;
    }

    /**
     * Attaches controller as a sub-controller and places its content view full-width in the
     * sub-menu frame. It then hides the middle frame and activates the controller; this runs only
     * when no sub-menu is already showing.
     */
    protected void showSubMenu(Controller controller, View visibleView) {
        if (!isSubMenuShowing()) {
            mSubMenu = controller;
            addSubController(mSubMenu);

            mSubMenuFrameView.addView(mSubMenu.getContentView(),
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            mSubMenuFrameView.setVisibility(View.VISIBLE);
            mMidFrameView.setVisibility(View.GONE);
            activate(mSubMenu);
        }
    }

    @Override
    protected void onDetachFromStub() {
        // The sub-menu is detached and unregistered, its view removed and the middle frame shown
        // again, all before the superclass detach runs. This way the panel returns to its main
        // layout with no child still attached.
        if (isSubMenuShowing()) {
            mSubMenu.requestDetach();
            removeSubController(mSubMenu);
            mSubMenuFrameView.removeAllViews();
            mSubMenuFrameView.setVisibility(View.GONE);

            mMidFrameView.setVisibility(View.VISIBLE);
        }
        super.onDetachFromStub();
    }

    protected boolean isSubMenuShowing() {
        return mSubMenu != null;
    }
}
