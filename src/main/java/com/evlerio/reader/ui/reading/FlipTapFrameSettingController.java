/*
 * Settings page that picks between two tap-to-flip layouts backed by the left-hand-mode
 * preference: the full-screen option sets it to true and the normal option to false. The two
 * option views act as a radio pair, and the back button commits the preferences before the page
 * detaches and the caller's callback runs.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.R;

public class FlipTapFrameSettingController extends Controller {
    private final View mFlipTapNormalView;
    private final View mFlipTapFullScreenView;

    public FlipTapFrameSettingController(ManagedContextBase context, final ReadingPrefs readingPrefs, final Runnable detachCallback) {
        super(context);
        setContentView(R.layout.reading__setting_option__read_flip_setting);

        int uiFlags = getContentView().getSystemUiVisibility();
        // Adds layout flags so the content is laid out as if the navigation bar were hidden and
        // keeps a stable layout when system bars change; existing flags are kept.
        getContentView().setSystemUiVisibility(uiFlags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preference changes made by the options are committed only here, before detaching
                // and notifying the caller.
                readingPrefs.commit();
                requestDetach();
                detachCallback.run();
            }
        });
        ((TextView) findViewById(R.id.general__page_title)).setText(getString(R.string.eink_reading__reading_prefs_view__flip_tap_frame));
        mFlipTapNormalView = findViewById(R.id.reading__reading_prefs_view__flip_tap_normal_view);
        // Each option selects itself, clears the other and writes the preference at once, so
        // exactly one stays selected.
        mFlipTapNormalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFlipTapNormalView.setSelected(true);
                mFlipTapFullScreenView.setSelected(false);
                readingPrefs.setLeftHandMode(false);
            }
        });

        mFlipTapFullScreenView = findViewById(R.id.reading__reading_prefs_view__flip_tap_full_screen_view);
        mFlipTapFullScreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFlipTapFullScreenView.setSelected(true);
                mFlipTapNormalView.setSelected(false);
                readingPrefs.setLeftHandMode(true);
            }
        });

        // Initial selection mirrors the stored preference so the page opens showing the current
        // mode.
        if (readingPrefs.getLeftHandMode()) {
            mFlipTapFullScreenView.setSelected(true);
            mFlipTapNormalView.setSelected(false);
        } else {
            mFlipTapNormalView.setSelected(true);
            mFlipTapFullScreenView.setSelected(false);
        }
    }
}
