/*
 * Adapts the SBK reading controller to e-ink screens by overriding its lifecycle hooks and two
 * factory methods. When a page becomes current it resets the reading view's chapter info and
 * checks the newbie hint. Once reading is ready it installs the e-ink flip gesture and, where the
 * device supports it, a palm-rejection gesture. newInteractionController returns an anonymous
 * controller whose menu turns the light button into a notification-panel shortcut and fills comic
 * chapter info. newReadingFeature returns a feature whose status color and page background come
 * from a lazily created e-ink theme, with page animation off and brightness held at manual.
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
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.EInkReaderEnv;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.sbk.SbkCharAnchor;
import com.evlerio.reader.domain.document.sbk.SbkSinglePageDrawable;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.reader.ui.welcome.UserInputFeature;

import java.lang.reflect.Method;

public class EInkSbkController extends SbkController {
    /**
     * Built by createEinkTheme at the start of newReadingFeature; the anonymous feature's
     * status-color and background getters read it, so it must be non-null before that feature is
     * used.
     */
    private IEInkReadingThemeInterface mEinkTheme;

    public EInkSbkController(ManagedContextBase context, Book book, Anchor arg) {
        super(context, book, arg);
    }

    @Override
    protected void onCurrentPageReady(PagesView.PagePresenter view) {
        super.onCurrentPageReady(view);

        ((SbkView) mReadingView).setChapterInfo(4, "", "");
        EInkNewbieGuider.checkNewbieHint(getContext());
    }

    @Override
    protected void onReadingReady() {
        super.onReadingReady();

        // The flip gesture is always pushed; the palm-rejection gesture is pushed after it only
        // when EInkReaderEnv reports support.
        mReadingFeature.pushReadingGesture(new EInkReadingFlipGesture(mReadingFeature));
        boolean supportPalmRejection = EInkReaderEnv.supportPalmRejection();
        if (supportPalmRejection) {
            mReadingFeature.pushReadingGesture(new EInkPalmRejectGesture(mReadingFeature));
        }
    }

    @Override
    protected ReadingInteractionController newInteractionController() {
        return new SbkInteractionController(getContext(), getReadingFeature(), mReadingView) {
            @Override
            protected PopupsController newReadingMenu() {
                PopupsController controller = super.newReadingMenu();

                // When EInkUtils asks to hide the light setting the button becomes GONE, but the
                // click listener below is attached in either case.
                boolean hiddenLightSetting = EInkUtils.hiddenLightSetting();
                if (hiddenLightSetting) {
                    controller.findViewById(R.id.reading__reading_menu_view__light_setting).setVisibility(View.GONE);
                }
                controller.findViewById(R.id.reading__reading_menu_view__light_setting)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 展开通知栏
                                try {
                                    // Instead of opening a light dialog, the button expands the
                                    // system notification panel by calling
                                    // StatusBarManager.expandNotificationsPanel through reflection
                                    // on the "statusbar" service. Any Throwable, such as a missing
                                    // class, method or permission, is caught and only printed, so
                                    // on a device without that API a tap does nothing.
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
                // Each guard returns false before any state changes: a locked interaction, any
                // open popup, or visible navigation blocks the menu, checked in that order.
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

                // The fast-operation user input is reported only for reflowable books that are not
                // comics.
                if (!mReadingFeature.inFixedMode()
                        && !mReadingFeature.getReadingBook().isComic()) {
                    getContext().queryFeature(UserInputFeature.class).userInput(getContext(),
                            DkTipManager.UserInput.READING_FAST_OPERATION);
                }

                // Visibility is locked here and released in onRequestDetach, so the two stay
                // paired. The menu is registered as a sub-controller and its view attached before
                // activate is called.
                mMenuShown = true;
                mReadingFeature.lockVisible();

                addSubController(mReadingMenu);
                mReadingView.addView(mReadingMenu.getContentView());
                activate(mReadingMenu);
                UmengManager.get().onEvent("V2_READING_MENU", "Expose");
                UiUtils.flyViewInFromBottom(getBottomView(), null);
                UiUtils.flyViewInFromTop(getTopView(), null);
                UiUtils.fadeViewIn(getSideButtonView(), null);

                // menu 显示的时刻，进行刷新和章节信息设置
                if (mReadingMenu instanceof ComicMenu) {
                    ((ComicMenu) mReadingMenu).onMenuShown();

                    // Only a comic menu gets onMenuShown and chapter info here; the info is queued
                    // through MainThread.runLater instead of being set inline, so it runs after
                    // this method has returned.
                    MainThread.runLater(new Runnable() {
                        @Override
                        public void run() {
                            setMenuChapterInfo();
                        }
                    });
                }
                return true;
            }

            // Reads the current page's start anchor and writes chapter and page numbers onto the
            // comic menu. It assumes the current drawable is an SbkSinglePageDrawable whose start
            // anchor is an SbkCharAnchor, and the casts throw otherwise. The paragraph index
            // serves as the zero-based page within the chapter.
            private void setMenuChapterInfo() {
                if (mReadingMenu == null) {
                    return;
                }

                SbkSinglePageDrawable drawable = (SbkSinglePageDrawable) mReadingFeature.getCurrentPageDrawable();
                SbkCharAnchor startAnchor = (SbkCharAnchor) drawable.getPageAnchor().getStartAnchor();
                long paraIndex = startAnchor.getParaIndex();
                long chapterIndex = startAnchor.getChapterIndex();
                int pageNum = (int) sbkDoc().getChapterPageCount(chapterIndex);
                long pageIndex = paraIndex + 1;

                // If either the page index or the chapter page count is below 1, the menu receives
                // 8 and two empty strings. Example: paragraph 2 of chapter index 0 with a count of
                // 10 gives pageIndex 3, showing chapter 1 and "3 / 10"; a count of 0 takes the
                // empty branch.
                if (Math.min(pageIndex, pageNum) < 1) {
                    ((ComicMenu) mReadingMenu).setChapterInfo(
                            8, "", "");
                } else {
                    // 设置 menu 上章节操作相关内容
                    ((ComicMenu) mReadingMenu).setChapterInfo(
                            0,
                            String.format(getString(R.string.reading__comic_view__chapter), chapterIndex + 1),
                            String.format("%d / %d", pageIndex, pageNum));
                }
            }

            @Override
            protected boolean onRequestDetach(Controller controller) {
                // Teardown for the reading menu reverses onShowMenu: it releases the visibility
                // lock, dismisses popups, hides the side button and any EPUB audio or PDF
                // page-number view, and flies the top view out only if it is still visible. It
                // then removes the view and sub-controller and clears both menu flags. Other
                // controllers go to the base class.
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
        // The theme is created before the feature exists because the feature's overridden getters
        // dereference mEinkTheme directly.
        createEinkTheme();

        return new SbkReadingFeatureImpl() {
            @Override
            public int getStatusColor() {
                return mEinkTheme.getStatusColor();
            }

            @Override
            public Drawable getPageBackground() {
                return mEinkTheme.getPageBackground();
            }

            @Override
            public IReaderInstanceCreator queryInstanceCreator() {
                // Built on first request and reused afterwards.
                if (mFeatureInstanceCreator == null) {
                    mFeatureInstanceCreator = new EInkReaderInstanceCreator();
                }
                return mFeatureInstanceCreator;
            }

            @Override
            public PageAnimationMode getPageAnimationMode() {
                // Also writes NONE into mPageAnimationMode, so the stored field agrees with the
                // returned value whatever was set before.
                mPageAnimationMode = PageAnimationMode.NONE;
                return mPageAnimationMode;
            }

            @Override
            public void setScreenBrightnessMode(BrightnessMode mode) {
                // The passed mode is not used: MANUAL is stored, committed and applied on every
                // call.
                mReadingPrefs.setScreenBrightnessMode(BrightnessMode.MANUAL);
                mReadingPrefs.commit();
                applyScreenBrightness();
            }

            @Override
            public Rect getMenuMargin() {
                // Computed once from display metrics, then returned from mMenuRect. Division
                // happens before multiplication: on a 1072 x 1448 display, 1072 / 7 = 153, times 2
                // gives 306, and 1448 / 4 = 362, so the margins are (306, 362, 306, 362).
                if (mMenuRect != null) {
                    return mMenuRect;
                }

                DisplayMetrics dm = getResources().getDisplayMetrics();
                int w = dm.widthPixels / 7 * 2;
                int h = dm.heightPixels / 4;
                mMenuRect = new Rect(w, h, w, h);
                return mMenuRect;
            }

            @Override
            public boolean supportsLandscapeReading() {
                // Landscape reading is allowed unless EInkUtils reports it unsupported.
                boolean unSupportLandscapeReading = EInkUtils.unSupportsLandscapeReading();
                return !unSupportLandscapeReading;
            }
        };
    }

    /**
     * Creates the theme only on the first call, so later feature creation reuses the same
     * instance.
     */
    private void createEinkTheme() {
        if (mEinkTheme == null) {
            mEinkTheme = new EInkReadingTheme();
        }
    }
}
