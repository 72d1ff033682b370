/*
 * Adapts an AZW3 reading controller to e-ink screens. When reading is ready it adds page-turn
 * gestures, and on supported devices a palm-rejection gesture. Its interaction controller hides
 * the light-setting entry in the reading menu, attaches the menu's views when the menu opens and
 * removes them when it closes. Its reading feature takes its colors and page background from an
 * e-ink theme, turns off page animation, keeps brightness manual and refuses two-page and
 * landscape layouts. newReadingFeature creates the theme before it returns the feature, because
 * the feature's theme getters read the field without a null check.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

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
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.reader.ui.welcome.UserInputFeature;

public class EInkAzw3Controller extends Azw3Controller {
    /**
     * Set by createEinkTheme, which newReadingFeature calls. It stays null until then, so the
     * feature's color and background getters depend on that call having run.
     */
    private IEInkReadingThemeInterface mEinkTheme;

    public EInkAzw3Controller(ManagedContextBase managedcontextbase, Book book, Anchor anchor) {
        super(managedcontextbase, book, anchor);
    }

    @Override
    protected void onCurrentPageReady(PagesView.PagePresenter pagepresenter) {
        super.onCurrentPageReady(pagepresenter);
        // Runs for every ready page after the parent has handled it. checkNewbieHint decides
        // whether any hint actually appears.
        EInkNewbieGuider.checkNewbieHint(getContext());
    }

    @Override
    protected void onReadingReady() {
        super.onReadingReady();
        // The flip gesture is always pushed. The palm-rejection gesture is pushed after it, and
        // only when supportPalmRejection returns true.
        this.mReadingFeature.pushReadingGesture(new EInkReadingFlipGesture(this.mReadingFeature));
        if (EInkReaderEnv.supportPalmRejection()) {
            this.mReadingFeature.pushReadingGesture(new EInkPalmRejectGesture(this.mReadingFeature));
        }
    }

    @Override
    protected ReadingInteractionController newInteractionController() {
        // An anonymous subclass that changes how the reading menu is built, shown and detached.
        // Other interaction behaviour comes from TxtInteractionController.
        return new TxtInteractionController(this.getContext(), this.getReadingFeature(), this.mReadingView) {
            @Override
            protected PopupsController newReadingMenu() {
                // The light-setting view is set to GONE, yet it still gets a listener. While it
                // stays GONE it receives no taps, so the listener only runs if something makes it
                // visible again.
                PopupsController readingmenu = super.newReadingMenu();
                (readingmenu.findViewById(R.id.reading__reading_menu_view__light_setting)).setVisibility(View.GONE);
                (readingmenu.findViewById(R.id.reading__reading_menu_view__light_setting)).setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the system notification panel through the hidden StatusBarManager API.
                        try {
                            // Uses the hidden framework API through reflection. A missing class or
                            // method, or a null service, throws; the catch prints the error and
                            // the click does nothing else.
                            Object statusBarService = getContext().getSystemService("statusbar");
                            Class.forName("android.app.StatusBarManager").getMethod("expandNotificationsPanel").invoke(statusBarService);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                });
                return readingmenu;
            }

            @Override
            protected boolean onShowMenu() {
                // Each guard returns false before any menu state changes: a locked interaction, an
                // open popup or visible navigation stops the menu from opening on top of them.
                if (isInteractionLocked()) {
                    return false;
                }
                if (this.getPopupCount() > 0) {
                    return false;
                } else if (this.mNavigationController.isNavigationShowing()) {
                    return false;
                } else {
                    // The fast-operation input is recorded only for reflowable books that are not
                    // comics.
                    if (!this.mReadingFeature.inFixedMode() && !this.mReadingFeature.getReadingBook().isComic()) {
                        this.getContext().queryFeature(UserInputFeature.class).userInput(this.getContext(), DkTipManager.UserInput.READING_FAST_OPERATION);
                    }
                    // Marks the menu as shown and locks visibility first. It then attaches the
                    // menu as a sub-controller, adds its content view and activates it, so the
                    // entry animations run on views that are already attached.
                    this.mMenuShown = true;
                    this.mReadingFeature.lockVisible();
                    this.addSubController(this.mReadingMenu);
                    this.mReadingView.addView(this.mReadingMenu.getContentView());
                    this.activate(this.mReadingMenu);
                    UmengManager.get().onEvent("V2_READING_MENU", "Expose");
                    UiUtils.flyViewInFromBottom(this.getBottomView(), null);
                    UiUtils.flyViewInFromTop(this.getTopView(), null);
                    UiUtils.fadeViewIn(this.getSideButtonView(), null);
                    // Only the EpubMenu, PdfMenu and ComicMenu types get extra handling. Any other
                    // menu type uses just the top, bottom and side animations.
                    if (this.mReadingMenu instanceof EpubMenu) {
                        UiUtils.fadeViewIn(((EpubMenu) this.mReadingMenu).getAudioPlayView(), null);
                        ((EpubMenu) this.mReadingMenu).onMenuShown();
                    } else if (this.mReadingMenu instanceof PdfMenu) {
                        UiUtils.fadeViewIn(((PdfMenu) this.mReadingMenu).getFixedPageNumView(), null);
                    } else if (this.mReadingMenu instanceof ComicMenu) {
                        ((ComicMenu) this.mReadingMenu).onMenuShown();
                    }
                    return true;
                }
            }

            @Override
            protected boolean onRequestDetach(Controller controller) {
                // Only the reading menu is handled here; every other controller is passed to the
                // parent. The steps undo onShowMenu: unlock, dismiss popups, hide the extra views
                // at once, remove the view and sub-controller, then clear both menu flags.
                if (controller == this.mReadingMenu) {
                    this.mReadingFeature.unlockVisible();
                    this.mReadingMenu.dismissAllPopups();
                    this.getSideButtonView().setVisibility(View.INVISIBLE);
                    if (this.mReadingMenu instanceof EpubMenu) {
                        ((EpubMenu) this.mReadingMenu).getAudioPlayView().setVisibility(View.INVISIBLE);
                    } else if (this.mReadingMenu instanceof PdfMenu) {
                        ((PdfMenu) this.mReadingMenu).getFixedPageNumView().setVisibility(View.INVISIBLE);
                    }
                    // The top view is animated out only while it is still visible, so a view that
                    // is already hidden is not animated again.
                    if (this.getTopView().getVisibility() == View.VISIBLE) {
                        UiUtils.flyViewOutOfTop(this.getTopView(), null);
                    }
                    this.mReadingView.removeView(this.mReadingMenu.getContentView());
                    this.removeSubController(this.mReadingMenu);
                    this.mMenuShown = false;
                    this.mMenuHidding = false;
                    return true;
                } else {
                    return super.onRequestDetach(controller);
                }
            }
        };
    }

    @Override
    protected ReadingController.ReadingFeatureImpl newReadingFeature() {
        // Runs before the anonymous feature is built, so the theme getters below find a non-null
        // theme.
        this.createEinkTheme();
        return new MobiReadingFeatureImpl() {
            @Override
            public int getStatusColor() {
                return EInkAzw3Controller.this.mEinkTheme.getStatusColor();
            }

            @Override
            public int getPageTextColor() {
                return EInkAzw3Controller.this.mEinkTheme.getPageTextColor();
            }

            @Override
            public Drawable getPageBackground() {
                return EInkAzw3Controller.this.mEinkTheme.getPageBackground();
            }

            @Override
            public PageAnimationMode getPageAnimationMode() {
                // With NONE, pages are replaced without any transition animation.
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
            public IReaderInstanceCreator queryInstanceCreator() {
                // Created on the first call and kept in the feature's field, so later calls return
                // the same instance.
                if (this.mFeatureInstanceCreator == null) {
                    this.mFeatureInstanceCreator = new EInkReaderInstanceCreator();
                }
                return this.mFeatureInstanceCreator;
            }

            @Override
            public void setScreenBrightnessMode(BrightnessMode brightnessMode) {
                // The requested mode is ignored; brightness is always kept manual.
                EInkAzw3Controller.this.mReadingPrefs.setScreenBrightnessMode(BrightnessMode.MANUAL);
                // The forced MANUAL mode is saved with commit before applyScreenBrightness
                // reapplies it.
                EInkAzw3Controller.this.mReadingPrefs.commit();
                EInkAzw3Controller.this.applyScreenBrightness();
            }

            @Override
            public Rect getMenuMargin() {
                // Computed once and cached, so later changes to the display metrics do not change
                // the margins.
                if (this.mMenuRect != null) {
                    return this.mMenuRect;
                }
                DisplayMetrics displaymetrics = EInkAzw3Controller.this.getResources().getDisplayMetrics();
                // Integer division happens first. For a 1080×1440 screen: 1080/7 is 154, doubled
                // to 308, and 1440/4 is 360. That gives Rect(308, 360, 308, 360) as the left, top,
                // right and bottom margins.
                int horizontalMargin = (displaymetrics.widthPixels / 7) * 2;
                int verticalMargin = displaymetrics.heightPixels / 4;
                this.mMenuRect = new Rect(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                return this.mMenuRect;
            }

            @Override
            public boolean supportsCouplePageMode() {
                return false;
            }

            @Override
            public boolean supportsLandscapeReading() {
                return false;
            }
        };
    }

    /**
     * Creates the theme only if none exists, so repeated calls keep the existing instance.
     */
    private void createEinkTheme() {
        if (this.mEinkTheme == null) {
            this.mEinkTheme = new EInkReadingTheme();
        }
    }
}
