/*
 * A sub-menu where the reader picks the comic page layout: horizontal paging, vertical scrolling,
 * or landscape with vertical scrolling. The constructor inflates a landscape or portrait layout to
 * match the current orientation, then refreshView marks the active option. Each option click
 * requests an orientation and/or a page animation mode only when it differs from the current one,
 * records that in mChanged, and closes the sub-menu. The changes are applied together once, in
 * onDetachFromStub.
 */
package com.evlerio.reader.ui.reading;

import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.bookshelf.BookContent;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class ComicOptionController extends ReadingSubMenuControllerBase {
    /**
     * Set by any click that really changed orientation or page mode; read only on detach, so a
     * click that changes nothing skips reapplying preferences.
     */
    private boolean mChanged = false;
    /**
     * Initialised after super(context) returns but before the constructor body runs, so the layout
     * choice below can already use it.
     */
    private final ReadingFeature mReadingFeature = getContext().queryFeature(ReadingFeature.class);

    private final View mHorizontalView;
    private final View mVerticalView;
    private final View mLandscapeView;

    public ComicOptionController(ManagedContextBase context) {
        super(context);

        ViewGroup composeView = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(mReadingFeature.isLandscapeOriented() ? R.layout.reading__comic_option_horizontal_view : R.layout.reading__comic_option_vertical_view,
                        null);
        composeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(composeView);

        mHorizontalView = findViewById(R.id.reading__comic_option_view__horizontal);
        mHorizontalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On non-HD devices, picking horizontal paging while in landscape first requests
                // portrait, since the horizontal option is tied to portrait.
                if (!ReaderEnv.get().forHd() && mReadingFeature.isLandscapeOriented()) {
                    ReaderUi.requestOrientation(getActivity(),
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mChanged = true;
                }

                if (mReadingFeature.getPageAnimationMode() != PageAnimationMode.HSCROLL) {
                    mReadingFeature.setPageAnimationMode(PageAnimationMode.HSCROLL);
                    mChanged = true;
                }
                requestDetach();
            }
        });

        mVerticalView = findViewById(R.id.reading__comic_option_view__vertical);
        mVerticalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ReaderEnv.get().forHd() && mReadingFeature.isLandscapeOriented()) {
                    ReaderUi.requestOrientation(getActivity(),
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mChanged = true;
                }

                // Vertical scrolling also forces portrait on non-HD devices in landscape, which
                // separates it from the landscape option below.
                if (mReadingFeature.getPageAnimationMode() != PageAnimationMode.VSCROLL) {
                    mReadingFeature.setPageAnimationMode(PageAnimationMode.VSCROLL);
                    mChanged = true;
                }
                requestDetach();
            }
        });

        mLandscapeView = findViewById(R.id.reading__comic_option_view__landscape);
        mLandscapeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Landscape always goes with vertical scrolling; both are requested only if they
                // are not already in effect.
                if (!mReadingFeature.isLandscapeOriented()) {
                    ReaderUi.requestOrientation(getActivity(),
                            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    mChanged = true;
                }

                if (mReadingFeature.getPageAnimationMode() != PageAnimationMode.VSCROLL) {
                    mReadingFeature.setPageAnimationMode(PageAnimationMode.VSCROLL);
                    mChanged = true;
                }
                requestDetach();
            }
        });

        refreshView();
    }

    @Override
    protected void onDetachFromStub() {
        // Orientation and page mode changes from the clicks are applied here as one batch,
        // followed by a switch to reading mode 128 so the page is laid out again with the new
        // settings.
        if (mChanged) {
            mReadingFeature.applyPrefs();
            // reading mode 128: comic
            ManagedContext.of(getContext()).queryFeature(ReadingFeature.class).changeReadingMode(128, 0);
        }
    }

    /**
     * The landscape option is made visible only on non-HD devices, and horizontal paging is hidden
     * for vertical comics. Selection priority is landscape, then horizontal, then vertical. For
     * example, a vertical comic in HSCROLL mode selects vertical, because the horizontal view is
     * gone.
     */
    private void refreshView() {
        if (!ReaderEnv.get().forHd()) {
            mLandscapeView.setVisibility(View.VISIBLE);
        }

        if (mReadingFeature.getReadingBook().getBookContent() == BookContent.VERTICAL_COMIC) {
            mHorizontalView.setVisibility(View.GONE);
        }

        if (!ReaderEnv.get().forHd() && mReadingFeature.isLandscapeOriented()) {
            mLandscapeView.setSelected(true);
        } else if (mHorizontalView.getVisibility() == View.VISIBLE && mReadingFeature.getPageAnimationMode() == PageAnimationMode.HSCROLL) {
            mHorizontalView.setSelected(true);
        } else {
            mVerticalView.setSelected(true);
        }
    }
}
