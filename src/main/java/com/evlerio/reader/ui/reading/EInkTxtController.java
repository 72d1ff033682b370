/*
 * Adapts the TXT reading controller to e-ink screens. Page-ready and reading-ready hooks add the
 * newbie hint, the flip gesture and optional palm rejection. newInteractionController supplies a
 * menu whose light button opens the notification panel and whose display animates EPUB and PDF
 * extra views. newReadingFeature supplies a feature themed by a lazily built e-ink theme,
 * including page text color, with animation off, brightness forced to manual and a cached menu
 * margin.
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
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.reader.ui.welcome.UserInputFeature;

import java.lang.reflect.Method;

public class EInkTxtController extends TxtController {

    /**
     * Created by createEinkTheme before the feature is built; the feature reads status color, text
     * color and background from it.
     */
    private IEInkReadingThemeInterface mEinkTheme;

    public EInkTxtController(ManagedContextBase context, Book book, Anchor arg) {
        super(context, book, arg);
    }

    @Override
    protected void onCurrentPageReady(PagesView.PagePresenter view) {
        super.onCurrentPageReady(view);
        EInkNewbieGuider.checkNewbieHint(getContext());
    }

    @Override
    protected void onReadingReady() {
        super.onReadingReady();
        // The flip gesture is always pushed; palm rejection is pushed after it only on devices
        // EInkReaderEnv reports as supporting it.
        mReadingFeature.pushReadingGesture(new EInkReadingFlipGesture(mReadingFeature));
        boolean supportPalmRejection = EInkReaderEnv.supportPalmRejection();
        if (supportPalmRejection) {
            mReadingFeature.pushReadingGesture(new EInkPalmRejectGesture(mReadingFeature));
        }
    }

    @Override
    protected ReadingInteractionController newInteractionController() {
        return new TxtInteractionController(getContext(), getReadingFeature(), mReadingView) {
            @Override
            protected PopupsController newReadingMenu() {
                PopupsController controller = super.newReadingMenu();

                boolean hiddenLightSetting = EInkUtils.hiddenLightSetting();
                // Hiding the light button does not skip the listener below, which is attached
                // either way.
                if (hiddenLightSetting) {
                    controller.findViewById(R.id.reading__reading_menu_view__light_setting).setVisibility(View.GONE);
                }
                controller.findViewById(R.id.reading__reading_menu_view__light_setting)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 展开通知栏
                                try {
                                    // The button expands the notification panel through a
                                    // reflective call to
                                    // StatusBarManager.expandNotificationsPanel; any Throwable is
                                    // caught and printed, leaving the tap without effect.
                                    Object service = getContext().getSystemService("statusbar");
                                    Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
                                    Method expand = statusBarManager.getMethod("expandNotificationsPanel");
                                    expand.invoke(service);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                return controller;
            }

            @Override
            protected boolean onShowMenu() {
                // Returns false without changing state while interaction is locked, while any
                // popup is open, or while navigation is shown, checked in that order.
                if (isInteractionLocked()) {
                    return false;
                }

                if (getPopupCount() > 0) {
                    // clear pickers before whole reading menu
                    return false;
                }

                if (mNavigationController.isNavigationShowing()) {
                    // navigation mode, no reading menu
                    return false;
                }

                // The fast-operation input is reported only for reflowable, non-comic books.
                if (!mReadingFeature.inFixedMode()
                        && !mReadingFeature.getReadingBook().isComic()) {
                    getContext().queryFeature(UserInputFeature.class).userInput(getContext(),
                            DkTipManager.UserInput.READING_FAST_OPERATION);
                }

                // lockVisible here is paired with unlockVisible in onRequestDetach; the menu is
                // added as a sub-controller and its view attached before activate.
                mMenuShown = true;
                mReadingFeature.lockVisible();

                addSubController(mReadingMenu);
                mReadingView.addView(mReadingMenu.getContentView());
                activate(mReadingMenu);
                UmengManager.get().onEvent("V2_READING_MENU", "Expose");
                UiUtils.flyViewInFromBottom(getBottomView(), null);
                UiUtils.flyViewInFromTop(getTopView(), null);
                UiUtils.fadeViewIn(getSideButtonView(), null);

                // Menu-specific extras: EPUB fades in the audio view and gets onMenuShown, PDF
                // fades in the fixed page-number view, and a comic menu gets only onMenuShown.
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

            @Override
            protected boolean onRequestDetach(Controller controller) {
                // Reverses onShowMenu for the reading menu: unlock, dismiss popups, hide the side
                // button and EPUB or PDF extra views, fly the top view out only if still visible,
                // then detach view and sub-controller and clear both flags. Any other controller
                // is handled by the base class.
                if (controller == mReadingMenu) {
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
        // Must run before the anonymous feature is used, since its overrides dereference
        // mEinkTheme.
        createEinkTheme();

        return new TxtReadingFeatureImpl() {
            @Override
            public int getStatusColor() {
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
                // Always NONE; unlike the SBK variant, the stored animation field is left
                // unchanged.
                return PageAnimationMode.NONE;
            }

            @Override
            public void showSearchBar() {
                // Both showSearchBar overloads only delegate to the base implementation.
                super.showSearchBar();
            }

            @Override
            public void showSearchBar(String ccs) {
                super.showSearchBar(ccs);
            }

            @Override
            public IReaderInstanceCreator queryInstanceCreator() {
                if (mFeatureInstanceCreator == null) {
                    // Built on first request and reused afterwards.
                    mFeatureInstanceCreator = new EInkReaderInstanceCreator();
                }
                return mFeatureInstanceCreator;
            }

            @Override
            public boolean supportsLandscapeReading() {
                boolean unSupportLandscapeReading = EInkUtils.unSupportsLandscapeReading();
                // Landscape is allowed unless EInkUtils reports it unsupported.
                return !unSupportLandscapeReading;
            }

            @Override
            public void setScreenBrightnessMode(BrightnessMode mode) {
                // The requested mode is not used; MANUAL is stored, committed and applied on each
                // call.
                mReadingPrefs.setScreenBrightnessMode(BrightnessMode.MANUAL);
                mReadingPrefs.commit();
                applyScreenBrightness();
            }

            @Override
            public Rect getMenuMargin() {
                // Cached after the first call. Example: 1072 x 1448 pixels gives w = 1072 / 7 * 2
                // = 153 * 2 = 306 and h = 1448 / 4 = 362, so the margins are (306, 362, 306, 362).
                if (mMenuRect != null) {
                    return mMenuRect;
                }

                DisplayMetrics dm = getResources().getDisplayMetrics();
                int w = dm.widthPixels / 7 * 2;
                int h = dm.heightPixels / 4;
                mMenuRect = new Rect(w, h, w, h);
                return mMenuRect;
            }

        };
    }

    private void createEinkTheme() {
        if (mEinkTheme == null) {
            mEinkTheme = new EInkReadingTheme();
        }
    }
}
