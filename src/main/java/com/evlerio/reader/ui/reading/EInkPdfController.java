/*
 * Adapts the PDF reading controller to an e-ink screen. Once reading is ready, a swipe-to-flip
 * gesture is pushed onto the reading feature, a palm-rejection gesture is added too where the
 * environment supports it, and double-tap zoom is turned off. A custom interaction controller
 * changes how the reading menu is built, opened and closed. The reading feature it creates takes
 * its colours from an e-ink theme, disables page animation and hands out the e-ink instance
 * creator for sub-controllers and gestures.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.evlerio.common.EInkUtils;
import com.evlerio.core.app.BrightnessMode;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.EInkReaderEnv;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.FixedPagesView;
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.reader.ui.welcome.UserInputFeature;

import java.lang.reflect.Method;

public class EInkPdfController extends PdfController {

    private IEInkReadingThemeInterface mEinkTheme;

    public EInkPdfController(final ManagedContextBase context, Book book, final Anchor position) {
        super(context, book, position);

        getReadingFeature().setPageScaleType(FixedPagesView.PageScaleType.MATCH_INSIDE);
    }

    @Override
    protected void onCurrentPageReady(PagesView.PagePresenter presenter) {
        super.onCurrentPageReady(presenter);

        EInkNewbieGuider.checkNewbieHint(getContext());
    }

    @Override
    public boolean quit(Runnable action) {
        return super.quit(action);
    }

    protected void onReadingReady() {
        super.onReadingReady();

        // The flip gesture is always pushed; the palm-rejection gesture follows it only when the
        // environment reports support.
        mReadingFeature.pushReadingGesture(new EInkReadingFlipGesture(mReadingFeature));
        if (EInkReaderEnv.supportPalmRejection()) {
            mReadingFeature.pushReadingGesture(new EInkPalmRejectGesture(mReadingFeature));
        }

        // With double-tap zoom off, taps are left to the page-turn and menu gestures.
        mReadingView.getFixedPagesView().setDoubleTapZoomEnabled(false);
    }

    protected ReadingInteractionController newInteractionController() {
        return new PdfInteractionController(getContext(), getReadingFeature(), mReadingView) {

            @Override
            protected PopupsController newReadingMenu() {
                // The base menu is built first and then adjusted: the light-setting entry is
                // hidden when the e-ink utilities say so, but its click listener is attached
                // either way.
                PopupsController popupsController = super.newReadingMenu();
                if (EInkUtils.hiddenLightSetting()) {
                    popupsController.findViewById(R.id.reading__reading_menu_view__light_setting)
                        .setVisibility(View.GONE);
                }

                popupsController.findViewById(R.id.reading__reading_menu_view__light_setting)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the notification panel by reflection on the status bar
                            // service; any failure, such as a missing method, is only printed, so
                            // the tap then does nothing.
                            try {
                                Object object = getContext().getSystemService("statusbar");
                                Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
                                Method method = statusBarManager.getMethod("expandNotificationsPanel");
                                method.invoke(object);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                return popupsController;
            }

            @Override
            protected boolean onShowMenu() {
                // Each guard returns false without changing state: a locked interaction, any open
                // popup or a visible navigation panel keeps the menu closed.
                if (isInteractionLocked()) {
                    return false;
                }

                if (getPopupCount() > 0) {
                    return false;
                }

                if (mNavigationController.isNavigationShowing()) {
                    return false;
                }

                if (!mReadingFeature.inFixedMode() && !mReadingFeature.getReadingBook().isComic()) {
                    getContext().queryFeature(UserInputFeature.class).userInput(
                            getContext(), DkTipManager.UserInput.READING_FAST_OPERATION
                    );
                }

                // The visible lock and shown flag are set first; the menu is then registered as a
                // sub-controller and its view added, and it is activated only after both.
                mMenuShown = true;

                mReadingFeature.lockVisible();

                addSubController(mReadingMenu);
                mReadingView.addView(mReadingMenu.getContentView());

                activate(mReadingMenu);

                UmengManager.get().onEvent("V2_READING_MENU", "Expose");

                UiUtils.flyViewInFromBottom(getBottomView(), null);
                UiUtils.flyViewInFromTop(getTopView(), null);
                UiUtils.fadeViewIn(getSideButtonView(), null);

                if (mReadingMenu instanceof PdfMenu) {
                    UiUtils.fadeViewIn(((PdfMenu) mReadingMenu).getFixedPageNumView(), null);
                }

                return true;
            }

            protected boolean onRequestDetach(final Controller controller) {
                // Close the reading menu.
                if (controller == mReadingMenu) {
                    // Undoes onShowMenu in reverse. It releases the visible lock, dismisses popups
                    // and hides the side and page-number or audio views. It flies the top bar out
                    // only if it is still visible, then removes the view and unregisters the
                    // sub-controller. Both menu flags are cleared, and true marks the detach as
                    // handled, while other controllers go to the base class.
                    mReadingFeature.unlockVisible();

                    mReadingMenu.dismissAllPopups();

                    getSideButtonView().setVisibility(View.INVISIBLE);

                    if (mReadingMenu instanceof EpubMenu) {
                        ((EpubMenu) mReadingMenu).getAudioPlayView().setVisibility(View.INVISIBLE);
                    } else if (mReadingMenu instanceof PdfMenu) {
                        ((PdfMenu) mReadingMenu).getFixedPageNumView().setVisibility(View.INVISIBLE);
                    }
                    if (getTopView().getVisibility() == View.VISIBLE) {
                        UiUtils.flyViewOutOfTop(getTopView(), null);
                    }
                    mReadingView.removeView(mReadingMenu.getContentView());
                    removeSubController(mReadingMenu);

                    mMenuShown = false;
                    mMenuHidding = false;
                    return true;
                }
                return super.onRequestDetach(controller);
            }
        };
    }

    @Override
    protected ReadingFeatureImpl newReadingFeature() {
        // The theme must exist before the feature's status-colour and background getters read it;
        // the null check keeps a single theme if this runs again.
        createEinkTheme();

        return new PdfController.PdfReadingFeatureImpl() {

            @Override
            public int getStatusColor() {
                return mEinkTheme.getStatusColor();
            }

            @Override
            public Drawable getPageBackground() {
                return mEinkTheme.getPageBackground();
            }

            @Override
            public PageAnimationMode getPageAnimationMode() {
                return PageAnimationMode.NONE;
            }

            @Override
            public void showSearchBar() {
                super.showSearchBar();
            }

            @Override
            public void showSearchBar(String query) {
                super.showSearchBar(query);
            }

            @Override
            public boolean supportsLandscapeReading() {
                return !EInkUtils.unSupportsLandscapeReading();
            }

            @Override
            public IReaderInstanceCreator queryInstanceCreator() {
                // Created on first request and reused afterwards, so every caller of this feature
                // gets the same creator.
                if (mFeatureInstanceCreator == null)
                    mFeatureInstanceCreator = new EInkReaderInstanceCreator();
                return mFeatureInstanceCreator;
            }

            public void setScreenBrightnessMode(BrightnessMode mode) {
                // MANUAL is stored and committed whatever mode is passed, then brightness is
                // applied again.
                mReadingPrefs.setScreenBrightnessMode(BrightnessMode.MANUAL);
                mReadingPrefs.commit();
                applyScreenBrightness();
            }

            public Rect getMenuMargin() {
                // Computed once from display metrics and cached, so later calls return the same
                // rectangle. Example: on a 1200 by 1600 screen, 1200 / 7 = 171, times 2 = 342, and
                // 1600 / 4 = 400, giving Rect(342, 400, 342, 400). Integer division truncates
                // before the multiply.
                if (mMenuRect != null) {
                    return mMenuRect;
                }
                int marginWidth;
                int marginHeight;
                DisplayMetrics metrics = EInkPdfController.this.getResources().getDisplayMetrics();
                marginWidth = metrics.widthPixels / 7 * 2;
                marginHeight = metrics.heightPixels / 4;
                mMenuRect = new Rect(marginWidth, marginHeight, marginWidth, marginHeight);
                return mMenuRect;
            }

            @Override
            public boolean canHandWritingNote() {
                EinkFeature einkFeature = EInkPdfController.this.getContext().queryFeature(EinkFeature.class);
                return einkFeature.canHandWritingNote();
            }

            @Override
            public boolean getTakeNoteMode() {
                // Take-note mode is always reported off and requests to change it are ignored, so
                // note-mode checks in gestures never block taps.
                return false;
            }

            @Override
            public void setTakeNoteMode(boolean takeNote) {
            }
        };
    }

    private void createEinkTheme() {
        if (mEinkTheme == null) {
            mEinkTheme = new EInkReadingTheme();
        }
    }
}
