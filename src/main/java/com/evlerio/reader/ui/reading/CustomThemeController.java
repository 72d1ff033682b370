/*
 * Builds a two-tab color editor for the custom reading theme, where tab 0 edits the page
 * background color and tab 1 the text color. A single ColorPickerView serves both tabs. When a tab
 * is about to change, the picker point is reset from the stored original color and saturation of
 * the tab being entered, so each tab reopens at its own saved position. Each color change is
 * routed by the selected tab index into the matching prefs and reading-feature setter. The picker
 * starts from the background values.
 */
package com.evlerio.reader.ui.reading;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.TabBarView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.VertLineDrawable;
import com.evlerio.readercore.R;

public class CustomThemeController extends Controller {
    /**
     * Reading feature looked up from the context. It supplies the prefs read on tab changes and
     * receives the final colors.
     */
    private final ReadingFeature mReadingFeature = getContext().queryFeature(ReadingFeature.class);

    public CustomThemeController(final ManagedContextBase managedContextBase) {
        super(managedContextBase);
        setContentView(R.layout.reading__custom_theme_view);
        final ColorPickerView colorPickerView = (ColorPickerView) findViewById(R.id.reading__custom_theme_view__picker);
        final TabBarView tabBarView = (TabBarView) findViewById(R.id.reading__custom_theme_view__tab_bar);
        FrameLayout.LayoutParams backgroundColorTabParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Together with the 5 dip left margin on the text tab, this leaves a gap between the two
        // tabs where the middle divider is drawn.
        backgroundColorTabParams.setMargins(0, 0, UiUtils.dip2px(getContext(), 5.0f), 0);
        // The background tab is added first and the text tab second, and the listeners below treat
        // index 0 as background and any other index as text.
        TextView backgroundColorTab = (TextView) tabBarView.addTabView(R.layout.reading__custom_theme_tab_view);
        backgroundColorTab.setText(getString(R.string.reading__custom_background_color_tab_view__title));
        backgroundColorTab.setLayoutParams(backgroundColorTabParams);
        TextView textColorTab = (TextView) tabBarView.addTabView(R.layout.reading__custom_theme_tab_view);
        textColorTab.setText(getString(R.string.reading__custom_text_color_tab_view__title));
        FrameLayout.LayoutParams textColorTabParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textColorTabParams.setMargins(UiUtils.dip2px(getContext(), 5.0f), 0, 0, 0);
        textColorTab.setLayoutParams(textColorTabParams);
        tabBarView.setMiddleDividerDrawable(new VertLineDrawable(getResources().getColor(R.color.general__shared__ffffff33)));
        tabBarView.setDividerScaleType(ImageView.ScaleType.CENTER);
        tabBarView.setSelectionChangeListener(new TabBarView.SelectionChangeListener() {
            public void onTabSelectionChanging(int previous, int next, boolean jump) {
                // Keys on next, the tab being entered, so the picker already shows that tab's
                // saved point when it appears. Any index other than 0 loads the text values.
                if (next == 0) {
                    colorPickerView.resetPoint(CustomThemeController.this.mReadingFeature.getPrefs().getCustomPageBackgroundOriginalColor(), CustomThemeController.this.mReadingFeature.getPrefs().getCustomPageBackgroundSaturation());
                } else {
                    colorPickerView.resetPoint(CustomThemeController.this.mReadingFeature.getPrefs().getCustomPageTextOriginalColor(), CustomThemeController.this.mReadingFeature.getPrefs().getCustomPageTextStaturation());
                }
            }

            // All the work happens in onTabSelectionChanging, so nothing is left to do once the
            // switch completes.
            public void onTabSelectionChanged(int previous, int current, boolean programmatically) {
            }
        });
        // Sets the first picker point from the background prefs before any tab event has fired.
        colorPickerView.resetPoint(this.mReadingFeature.getPrefs().getCustomPageBackgroundOriginalColor(), this.mReadingFeature.getPrefs().getCustomPageBackgroundSaturation());
        colorPickerView.setOnColorChangedListenner(new ColorPickerView.OnColorChangedListener() {
            // originalColor and saturation are saved so resetPoint can put the picker point back
            // later. color is the color handed to the reading feature. Prefs are committed before
            // the color is applied.
            public void onColorChanged(int color, int originalColor, float saturation) {
                // Reads the selection at the moment of each change, so edits follow whichever tab
                // is showing. For example, after switching to tab 1, a drag writes the text prefs
                // and calls setCustomPageTextColor.
                if (tabBarView.getSelectedTabIndex() == 0) {
                    CustomThemeController.this.mReadingFeature.getPrefs().setCustomPageBackgroundOriginalColor(originalColor);
                    CustomThemeController.this.mReadingFeature.getPrefs().setCustomPageBackgroundStaturation(saturation);
                    CustomThemeController.this.mReadingFeature.getPrefs().commit();
                    CustomThemeController.this.mReadingFeature.setCustomPageBackgroundColor(color);
                    // The return keeps the text branch below from also running when tab 0 is
                    // selected.
                    return;
                }
                CustomThemeController.this.mReadingFeature.getPrefs().setCustomPageTextOriginalColor(originalColor);
                CustomThemeController.this.mReadingFeature.getPrefs().setCustomPageTextStaturation(saturation);
                CustomThemeController.this.mReadingFeature.getPrefs().commit();
                CustomThemeController.this.mReadingFeature.setCustomPageTextColor(color);
            }
        });
    }
}
