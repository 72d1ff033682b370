/*
 * Customizes the EPUB reading controller for e-ink screens. Once reading is ready it adds a flip
 * gesture, plus a palm-rejection gesture on devices that support it. It replaces the interaction
 * controller so the menu shows and hides without the usual popup checks being bypassed. The
 * reading feature takes its colors and page background from one lazily created e-ink theme and
 * disables page animation. newReadingFeature creates the theme before building the feature,
 * because every color getter reads mEinkTheme on each call.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Pair;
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
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.reader.ui.welcome.UserInputFeature;

import java.lang.reflect.Method;

public class EInkEpubController extends EpubController {
    /**
     * Shared by all theme getters of the reading feature. It is set by createEinkTheme, which
     * newReadingFeature runs before the feature exists, so the getters never see null.
     */
    private IEInkReadingThemeInterface mEinkTheme;

    public EInkEpubController(ManagedContextBase context, Book book, Anchor anchor) {
        super(context, book, anchor);
    }

    @Override
    protected void onCurrentPageReady(PagesView.PagePresenter pagePresenter) {
        super.onCurrentPageReady(pagePresenter);
        // Runs after the base class has handled the page. Each call shows at most one first-run
        // hint, depending on stored flags.
        EInkNewbieGuider.checkNewbieHint(getContext());
    }

    @Override
    protected void onReadingReady() {
        super.onReadingReady();
        // The flip gesture is always added. The palm-rejection gesture is added only when the
        // device reports support for it.
        mReadingFeature.pushReadingGesture(new EInkReadingFlipGesture(mReadingFeature));
        if (EInkReaderEnv.supportPalmRejection()) {
            mReadingFeature.pushReadingGesture(new EInkPalmRejectGesture(mReadingFeature));
        }
    }

    @Override
    protected ReadingInteractionController newInteractionController() {
        return new EpubInteractionController(getContext(), getReadingFeature(), mReadingView) {

            @Override
            protected PopupsController newReadingMenu() {
                PopupsController c = super.newReadingMenu();
                // The light-setting entry is hidden only when EInkUtils asks for it. The click
                // listener below is attached either way, so a visible entry opens the system
                // notification panel.
                if (EInkUtils.hiddenLightSetting()) {
                    c.findViewById(R.id.reading__reading_menu_view__light_setting).setVisibility(View.GONE);
                }
                c.findViewById(R.id.reading__reading_menu_view__light_setting).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Expand the system notification panel via the hidden StatusBarManager API
                        try {
                            Object statusBarManager = getContext().getSystemService("statusbar");
                            Method expand = Class.forName("android.app.StatusBarManager")
                                    .getMethod("expandNotificationsPanel");
                            expand.invoke(statusBarManager);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
                return c;
            }

            @Override
            protected boolean onShowMenu() {
                // Three guards each refuse to show the menu by returning false: interaction is
                // locked, a popup is already open, or the navigation panel is showing.
                if (isInteractionLocked()) {
                    return false;
                }
                if (getPopupCount() > 0) {
                    return false;
                }
                if (mNavigationController.isNavigationShowing()) {
                    return false;
                }
                // Only reflowable, non-comic books record the fast-operation user input for the
                // tip manager.
                if (!mReadingFeature.inFixedMode() && !(mReadingFeature.getReadingBook().isComic())) {
                    getContext().queryFeature(UserInputFeature.class).userInput(getContext(), DkTipManager.UserInput.READING_FAST_OPERATION);
                }

                mMenuShown = true;

                // Visibility is locked before the menu becomes a sub-controller. Its content view
                // must be in mReadingView before activate runs, so that the fly-in animations
                // below act on attached views.
                mReadingFeature.lockVisible();
                addSubController(mReadingMenu);
                mReadingView.addView(mReadingMenu.getContentView());
                activate(mReadingMenu);

                UmengManager.get().onEvent("V2_READING_MENU", "Expose");

                UiUtils.flyViewInFromBottom(getBottomView(), null);
                UiUtils.flyViewInFromTop(getTopView(), null);
                UiUtils.fadeViewIn(getSideButtonView(), null);
                // The menu's concrete type decides which extra view fades in. EPUB menus also get
                // onMenuShown; comic menus get onMenuShown without an extra view.
                if (mReadingMenu instanceof EpubMenu) {
                    UiUtils.fadeViewIn(((EpubMenu) mReadingMenu).getAudioPlayView(), null);
                    ((EpubMenu) mReadingMenu).onMenuShown();
                } else if (mReadingMenu instanceof PdfMenu) {
                    UiUtils.fadeViewIn(((PdfMenu) mReadingMenu).getFixedPageNumView(), null);
                } else if (mReadingMenu instanceof ComicMenu) {
                    ((ComicMenu) mReadingMenu).onMenuShown();
                }
                return true;
            }

            // Undoes onShowMenu for the reading menu in roughly reverse order: unlock visibility,
            // close popups, hide side and extra views, remove the view and the sub-controller,
            // then clear both menu flags. Any other sub-controller goes to the base handling.
            protected boolean onRequestDetach(Controller subController) {
                if (subController == mReadingMenu) {
                    mReadingFeature.unlockVisible();
                    mReadingMenu.dismissAllPopups();

                    getSideButtonView().setVisibility(View.INVISIBLE);
                    if (mReadingMenu instanceof EpubMenu) {
                        ((EpubMenu) mReadingMenu).getAudioPlayView().setVisibility(View.INVISIBLE);
                    } else if (mReadingMenu instanceof PdfMenu) {
                        ((PdfMenu) mReadingMenu).getFixedPageNumView().setVisibility(View.INVISIBLE);
                    }

                    // The top bar flies out only if it is still visible, so a second detach does
                    // not animate a view that is already hidden.
                    if (getTopView().getVisibility() == View.VISIBLE) {
                        UiUtils.flyViewOutOfTop(getTopView(), null);
                    }

                    mReadingView.removeView(mReadingMenu.getContentView());
                    removeSubController(mReadingMenu);

                    mMenuShown = false;
                    mMenuHidding = false;

                    return true;
                } else {
                    return super.onRequestDetach(subController);
                }
            }


        };
    }

    @Override
    protected ReadingController.ReadingFeatureImpl newReadingFeature() {
        createEinkTheme();
        return new EpubController.EpubReadingFeatureImpl() {

            @Override
            public int getStatusColor() {
                // The theme is read on every call rather than cached, so the same EInkReadingTheme
                // instance serves all color lookups.
                return mEinkTheme.getStatusColor();
            }

            @Override
            public int getPageTextColor() {
                return mEinkTheme.getPageTextColor();
            }

            @Override
            public Drawable getPageBackground() {
                return mEinkTheme.getPageBackground();
            }

            @Override
            public PageAnimationMode getPageAnimationMode() {
                // Page turns are never animated.
                return PageAnimationMode.NONE;
            }

            @Override
            public void showSearchBar() {
                super.showSearchBar();
            }

            @Override
            public void showSearchBar(String searchText) {
                super.showSearchBar(searchText);
            }

            @Override
            public int getBodyColor() {
                // The body color equals the page text color from the theme.
                return mEinkTheme.getPageTextColor();
            }

            public void sharePicture(Picture picture, Rect bounds) {
            }

            @Override
            public IReaderInstanceCreator queryInstanceCreator() {
                // The creator is made lazily and cached in mFeatureInstanceCreator. Later calls
                // return the same EInkReaderInstanceCreator.
                if (mFeatureInstanceCreator == null) mFeatureInstanceCreator = new EInkReaderInstanceCreator();
                return mFeatureInstanceCreator;
            }

            @Override
            public void showIdeaDialog(int anchor, EpubCharAnchor startAnchor, EpubCharAnchor endAnchor, int type) {
                // Only the start anchor, end anchor and type reach the controller; the int anchor
                // argument is not used. The controller is pushed as a page.
                IdeaPresentControllerEInk controlller = new IdeaPresentControllerEInk(getContext(), startAnchor, endAnchor, type);
                pushPage(controlller);
            }

            @Override
            public Pair<Integer, Integer> estimateChapterEndIdeasHeight(long chapterIndex, int maxHeight) {
                // Returns (0, -1) for every chapterIndex and maxHeight.
                return new Pair<>(0, -1);
            }

            @Override
            public Rect getMenuMargin() {
                // The margin is computed once and cached in mMenuRect. Later display changes do
                // not update it.
                if (mMenuRect != null) {
                    return mMenuRect;
                }
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Integer division runs before the multiply. For a 1072x1448 screen: 1072/7 = 153,
                // times 2 gives 306; 1448/4 gives 362. The rect is (306, 362, 306, 362), used as
                // left/top/right/bottom margins.
                int x = dm.widthPixels / 7 * 2;
                int y = dm.heightPixels / 4;
                mMenuRect = new Rect(x, y, x, y);
                return mMenuRect;
            }

            @Override
            public void setScreenBrightnessMode(BrightnessMode mode) {
                // MANUAL is stored whatever mode is passed in. It is committed, then applied, so
                // the screen brightness updates at once.
                mReadingPrefs.setScreenBrightnessMode(BrightnessMode.MANUAL);
                mReadingPrefs.commit();
                applyScreenBrightness();
            }

            public boolean supportsLandscapeReading() {
                // Landscape is allowed unless EInkUtils reports it as unsupported.
                return !EInkUtils.unSupportsLandscapeReading();
            }

        };
    }

    private void createEinkTheme() {
        if (mEinkTheme == null) {
            mEinkTheme = new EInkReadingTheme();
        }
    }
}
