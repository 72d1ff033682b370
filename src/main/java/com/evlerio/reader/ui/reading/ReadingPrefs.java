package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.evlerio.core.app.BrightnessMode;
import com.evlerio.core.ui.UiUtils;

/**
 * The reader's reading settings, kept in the app's preferences. Setters stage a change; commit()
 * writes the staged changes.
 */
public class ReadingPrefs {
    private static final String PREFS_NAME = "reading_prefs";

    public final float MIN_LINE_GAP = 1.0f;
    public final float MAX_LINE_GAP = 3.0f;
    public final float MIN_PARA_SPACING = 0.0f;
    public final float MAX_PARA_SPACING = 2.0f;
    public final int MIN_FIRST_LINE_INDENT = 0;
    public final int MAX_FIRST_LINE_INDENT = 4;
    public final int PAGE_PADDING_VERT_STEP = 1;
    public final int PAGE_PADDING_HORZ_STEP = 1;

    private static final int[] FONT_SIZES_DP = {12, 14, 16, 18, 20, 22, 24, 26, 28, 32, 36, 40, 46};
    private static final int DEFAULT_FONT_SIZE_DP = 20;

    /** Page and text colours of the built-in themes, in the order of ReadingTheme. */
    private static final int[][] THEME_COLORS = {
            {0xfff6f1e7, 0xff333333}, {0xffffffff, 0xff222222}, {0xffe9e2cf, 0xff3a3024}, {0xffdcebd8, 0xff26331f},
            {0xffd9e6ef, 0xff1f2b33}, {0xfff2dede, 0xff3b2323}, {0xffeae6f2, 0xff2b2533}, {0xfff9f0d3, 0xff3d331a},
            {0xffe5e5e5, 0xff111111}, {0xffcfd8dc, 0xff263238}, {0xfff1e0c5, 0xff4a3b27}, {0xffe6ede1, 0xff2e3a28},
            {0xff3a3a3a, 0xffb0b0b0}, {0xff2b2b2b, 0xff9e9e9e}, {0xff1b2631, 0xff8ea2b5}, {0xff26261f, 0xffa8a38c},
            {0xff0f0f0f, 0xff7a7a7a}, {0xff000000, 0xff8c8c8c}, {0xfffcfcfc, 0xff000000}, {0xfff6f1e7, 0xff333333}};

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor = null;

    public ReadingPrefs(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor edit() {
        if (mEditor == null) {
            mEditor = mPrefs.edit();
        }
        return mEditor;
    }

    /**
     * Writes the staged changes.
     */
    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }

    private <E extends Enum<E>> E getEnum(String key, Class<E> type, E def) {
        String name = mPrefs.getString(key, def.name());
        try {
            return Enum.valueOf(type, name);
        } catch (Exception e) {
            return def;
        }
    }

    // ---- fonts

    private int px(int dp) {
        return UiUtils.dip2px(mContext, dp);
    }

    public int getDefFontSize() {
        return px(DEFAULT_FONT_SIZE_DP);
    }

    public int getMinFontSize() {
        return px(FONT_SIZES_DP[0]);
    }

    public int getMaxFontSize() {
        return px(FONT_SIZES_DP[FONT_SIZES_DP.length - 1]);
    }

    public int getFontSize() {
        return mPrefs.getInt("font_size", getDefFontSize());
    }

    public void setFontSize(int fontSize) {
        edit().putInt("font_size", fontSize);
    }

    /**
     * The path of the font file the reader chose for Chinese text; "" for the built-in font.
     */
    public String getCustomZhFont() {
        return mPrefs.getString("custom_font_zh", "");
    }

    public void setCustomZhFont(String path) {
        edit().putString("custom_font_zh", path == null ? "" : path);
    }

    /**
     * The path of the font file the reader chose for Latin text; "" for the built-in font.
     */
    public String getCustomEnFont() {
        return mPrefs.getString("custom_font_en", "");
    }

    public void setCustomEnFont(String path) {
        edit().putString("custom_font_en", path == null ? "" : path);
    }

    /**
     * The next size of the size table above the given one; the largest size at the top.
     */
    public int getLargerFontSize(int fontSize) {
        for (int dp : FONT_SIZES_DP) {
            if (px(dp) > fontSize) {
                return px(dp);
            }
        }
        return getMaxFontSize();
    }

    public int getSmallerFontSize(int fontSize) {
        for (int i = FONT_SIZES_DP.length - 1; i >= 0; --i) {
            if (px(FONT_SIZES_DP[i]) < fontSize) {
                return px(FONT_SIZES_DP[i]);
            }
        }
        return getMinFontSize();
    }

    public boolean getChsToCht() {
        return mPrefs.getBoolean("chs_to_cht", false);
    }

    public void setChsToCht(boolean chsToCht) {
        edit().putBoolean("chs_to_cht", chsToCht);
    }

    // ---- typesetting

    public TypesettingStyle getTypesettingStyle() {
        return getEnum("typesetting_style", TypesettingStyle.class, TypesettingStyle.NORMAL);
    }

    public void setTypesettingStyle(TypesettingStyle style) {
        edit().putString("typesetting_style", style.name());
    }

    public float getCustomLineGap() {
        return mPrefs.getFloat("custom_line_gap", 1.6f);
    }

    public void setCustomLineGap(float lineGap) {
        edit().putFloat("custom_line_gap", lineGap);
    }

    public float getCustomParaSpacing() {
        return mPrefs.getFloat("custom_para_spacing", 0.4f);
    }

    public void setCustomParaSpacing(float paraSpacing) {
        edit().putFloat("custom_para_spacing", paraSpacing);
    }

    public int getCustomFirstLineIndent() {
        return mPrefs.getInt("custom_first_line_indent", 2);
    }

    public void setCustomFirstLineIndent(int indent) {
        edit().putInt("custom_first_line_indent", indent);
    }

    public int getMinPageInnerPaddingFactor() {
        return 0;
    }

    public int getMaxPageInnerPaddingFactor() {
        return 10;
    }

    public int getCustomPageInnerPaddingVertFactor() {
        return mPrefs.getInt("custom_page_padding_vert", 3);
    }

    public void setCustomPageInnerPaddingVertFactor(int factor) {
        edit().putInt("custom_page_padding_vert", factor);
    }

    public int getCustomPageInnerPaddingHorzFactor() {
        return mPrefs.getInt("custom_page_padding_horz", 3);
    }

    public void setCustomPageInnerPaddingHorzFactor(int factor) {
        edit().putInt("custom_page_padding_horz", factor);
    }

    // ---- theme

    public ReadingTheme getReadingTheme() {
        return getEnum("reading_theme", ReadingTheme.class, ReadingTheme.THEME19);
    }

    public void setReadingTheme(ReadingTheme theme) {
        edit().putString("reading_theme", theme.name());
    }

    /**
     * Themes with a textured page; the built-in themes all use plain colours.
     */
    public boolean isReadingThemeVine(ReadingTheme theme) {
        return false;
    }

    public Drawable getReadingThemeVine(ReadingTheme theme) {
        return new ColorDrawable(getReadingThemeColor(theme));
    }

    public int getReadingThemeColor(ReadingTheme theme) {
        if (theme == ReadingTheme.CUSTOM) {
            return getCustomPageBackgroundColor();
        }
        return THEME_COLORS[theme.ordinal()][0];
    }

    public int getReadingThemeTextColor(ReadingTheme theme) {
        if (theme == ReadingTheme.CUSTOM) {
            return getCustomPageTextColor();
        }
        return THEME_COLORS[theme.ordinal()][1];
    }

    public boolean isDarkTheme(ReadingTheme theme) {
        int color = getReadingThemeColor(theme);
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
    }

    public int getCustomPageBackgroundColor() {
        return mPrefs.getInt("custom_page_background_color", 0xfff6f1e7);
    }

    public void setCustomPageBackgroundColor(int color) {
        edit().putInt("custom_page_background_color", color);
    }

    public int getCustomPageTextColor() {
        return mPrefs.getInt("custom_page_text_color", 0xff333333);
    }

    public void setCustomPageTextColor(int color) {
        edit().putInt("custom_page_text_color", color);
    }

    public int getCustomPageBackgroundOriginalColor() {
        return mPrefs.getInt("custom_page_background_original_color", 0xfff6f1e7);
    }

    public void setCustomPageBackgroundOriginalColor(int color) {
        edit().putInt("custom_page_background_original_color", color);
    }

    public float getCustomPageBackgroundSaturation() {
        return mPrefs.getFloat("custom_page_background_saturation", 1.0f);
    }

    public void setCustomPageBackgroundStaturation(float saturation) {
        edit().putFloat("custom_page_background_saturation", saturation);
    }

    public int getCustomPageTextOriginalColor() {
        return mPrefs.getInt("custom_page_text_original_color", 0xff333333);
    }

    public void setCustomPageTextOriginalColor(int color) {
        edit().putInt("custom_page_text_original_color", color);
    }

    public float getCustomPageTextStaturation() {
        return mPrefs.getFloat("custom_page_text_saturation", 1.0f);
    }

    public void setCustomPageTextStaturation(float saturation) {
        edit().putFloat("custom_page_text_saturation", saturation);
    }

    public boolean getNightMode() {
        return mPrefs.getBoolean("night_mode", false);
    }

    public void setNightMode(boolean nightMode) {
        edit().putBoolean("night_mode", nightMode);
    }

    public boolean getEyesSavingMode() {
        return mPrefs.getBoolean("eyes_saving_mode", false);
    }

    public void setEyesSavingMode(boolean eyesSaving) {
        edit().putBoolean("eyes_saving_mode", eyesSaving);
    }

    // ---- screen

    public float getScreenBrightness() {
        return mPrefs.getFloat("screen_brightness", 0.5f);
    }

    public void setScreenBrightness(float brightness) {
        edit().putFloat("screen_brightness", Math.max(0f, Math.min(1f, brightness)));
    }

    public BrightnessMode getScreenBrightnessMode() {
        return getEnum("screen_brightness_mode", BrightnessMode.class, BrightnessMode.SYSTEM);
    }

    public void setScreenBrightnessMode(BrightnessMode mode) {
        edit().putString("screen_brightness_mode", mode.name());
    }

    /**
     * How long the screen stays on while reading, in milliseconds; 0 follows the system.
     */
    public int getScreenTimeout() {
        return mPrefs.getInt("screen_timeout", 5 * 60 * 1000);
    }

    public void setScreenTimeout(int timeout) {
        edit().putInt("screen_timeout", timeout);
    }

    public ScreenRefreshInterval getScreenRefreshInterval() {
        return getEnum("screen_refresh_interval", ScreenRefreshInterval.class, ScreenRefreshInterval.FIVE);
    }

    public void setScreenRefreshInterval(ScreenRefreshInterval interval) {
        edit().putString("screen_refresh_interval", interval.name());
    }

    public ReadingOrientation getReadingOrientation() {
        return getEnum("reading_orientation", ReadingOrientation.class, ReadingOrientation.PORTRAIT);
    }

    public void setReadingOrientation(ReadingOrientation orientation) {
        edit().putString("reading_orientation", orientation.name());
    }

    public boolean getShowSystemBar() {
        return mPrefs.getBoolean("show_system_bar", false);
    }

    public void setShowSystemBar(boolean show) {
        edit().putBoolean("show_system_bar", show);
    }

    public boolean getShowTopStatusBar() {
        return mPrefs.getBoolean("show_top_status_bar", true);
    }

    public void setShowTopStatusBar(boolean show) {
        edit().putBoolean("show_top_status_bar", show);
    }

    public boolean getShowBottomStatusBar() {
        return mPrefs.getBoolean("show_bottom_status_bar", true);
    }

    public void setShowBottomStatusBar(boolean show) {
        edit().putBoolean("show_bottom_status_bar", show);
    }

    // ---- page turning

    public PageAnimationMode getPageAnimationMode() {
        return getEnum("page_animation_mode", PageAnimationMode.class, PageAnimationMode.NONE);
    }

    public void setPageAnimationMode(PageAnimationMode mode) {
        edit().putString("page_animation_mode", mode.name());
    }

    public boolean getLeftHandMode() {
        return mPrefs.getBoolean("left_hand_mode", false);
    }

    public void setLeftHandMode(boolean leftHand) {
        edit().putBoolean("left_hand_mode", leftHand);
    }

    public boolean getTurnPageByVolKeys() {
        return mPrefs.getBoolean("turn_page_by_vol_keys", true);
    }

    public void setTurnPageByVolKeys(boolean turn) {
        edit().putBoolean("turn_page_by_vol_keys", turn);
    }

    /**
     * The interval between automatic page turns, in hundredths of a second.
     */
    public int getAutoPageDownSpeed() {
        return mPrefs.getInt("auto_page_down_speed", 3000);
    }

    public void setAutoPageDownSpeed(int speed) {
        edit().putInt("auto_page_down_speed", speed);
    }

    public SlideShowEffect getSlideShowEffect() {
        return getEnum("slide_show_effect", SlideShowEffect.class, SlideShowEffect.SIMPLE);
    }

    public void setSlideShowEffect(SlideShowEffect effect) {
        edit().putString("slide_show_effect", effect.name());
    }

    // ---- annotations and ideas

    public AnnotationStyle getAnnotationStyle() {
        return getEnum("annotation_style", AnnotationStyle.class, AnnotationStyle.BUBBLE);
    }

    public void setAnnotationStyle(AnnotationStyle style) {
        edit().putString("annotation_style", style.name());
    }

    public boolean getLongClickToMark() {
        return mPrefs.getBoolean("long_click_to_mark", false);
    }

    public void setLongClickToMark(boolean mark) {
        edit().putBoolean("long_click_to_mark", mark);
    }

    public boolean getShowAllReadingIdeas() {
        return mPrefs.getBoolean("show_all_reading_ideas", false);
    }

    public void setShowAllReadingIdeas(boolean show) {
        edit().putBoolean("show_all_reading_ideas", show);
    }

    // ---- read aloud

    public String getTtsSpeaker() {
        return mPrefs.getString("tts_speaker", "");
    }

    public void setTtsSpeaker(String speaker) {
        edit().putString("tts_speaker", speaker);
    }

    public float getTtsSpeed() {
        return mPrefs.getFloat("tts_speed", 1.0f);
    }

    public void setTtsSpeed(float speed) {
        edit().putFloat("tts_speed", speed);
    }

    public boolean getReadingAudioSync() {
        return mPrefs.getBoolean("reading_audio_sync", true);
    }

    public void setReadingAudioSync(boolean sync) {
        edit().putBoolean("reading_audio_sync", sync);
    }

    // ---- device

    public boolean getPalmRejection() {
        return mPrefs.getBoolean("palm_rejection", false);
    }

    public void setPalmRejection(boolean reject) {
        edit().putBoolean("palm_rejection", reject);
    }

    public boolean getPowerSavingMode() {
        return mPrefs.getBoolean("power_saving_mode", false);
    }

    public void setPowerSavingMode(boolean saving) {
        edit().putBoolean("power_saving_mode", saving);
    }

    public boolean getLimitedDataPlan() {
        return mPrefs.getBoolean("limited_data_plan", false);
    }

    public void setLimitedDataPlan(boolean limited) {
        edit().putBoolean("limited_data_plan", limited);
    }
}
