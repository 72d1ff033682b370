/*
 * Shows the reading themes as tappable swatches in three rows, plus a custom-theme swatch that can
 * also open the color editor. Swatch positions map to themes through mThemes. A tap calls
 * changeReadingMode(1, 0), stores the chosen theme, and then calls refreshView. refreshView
 * derives every swatch's selected state from the stored theme, using the same index offsets that
 * were used to build the rows. A long press on the custom swatch hides the palette and hosts a
 * CustomThemeController inside the same list view, added as a sub controller and activated.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.readercore.R;

public class CustomThemeListController extends ReadingSubMenuControllerBase {
    private final ReadingFeature mReadingFeature = getContext().queryFeature(ReadingFeature.class);
    private final LinearLayout mThemeBarVineView;
    private final LinearLayout mThemeBarView1;
    private final LinearLayout mThemeBarView2;
    /**
     * Inflated with no parent, so the constructor must set its layout params before using it as
     * the content view.
     */
    private final ViewGroup mThemeListView = ((ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.reading__reading_options_view__custom_themes_list, null));
    // Indices 0-5 go to the first bar, 6-10 to the second bar, 11 and up to the vine bar.
    private final ReadingTheme[] mThemes = {ReadingTheme.THEME7, ReadingTheme.THEME1, ReadingTheme.THEME2, ReadingTheme.THEME3, ReadingTheme.THEME4, ReadingTheme.THEME6, ReadingTheme.THEME9, ReadingTheme.THEME8, ReadingTheme.THEME10, ReadingTheme.THEME11, ReadingTheme.THEME12, ReadingTheme.THEME17, ReadingTheme.THEME13, ReadingTheme.THEME15, ReadingTheme.THEME14, ReadingTheme.THEME16, ReadingTheme.THEME18};

    public CustomThemeListController(ManagedContextBase managedContextBase) {
        super(managedContextBase);
        // On HD the list is fixed at 400 dip wide, and otherwise it fills the parent width. The
        // height always wraps its content.
        this.mThemeListView.setLayoutParams(new ViewGroup.LayoutParams(ReaderEnv.get().forHd() ? UiUtils.dip2px(getContext(), 400.0f) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(this.mThemeListView);
        // The same padding goes on both sides: the theme's left page padding plus 20 dip. For
        // example, a page padding of 30 px at density 2 gives 30 + 40 = 70 px per side.
        int sidePadding = this.mReadingFeature.getTheme().getPagePaddingLeft() + UiUtils.dip2px(getContext(), 20.0f);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.reading__reading_options_view__theme_framelayout);
        frameLayout.setPadding(sidePadding, 0, sidePadding, 0);
        this.mThemeBarView1 = (LinearLayout) findViewById(R.id.reading__reading_options_view__theme_bar_1);
        for (int i = 0; i < 6; i++) {
            this.mThemeBarView1.addView(newColorView(i));
        }
        this.mThemeBarView2 = (LinearLayout) findViewById(R.id.reading__reading_options_view__theme_bar_2);
        for (int i = 6; i < 11; i++) {
            this.mThemeBarView2.addView(newColorView(i));
        }
        // Added after the loop, so the custom swatch is always the last child of the second bar.
        // refreshView relies on that position.
        this.mThemeBarView2.addView(newCustomThemeView());
        this.mThemeBarVineView = (LinearLayout) findViewById(R.id.reading__reading_options_view__theme_bar_vine);
        // Bounded by the array length, so the 17 entries give indices 11 to 16, which is six vine
        // swatches.
        for (int i = 11; i < this.mThemes.length; i++) {
            this.mThemeBarVineView.addView(newVineView(i));
        }
        refreshView();
    }

    /**
     * Maps child i of each bar back to mThemes by the offset used when adding: +0 for bar 1, +6
     * for bar 2, and +11 for the vine bar. Every swatch is set, so the previous highlight is
     * cleared. Example: with THEME8 stored (index 7), only child 1 of bar 2 ends up selected.
     */
    private final void refreshView() {
        ReadingTheme readingTheme = this.mReadingFeature.getPrefs().getReadingTheme();
        for (int i = 0; i < this.mThemeBarView1.getChildCount(); i++) {
            this.mThemeBarView1.getChildAt(i).setSelected(this.mThemes[i] == readingTheme);
        }
        // Stops one child short to skip the custom swatch, which has no entry in mThemes.
        for (int i = 0; i < this.mThemeBarView2.getChildCount() - 1; i++) {
            this.mThemeBarView2.getChildAt(i).setSelected(this.mThemes[i + 6] == readingTheme);
        }
        // The last child of bar 2 is the custom swatch, selected only when the stored theme is
        // CUSTOM.
        this.mThemeBarView2.getChildAt(this.mThemeBarView2.getChildCount() - 1).setSelected(readingTheme == ReadingTheme.CUSTOM);
        for (int i = 0; i < this.mThemeBarVineView.getChildCount(); i++) {
            this.mThemeBarVineView.getChildAt(i).setSelected(this.mThemes[i + 11] == readingTheme);
        }
    }

    private final ThemeColorView newColorView(final int i) {
        Drawable drawable;
        // THEME12 is drawn from a drawable resource. Every other theme gets a solid fill of its
        // stored theme color.
        if (this.mThemes[i] == ReadingTheme.THEME12) {
            drawable = getResources().getDrawable(R.drawable.reading__reading_themes_color__old_night_mode);
        } else {
            drawable = new ColorDrawable(this.mReadingFeature.getPrefs().getReadingThemeColor(this.mThemes[i]));
        }
        ThemeColorView themeColorView = new ThemeColorView(getContext(), drawable);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        int dip2px = PublicFunc.dip2px(getContext(), 8.0f);
        themeColorView.setPadding(dip2px, 0, dip2px, 0);
        themeColorView.setLayoutParams(layoutParams);
        // The listener captures i, so each swatch stays bound to mThemes[i]. refreshView runs
        // after setReadingTheme, so the highlight reflects the newly stored theme.
        themeColorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The same changeReadingMode(1, 0) call comes before every theme selection in this
                // class.
                CustomThemeListController.this.mReadingFeature.changeReadingMode(1, 0);
                CustomThemeListController.this.mReadingFeature.setReadingTheme(CustomThemeListController.this.mThemes[i]);
                CustomThemeListController.this.refreshView();
            }
        });
        return themeColorView;
    }

    private final ThemeColorView newVineView(final int i) {
        // Vine swatches are built from the theme's vine value, not from a color drawable.
        ThemeColorView themeColorView = new ThemeColorView(getContext(), this.mReadingFeature.getPrefs().getReadingThemeVine(this.mThemes[i]));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        int dip2px = PublicFunc.dip2px(getContext(), 8.0f);
        themeColorView.setPadding(dip2px, 0, dip2px, 0);
        themeColorView.setLayoutParams(layoutParams);
        themeColorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CustomThemeListController.this.mReadingFeature.changeReadingMode(1, 0);
                CustomThemeListController.this.mReadingFeature.setReadingTheme(CustomThemeListController.this.mThemes[i]);
                CustomThemeListController.this.refreshView();
            }
        });
        return themeColorView;
    }

    private View newCustomThemeView() {
        // The swatch fill is the custom page background color, and its edit label uses the custom
        // text color, both read here when the swatch is built.
        CustomThemeColorView customThemeColorView = new CustomThemeColorView(getContext(), this.mReadingFeature.getCustomPageBackgroundColor(), this.mReadingFeature.getCustomPageTextColor());
        int dip2px = PublicFunc.dip2px(getContext(), 8.0f);
        customThemeColorView.setPadding(dip2px, 0, dip2px, 0);
        customThemeColorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        customThemeColorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CustomThemeListController.this.mReadingFeature.changeReadingMode(1, 0);
                CustomThemeListController.this.mReadingFeature.setReadingTheme(ReadingTheme.CUSTOM);
                CustomThemeListController.this.refreshView();
            }
        });
        // A long press first selects CUSTOM exactly like a tap, and then swaps the palette for the
        // editor.
        customThemeColorView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                CustomThemeListController.this.mReadingFeature.changeReadingMode(1, 0);
                CustomThemeListController.this.mReadingFeature.setReadingTheme(ReadingTheme.CUSTOM);
                // The palette rows are hidden, not removed. The editor view is added after this
                // loop, so it is the one child left visible.
                for (int i = 0; i < CustomThemeListController.this.mThemeListView.getChildCount(); i++) {
                    CustomThemeListController.this.mThemeListView.getChildAt(i).setVisibility(View.GONE);
                }
                // Zeroing the list padding lets the editor use the full width of the list view.
                CustomThemeListController.this.mThemeListView.setPadding(0, 0, 0, 0);
                CustomThemeController customThemeController = new CustomThemeController(CustomThemeListController.this.getContext());
                CustomThemeListController.this.mThemeListView.addView(customThemeController.getContentView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The editor's view is attached above, and only then is the editor registered as a
                // sub controller and activated.
                CustomThemeListController.this.addSubController(customThemeController);
                CustomThemeListController.this.activate(customThemeController);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return customThemeColorView;
    }
}
