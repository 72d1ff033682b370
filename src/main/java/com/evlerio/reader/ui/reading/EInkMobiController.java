/*
 * Customizes the MOBI reading controller for e-ink screens, alongside a TXT-style interaction
 * controller. Once reading is ready it adds a flip gesture, plus a palm-rejection gesture when the
 * device supports it. The menu hides the light-setting entry unconditionally and shows or detaches
 * through the same guarded sequence as the EPUB variant. The reading feature reads colors and
 * background from a lazily created e-ink theme and turns off page animation. It also reports no
 * couple-page mode and no landscape reading. createEinkTheme must run before the feature's getters
 * are called.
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

import java.lang.reflect.Method;

public class EInkMobiController extends MobiController {
	/**
	 * Set by createEinkTheme at the start of newReadingFeature. Every color getter of the feature
	 * reads it on each call.
	 */
	private IEInkReadingThemeInterface mEinkTheme;

    public EInkMobiController(ManagedContextBase context, Book book, Anchor anchor) {
        super(context, book, anchor);
    }
    
    @Override
    protected void onCurrentPageReady(PagesView.PagePresenter pagePresenter) {
        super.onCurrentPageReady(pagePresenter);
        // Each call shows at most one first-run hint, chosen by stored flags.
        EInkNewbieGuider.checkNewbieHint(getContext());
    }
    
    @Override
    protected void onReadingReady() {
        super.onReadingReady();
        // The flip gesture is always pushed. The palm-rejection gesture is pushed only when
        // EInkReaderEnv reports support.
        mReadingFeature.pushReadingGesture(new EInkReadingFlipGesture(mReadingFeature));
        if(EInkReaderEnv.supportPalmRejection()) {
            mReadingFeature.pushReadingGesture(new EInkPalmRejectGesture(mReadingFeature));
        }
    }
    
    @Override
    protected ReadingInteractionController newInteractionController() {
        return new TxtInteractionController(getContext(), getReadingFeature(), mReadingView){

            @Override
            protected PopupsController newReadingMenu() {
                PopupsController c = super.newReadingMenu();
                // Unlike the EPUB controller, the light-setting entry is always hidden here. The
                // listener is still attached to it.
                c.findViewById(R.id.reading__reading_menu_view__light_setting).setVisibility(View.GONE);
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
                // Each guard refuses to open the menu and returns false: locked interaction, an
                // open popup, or visible navigation.
                if (isInteractionLocked()) {
                    return false;
                }
                if (getPopupCount()>0) {
                    return false;
                }
                if (mNavigationController.isNavigationShowing()) {
                    return false;
                }
                // Only reflowable, non-comic books report the fast-operation input to the tip
                // manager.
                if (!mReadingFeature.inFixedMode() && !(mReadingFeature.getReadingBook().isComic())) {
                    getContext().queryFeature(UserInputFeature.class).userInput(getContext(), DkTipManager.UserInput.READING_FAST_OPERATION);
                }
                
                mMenuShown = true;
                
                // Visibility is locked before the menu is registered. The content view is added
                // before activation, so the animations below run on attached views.
                mReadingFeature.lockVisible();
                addSubController(mReadingMenu);
                mReadingView.addView(mReadingMenu.getContentView());
                activate(mReadingMenu);
                
                UmengManager.get().onEvent("V2_READING_MENU", "Expose");

                UiUtils.flyViewInFromBottom(getBottomView(), null);
                UiUtils.flyViewInFromTop(getTopView(), null);
                UiUtils.fadeViewIn(getSideButtonView(), null);
                // The concrete menu type picks the extra view to fade in. EPUB and comic menus are
                // also notified through onMenuShown.
                if (mReadingMenu instanceof EpubMenu) {
                    UiUtils.fadeViewIn(((EpubMenu)mReadingMenu).getAudioPlayView(), null);
                    ((EpubMenu)mReadingMenu).onMenuShown();
                } else if (mReadingMenu instanceof PdfMenu) {
                    UiUtils.fadeViewIn(((PdfMenu)mReadingMenu).getFixedPageNumView(), null);
                } else if (mReadingMenu instanceof ComicMenu) {
                    ((ComicMenu)mReadingMenu).onMenuShown();
                }
                return true;
            }
            
            // Reverses onShowMenu for the reading menu only. It unlocks visibility and closes
            // popups, hides the side and extra views, flies the top bar out if visible, removes
            // view and sub-controller, then clears both menu flags. Other sub-controllers fall
            // through to the base class.
            protected boolean onRequestDetach(Controller subController) {
                if (subController == mReadingMenu) {
                    mReadingFeature.unlockVisible();
                    mReadingMenu.dismissAllPopups();
                    
                    getSideButtonView().setVisibility(View.INVISIBLE);
                    if (mReadingMenu instanceof EpubMenu) {
                        ((EpubMenu)mReadingMenu).getAudioPlayView().setVisibility(View.INVISIBLE);
                    } else if (mReadingMenu instanceof PdfMenu){
                        ((PdfMenu)mReadingMenu).getFixedPageNumView().setVisibility(View.INVISIBLE);
                    }
                    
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
        return new MobiController.MobiReadingFeatureImpl() {
			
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
			public PageAnimationMode getPageAnimationMode(){
				// Page turns are never animated on this screen.
				return PageAnimationMode.NONE;
			}
			
			public void showSearchBar() {
				super.showSearchBar();
			}
			
			@Override
			public void showSearchBar(String searchText) {
				super.showSearchBar(searchText);
			}

            @Override
            public IReaderInstanceCreator queryInstanceCreator() {
                // Lazily creates one EInkReaderInstanceCreator and returns the cached instance on
                // later calls.
                if (mFeatureInstanceCreator == null) mFeatureInstanceCreator = new EInkReaderInstanceCreator();
                return mFeatureInstanceCreator;
            }
            
            @Override
            public void setScreenBrightnessMode(BrightnessMode mode) {
            	// The argument is not used: MANUAL is always stored, committed, and applied right
            	// away.
            	mReadingPrefs.setScreenBrightnessMode(BrightnessMode.MANUAL);
                mReadingPrefs.commit();
                applyScreenBrightness();
            }
            
            @Override
            public Rect getMenuMargin() {
                if(mMenuRect != null) {
                    return mMenuRect;
                }
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // The division truncates before the multiply. A 1072-pixel width gives 153 times
                // 2, which is 306; a 1448-pixel height gives 362. The result is cached in
                // mMenuRect, so it is computed only once.
                int x = dm.widthPixels / 7 * 2;
                int y = dm.heightPixels / 4;
                mMenuRect = new Rect(x, y, x, y);
                return mMenuRect;
            }
            
            public boolean supportsCouplePageMode() {
                // Two-page spreads are never offered for MOBI books here.
                return false;
            }
            
            public boolean supportsLandscapeReading() {
                // Landscape reading is never supported here, unlike the EPUB controller.
                return false;
            }
        };
    }
    
    private void createEinkTheme() {
		if (mEinkTheme == null) {
			mEinkTheme = new EInkReadingTheme();
		}
	}
}
