/*
 * Builds and runs the personal-center page. The page is a scrolling summary with an account
 * header, asset counters, entry rows that push other pages, unread dots, privilege countdowns and
 * one-time hint overlays. The constructor inflates the layout, wires the click handlers and adds
 * two overlay views, a status band and a cash hint, that follow scrolling. The first onActive
 * registers this controller with the account, cloud, message, feedback, network and system-UI
 * managers, and onDetachFromStub removes those registrations and closes in-flight sessions.
 * refreshLocalData redraws cached manager values synchronously, while refreshOnlineData starts
 * PersonalSession requests tracked in mRunningSessions. Pages opened through showPage register
 * refreshAllData(true) to run before they detach.
 */
package com.evlerio.reader.ui.personal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.FeedbackManager;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.ui.SystemUiConditioner;
import com.evlerio.reader.common.ui.SystemUiMode;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AccountType;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.MiAccount;
import com.evlerio.reader.domain.account.MiGuestAccount;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.oauth.weixin.WeixinFactory;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.account.prefs.PersonalPrefsInterface;
import com.evlerio.reader.domain.bookshelf.SignInManager;
import com.evlerio.reader.domain.cloud.DkCloudAnnotation;
import com.evlerio.reader.domain.cloud.DkCloudNoteBookInfo;
import com.evlerio.reader.domain.cloud.DkCloudStatistics;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.cloud.DkUserFavouriteManager;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.cloud.DkUserReadBookManager;
import com.evlerio.reader.domain.cloud.DkUserReadingNotesManager;
import com.evlerio.reader.domain.cloud.DkUserShoppingCartManager;
import com.evlerio.reader.domain.cloud.DkUserTaskManager;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkPersonalCenterService;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.DkTaskService;
import com.evlerio.reader.services.UserLimitedFree;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.bookshelf.SignInStatusController;
import com.evlerio.reader.ui.general.CommonDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.DkUserFaceView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.TabPageController;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.message.MessageAssistant;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class PersonalController extends Controller implements AccountListener, NetworkMonitor.OnConnectedStateChangeListener, DkUserFavouriteManager.DkUserFavouriteListener, DkCloudStatistics.DkCloudStatisticsListener, MessageAssistant.MessageListener, FeedbackManager.FeedbackListener, DkUserPurchasedBooksManager.DkUserPurchasedBooksListener, DkUserPurchasedFictionsManager.DkUserPurchasedFictionsListener, DkUserPrivilegeManager.UserLimitedFreeChangedListener, DkUserReadBookManager.DkUserReadBookListener, DkUserShoppingCartManager.ShoppingCartChangedListener, DkUserReadingNotesManager.DkUserReadingNotesListener, PersonalPrefsInterface.PurchasedListener, SystemUiConditioner {
    /**
     * Sessions built on PersonalSession add themselves here on open and remove themselves on
     * close. refreshOnlineData treats a non-empty list as a reason to skip a non-forced refresh,
     * and onDetachFromStub closes whatever is still listed.
     */
    private final LinkedList<WebSession> mRunningSessions;
    private final View.OnClickListener mPersonalClickListener;
    private final ReaderFeature mReaderFeature;
    private final View mMyPurchasedView;
    private final View mIdeasView;
    private final View mMessageButtonView;
    private final View mSettingButtonView;
    private final View mEventPlaceHolder;
    /**
     * Inflated without a parent; showAccountInfo moves it between the logged-in and logged-out
     * info containers, so it has at most one parent at a time.
     */
    private final View mLimitedInfoView;
    private final View mMiLoginView;
    private final View mWeChatLoginView;
    private final TextView mCouponView;
    private final TextView mCashView;
    private final TextView mRewardView;
    private final TextView mAddFundView;
    private final TextView mCashHintView;
    private final TextView mLimitedTypeView;
    private final TextView mLastLoginWxHint;
    private final TextView mLastLoginMiHint;
    private final TextView mMiAliasNameView;
    private final TextView mSignatureView;
    /**
     * Header container inserted at the top of the scroller. Its drawChild clips children against
     * the scroll offset, and showAccountInfo sets or clears its click listener depending on the
     * account type.
     */
    private final FrameLayout mPersonalInfoView;
    private final LinearLayout mEventView;
    private final LinearScrollView mContentScrollerView;
    private final DkUserFaceView mUserAvatarView;
    private final TextView mLimitedTimeView;
    /**
     * Theme top padding. It serves as the status band's height, as the header's top padding and as
     * the full value of mGrayHeight.
     */
    private final int mHeaderPadding;
    /**
     * Height of the transparent top part of the status band, from 0 to mHeaderPadding. The scroll
     * listener shrinks it as the header leaves the screen, and chooseStatusBarStyle reads it.
     */
    private int mGrayHeight = 0;


    /**
     * Every findViewById here relies on setContentView and the base-info inflation having run
     * first. Manager listeners are not registered here; that waits for the first onActive.
     */
    public PersonalController(final ManagedContextBase context) {
        super(context);
        this.mRunningSessions = new LinkedList<>();
        // Header tap: queryUserAccount must succeed before the profile settings open as a half
        // page. Exceptions from building or pushing that page are swallowed, and a query error
        // shows a toast only when its message is non-empty.
        this.mPersonalClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("personal_info");
                AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
                    @Override
                    public void onQueryAccountOk(final Account account) {
                        try {
                            PersonalController.this.getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(new MiAccountProfileSettingsController(PersonalController.this.getContext()), null);
                        } catch (Throwable t) {
                        }
                    }

                    @Override
                    public void onQueryAccountError(final Account account, final String message) {
                        if (!TextUtils.isEmpty(message)) {
                            DkToast.makeText(PersonalController.this.getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
        this.mReaderFeature = this.getContext().queryFeature(ReaderFeature.class);
        this.setContentView(R.layout.personal__personal_center_view);
        this.mContentScrollerView = ((LinearScrollView) this.findViewById(R.id.personal__account_summary_view__scroller));
        this.mHeaderPadding = ManagedContext.of(this.getContext()).queryFeature(ThemeFeature.class).getTheme().getPageHeaderPaddingTop();
        // The band starts fully transparent because the page opens scrolled to the top.
        this.mGrayHeight = this.mHeaderPadding;
        // Paints the status bar area: transparent above mGrayHeight, white below it.
        final View statusBarView = new View(this.getContext()) {
            protected void onDraw(final Canvas canvas) {
                // The rect is borrowed from the shared UiUtils pool and must be handed back, as
                // the last line of onDraw does.
                final Rect acquire = UiUtils.tempRects.acquire();
                acquire.set(0, 0, this.getMeasuredWidth(), PersonalController.this.mGrayHeight);
                final Paint paint = new Paint();
                paint.setColor(Color.TRANSPARENT);
                canvas.drawRect(acquire, paint);
                paint.setColor(Color.WHITE);
                acquire.top = PersonalController.this.mGrayHeight;
                acquire.bottom = this.getMeasuredHeight();
                canvas.drawRect(acquire, paint);
                UiUtils.tempRects.release(acquire);
            }
        };
        ((ViewGroup) this.getContentView()).addView(statusBarView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.mHeaderPadding));
        this.mContentScrollerView.setOnScrollListener(new Scrollable.OnScrollListener() {
            // Remembers the status-bar style last requested, so updateSystemUi runs only when the
            // style flips and not on every scroll step.
            boolean mLightStatus = false;

            @Override
            public void onScroll(final Scrollable scrollable, final boolean byUser) {
                // Only user scrolls are handled, and nothing happens until the band has been laid
                // out with a non-zero height.
                if (byUser && statusBarView.getHeight() != 0) {
                    // Example: band 72 px, header 400 px, scroll offset 350. Then min = max(0, 350
                    // + 72 - 400) = 22 and the gray height becomes 72 - 22 = 50. At offsets up to
                    // 328 it stays 72, and from 400 onward it is 0.
                    final int min = Math.max(0, scrollable.getViewportBounds().top + statusBarView.getHeight() - PersonalController.this.mPersonalInfoView.getHeight());
                    final int max = Math.max(statusBarView.getHeight() - min, 0);
                    // The band is redrawn only when its split point actually moves.
                    if (PersonalController.this.mGrayHeight != max) {
                        PersonalController.this.mGrayHeight = max;
                        statusBarView.invalidate();
                    }
                    // The header is redrawn on every user scroll because its child clip depends on
                    // the current scroll offset.
                    PersonalController.this.mPersonalInfoView.invalidate();
                    // The style flips once when the gray height first drops below the full padding
                    // and flips back when it returns to it. Each flip calls updateSystemUi(true),
                    // and chooseStatusBarStyle then reports the style that matches mGrayHeight.
                    if ((PersonalController.this.mGrayHeight < PersonalController.this.mHeaderPadding && !this.mLightStatus) || (PersonalController.this.mGrayHeight == PersonalController.this.mHeaderPadding && this.mLightStatus)) {
                        this.mLightStatus = !this.mLightStatus;
                        PersonalController.this.getContext().queryFeature(ReaderFeature.class).updateSystemUi(true);
                    }
                    // The hint sits in the content view outside the scroller, so it is shifted up
                    // by the scroll offset by hand to stay under the cash counter.
                    if (PersonalController.this.mCashHintView.getVisibility() == View.VISIBLE) {
                        PersonalController.this.mCashHintView.setTranslationY((float) (-scrollable.getViewportBounds().top));
                    }
                }
            }

            @Override
            public void onScrollStateChanged(final Scrollable scrollable, final Scrollable.ScrollState scrollState, final Scrollable.ScrollState scrollState2) {

            }
        });
        final ClipDrawable accountBackground = new ClipDrawable(this.getDrawable(R.drawable.personal__account_summary_view__account_background), 48, 2);
        // Children are clipped to start at the scroll offset plus mHeaderPadding, capped at the
        // header's height, so header content passing under the status band is not drawn. For
        // example, at offset 100 with padding 72, nothing above y = 172 of the header is painted.
        this.mPersonalInfoView = new FrameLayout(this.getContext()) {
            protected boolean drawChild(final Canvas canvas, final View view, final long drawingTime) {
                canvas.save();
                canvas.clipRect(0, Math.min(PersonalController.this.mContentScrollerView.getViewportBounds().top + PersonalController.this.mHeaderPadding, this.getMeasuredHeight()), this.getMeasuredWidth(), this.getMeasuredHeight());
                final boolean drawChild = super.drawChild(canvas, view, drawingTime);
                canvas.restore();
                return drawChild;
            }
        };
        this.mPersonalInfoView.setOnClickListener(this.mPersonalClickListener);
        this.mPersonalInfoView.setBackgroundDrawable((Drawable) new Drawable() {
            public void draw(final Canvas canvas) {
                // Bounds are reset to the header's current size on every draw, so the background
                // follows size changes without a bounds callback.
                accountBackground.setBounds(0, 0, PersonalController.this.mPersonalInfoView.getWidth(), PersonalController.this.mPersonalInfoView.getHeight());
                accountBackground.setLevel(PersonalController.this.mPersonalInfoView.getHeight() * 10000 / PersonalController.this.mPersonalInfoView.getHeight());
                accountBackground.draw(canvas);
            }

            public int getOpacity() {
                return 0;
            }

            public void setAlpha(final int alpha) {
            }

            public void setColorFilter(final ColorFilter colorFilter) {
            }
        });
        // Index 0 puts the header ahead of every row the layout already placed in the scroller.
        this.mContentScrollerView.addView(this.mPersonalInfoView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // After this inflation, this.findViewById also resolves the ids from the base-info layout
        // used below.
        LayoutInflater.from(this.getContext()).inflate(R.layout.personal__personal_base_info, (ViewGroup) this.mPersonalInfoView, true);
        final View viewById = this.mPersonalInfoView.findViewById(R.id.personal__account_summary_view__header);
        // The header's top padding is forced to the theme padding so its content starts below the
        // status band.
        if (viewById.getPaddingTop() != this.mHeaderPadding) {
            viewById.setPadding(0, this.mHeaderPadding, 0, 0);
        }
        final View avatarBackground = this.findViewById(R.id.personal__account_summary_view__avatar_container);
        // Draws a grey circle centred in the avatar container, with a radius of half its width
        // minus 3 dp. For a 60 px wide container where 3 dp is 6 px, the radius is 24 px.
        avatarBackground.setBackgroundDrawable((Drawable) new Drawable() {
            public void draw(final Canvas canvas) {
                final int dip2px = UiUtils.dip2px(PersonalController.this.getContext(), 3.0f);
                final float radius = avatarBackground.getWidth() / 2 - dip2px;
                final Paint paint = new Paint();
                paint.setColor(Color.parseColor("#cccccc"));
                paint.setAntiAlias(true);
                canvas.drawCircle((float) (avatarBackground.getWidth() / 2), (float) (avatarBackground.getHeight() / 2), radius, paint);
            }

            public int getOpacity() {
                return 0;
            }

            public void setAlpha(final int alpha) {
            }

            public void setColorFilter(final ColorFilter colorFilter) {
            }
        });
        this.mUserAvatarView = (DkUserFaceView) this.findViewById(R.id.personal__account_summary_view__avatar);
        this.mMiAliasNameView = (TextView) this.findViewById(R.id.personal__account_summary_view__mi_login_name);
        this.mSignatureView = (TextView) this.findViewById(R.id.personal__account_summary_view__mi_signature);
        this.mLimitedInfoView = LayoutInflater.from(this.getContext()).inflate(R.layout.personal__limited_info_view, (ViewGroup) null, false);
        this.mLimitedTypeView = (TextView) this.mLimitedInfoView.findViewById(R.id.personal__account_summary_view__limited_type);
        this.mLimitedTimeView = (TextView) this.mLimitedInfoView.findViewById(R.id.personal__account_summary_view__limited);
        (this.mMiLoginView = this.findViewById(R.id.personal__account_summary_view__mi)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUiClick();
                // The success callback is empty; only a query error with a non-empty message shows
                // a toast.
                AccountManager.get().queryAccount(MiAccount.class, new AccountManager.QueryAccountListener() {
                    public void onQueryAccountOk(final Account account) {
                    }

                    public void onQueryAccountError(final Account account, final String message) {
                        if (!TextUtils.isEmpty(message)) {
                            DkToast.makeText(PersonalController.this.getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        (this.mWeChatLoginView = this.findViewById(R.id.personal__account_summary_view__wechat)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUiClick();
                AccountManager.get().queryAccount(MiGuestAccount.class, new AccountManager.QueryAccountListener() {
                    @Override
                    public void onQueryAccountOk(final Account account) {
                        // The reward is requested only while the claimed flag is unset, so logins
                        // after a successful claim skip the request.
                        if (PersonalPrefs.get().getIsNewbieTaskClaimed()) {
                            return;
                        }
                        // A plain WebSession, not a PersonalSession, so it is never added to
                        // mRunningSessions and onDetachFromStub does not close it.
                        new WebSession(DkSessionConfig.VALUE) {
                            WebQueryResult<String> mResult = new WebQueryResult<String>();

                            @Override
                            protected void onSessionTry() throws Exception {
                                mResult = new DkTaskService(this, new LoginAccountInfo(account)).claimNewbieReward();
                            }

                            @Override
                            protected void onSessionSucceeded() {
                                // Status 0 toasts the returned text and sets the flag, and 150004
                                // sets the flag silently. Any other status leaves the flag clear,
                                // so the next successful guest query tries again.
                                if (mResult.mStatusCode == 0) {
                                    DkToast.makeText(PersonalController.this.getContext(), mResult.mValue, Toast.LENGTH_SHORT).show();
                                    PersonalPrefs.get().setNewbieTaskClaimed(true);
                                } else if (mResult.mStatusCode == 150004) {
                                    PersonalPrefs.get().setNewbieTaskClaimed(true);
                                }
                            }

                            @Override
                            protected void onSessionFailed() {

                            }
                        }.open();
                    }

                    @Override
                    public void onQueryAccountError(Account account, String message) {
                        if (!TextUtils.isEmpty(message)) {
                            DkToast.makeText(PersonalController.this.getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        this.mLastLoginMiHint = (TextView) this.findViewById(R.id.personal__account_summary_view__last_login_mi);
        this.mLastLoginWxHint = (TextView) this.findViewById(R.id.personal__account_summary_view__last_login_wx);
        (this.mCouponView = (TextView) this.findViewById(R.id.personal__account_summary_view__my_coupon)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("coupon");
                PersonalController.this.showPage(false, new Callable<Controller>() {
                    @Override
                    public Controller call() {
                        final StorePageController controller = StorePageController.createWebPage(PersonalController.this.getContext());
                        controller.loadUrl(DkServerUriConfig.get().getCouponUrl());
                        return (Controller) controller;
                    }
                });
            }
        });
        (this.mCashView = (TextView) this.findViewById(R.id.personal__account_summary_view__my_cash)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("cash");
                PersonalController.this.showPage(false, new Callable<Controller>() {
                    @Override
                    public Controller call() {
                        final StorePageController controller = StorePageController.createWebPage(PersonalController.this.getContext());
                        controller.loadUrl(DkServerUriConfig.get().getCashUrl());
                        return (Controller) controller;
                    }
                });
            }
        });
        (this.mRewardView = (TextView) this.findViewById(R.id.personal__account_summary_view__my_reward)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("reward");
                PersonalController.this.showPage(false, new Callable<Controller>() {
                    public Controller call() {
                        final StorePageController controller = StorePageController.createWebPage(PersonalController.this.getContext());
                        controller.loadUrl(DkServerUriConfig.get().getRewardUrl());
                        return (Controller) controller;
                    }
                });
            }
        });
        (this.mAddFundView = (TextView) this.findViewById(R.id.personal__account_summary_view__add_fund)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            // Add-fund opens through showPopup instead of showPage, so no refresh hook is attached
            // to this page.
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("recharge");
                final StorePageController storePageController = new StorePageController(PersonalController.this.getContext());
                storePageController.loadUrl(DkServerUriConfig.get().getAddFundUrl());
                PersonalController.this.mReaderFeature.showPopup(storePageController);
            }
        });
        this.mEventView = (LinearLayout) this.findViewById(R.id.personal__account_summary_view__event);
        this.mEventPlaceHolder = this.findViewById(R.id.personal__account_summary_view__event_placeholder);
        // Opens the sign-in panel. When the controller handed back is a SignInStatusController, it
        // may sign in and run the lottery, and it forces refreshAllData before the panel detaches.
        this.findViewById(R.id.personal__account_summary_view__task).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("task");
                DkReporter.get().trackChannel("click", "pos:1053_6-123086*cnt:0_0", "92452_1053");
                PersonalController.this.mReaderFeature.showSignInPanel(new ParamRunnable<Controller>() {
                    @Override
                    public void run(final Controller controller) {
                        if (!(controller instanceof SignInStatusController)) {
                            return;
                        }
                        // getLastSignInIndex() is treated as one-based here; the sign-in call runs
                        // only when that slot of the situation array is still false.
                        if (!PersonalPrefs.get().getSignInSituation()[PersonalPrefs.get().getLastSignInIndex() - 1]) {
                            SignInManager.get().signInAndLottery();
                        }
                        controller.runBeforeDetach(new Runnable() {
                            @Override
                            public void run() {
                                PersonalController.this.refreshAllData(true);
                            }
                        });
                    }
                });
            }
        });
        this.findViewById(R.id.personal__account_summary_view__invite).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("invite");
                DkReporter.get().trackChannel("click", "pos:1053_7-129076*cnt:0_0", "92452_1053");
                PersonalController.this.showPage(false, new Callable<Controller>() {
                    @Override
                    public Controller call() {
                        final StorePageController controller = StorePageController.createWebPage(PersonalController.this.getContext());
                        controller.loadUrl(DkServerUriConfig.get().getInviteUrl());
                        return (Controller) controller;
                    }
                });
            }
        });
        this.findViewById(R.id.personal__account_summary_view__my_wish).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("wish");
                PersonalController.this.showPage(false, new Callable<Controller>() {
                    public Controller call() {
                        return WebPageHelper.createWishPage(PersonalController.this.getContext());
                    }
                });
            }
        });
        this.findViewById(R.id.personal__account_summary_view__my_read_books).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("reading_info");
                // When statistics() is false, an anonymous web page opens with no login. Otherwise
                // a user account is required first, through showPageWithMiAccount.
                if (!AccountManager.get().getAccount(PersonalAccount.class).statistics()) {
                    PersonalController.this.showPage(false, new Callable<Controller>() {
                        public Controller call() {
                            final StorePageController controller = new StorePageController(PersonalController.this.getContext());
                            controller.loadUrl(DkServerUriConfig.get().getAnonymousMyReadUrl());
                            return (Controller) controller;
                        }
                    });
                } else {
                    PersonalController.this.showPageWithMiAccount(false, new Callable<Controller>() {
                        public Controller call() {
                            return (Controller) new PersonalInfoController(PersonalController.this.getContext());
                        }
                    });
                }
            }
        });
        (this.mMyPurchasedView = this.findViewById(R.id.personal__account_summary_view__my_purchased)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("purchased");
                // showPageWithAccount asks for a login only when the PersonalAccount is empty;
                // otherwise the page opens at once.
                PersonalController.this.showPageWithAccount(false, new Callable<Controller>() {
                    public Controller call() {
                        // The dot flag is cleared only when the page is actually built, so a
                        // failed or cancelled login leaves the dot on.
                        PersonalPrefs.get().setShowPurchasedDot(false);
                        // A non-empty user account gets CloudBooksController; otherwise
                        // PurchasedBooksControllerV4 is shown.
                        if (AccountManager.get().getUserAccount() != null && !AccountManager.get().getUserAccount().isEmpty()) {
                            return (Controller) new CloudBooksController(PersonalController.this.getContext());
                        }
                        return (Controller) new PurchasedBooksControllerV4(PersonalController.this.getContext());
                    }
                });
            }
        });
        this.findViewById(R.id.personal__account_summary_view__my_shopping_cart).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("cart");
                // The cart manager is told before the cart page is pushed, whatever the cart
                // state.
                DkUserShoppingCartManager.get().showShoppingCart();
                PersonalController.this.showPage(false, new Callable<Controller>() {
                    public Controller call() {
                        return WebPageHelper.createShoppingCartPage(PersonalController.this.getContext());
                    }
                });
            }
        });
        this.findViewById(R.id.personal__account_summary_view__my_book_list).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("book_list");
                PersonalController.this.showPage(false, new Callable<Controller>() {
                    public Controller call() {
                        // When bookList() is true, the favourite and recommend web pages are
                        // combined as two tabs. Their own titles are turned off and they are
                        // labelled by the tab strings; otherwise only the favourite list page
                        // opens.
                        if (AccountManager.get().getAccount(PersonalAccount.class).bookList()) {
                            final TabPageController tabPageController = new TabPageController(PersonalController.this.getContext());
                            final StorePageController storePageController = (StorePageController) WebPageHelper.createFavBookListPage(PersonalController.this.getContext());
                            final StorePageController storePageController2 = (StorePageController) WebPageHelper.createRecommendPage(PersonalController.this.getContext());
                            storePageController.setHasTitle(false);
                            storePageController2.setHasTitle(false);
                            tabPageController.addTabPage((Controller) storePageController, PersonalController.this.getContext().getString(R.string.general__shared__favourite));
                            tabPageController.addTabPage((Controller) storePageController2, PersonalController.this.getContext().getString(R.string.general__shared__recommend));
                            return (Controller) tabPageController;
                        }
                        return WebPageHelper.createFavBookListPage(PersonalController.this.getContext());
                    }
                });
            }
        });
        (this.mIdeasView = this.findViewById(R.id.personal__account_summary_view__my_notes)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUmengEvent("notes");
                // Same split as the read-books row: anonymous notes page when notes() is false,
                // login then ReadingNotesController otherwise.
                if (!AccountManager.get().getAccount(PersonalAccount.class).notes()) {
                    PersonalController.this.showPage(false, new Callable<Controller>() {
                        public Controller call() {
                            final StorePageController controller = new StorePageController(PersonalController.this.getContext());
                            controller.loadUrl(DkServerUriConfig.get().getAnonymousNotesUrl());
                            return (Controller) controller;
                        }
                    });
                } else {
                    PersonalController.this.showPageWithMiAccount(false, new Callable<Controller>() {
                        public Controller call() {
                            return (Controller) new ReadingNotesController(PersonalController.this.getContext());
                        }
                    });
                }
            }
        });
        this.mMessageButtonView = this.findViewById(R.id.personal__account_summary_view__message_button);
        (this.mSettingButtonView = this.findViewById(R.id.personal__account_summary_view__settings)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUiClick();
                PersonalController.this.showSettings(null, null);
            }
        });
        this.mMessageButtonView.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                PersonalController.this.logUiClick();
                UmengManager.get().onEvent("V2_PERSONAL_HEADER_BUTTON", "Messages");
                // Users with a user account get the reply messages; everyone else gets the push
                // messages. Both open as half pages.
                if (AccountManager.get().hasUserAccount()) {
                    PersonalController.this.showReplyMessages(true);
                } else {
                    PersonalController.this.showPushMessages(true);
                }
            }
        });
        (this.mCashHintView = new TextView(this.getContext()) {
            // Placed by hand on each changed layout. The left edge sits 20 dp left of the cash
            // counter's centre, and the bottom sits 10 dp below the header; the second layout call
            // overrides the parent's placement. Example: cash spanning x 100..300 with 20 dp = 40
            // px gives left = 160.
            protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
                super.onLayout(changed, l, t, r, b);
                if (changed) {
                    final int left = (PersonalController.this.mCashView.getLeft() + PersonalController.this.mCashView.getRight()) / 2 - UiUtils.dip2px(this.getContext(), 20.0f);
                    final int right = left + PersonalController.this.mCashHintView.getMeasuredWidth();
                    final int bottom = PersonalController.this.mPersonalInfoView.getBottom() + UiUtils.dip2px(this.getContext(), 10.0f);
                    this.layout(left, bottom - PersonalController.this.mCashHintView.getMeasuredHeight(), right, bottom);
                }
            }
        }).setBackgroundResource(R.drawable.personal__personal_center_view__cash_hint_background);
        this.mCashHintView.setText(R.string.personal__account_summary_view__cash_hint);
        this.mCashHintView.setTextSize(11.0f);
        this.mCashHintView.setGravity(Gravity.CENTER);
        this.mCashHintView.setTextColor(Color.WHITE);
        this.mCashHintView.setPadding(0, 0, 0, UiUtils.dip2px(this.getContext(), 6.0f));
        ((ViewGroup) this.getContentView()).addView(this.mCashHintView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Hidden until refreshCash finds canExtend true; INVISIBLE keeps it measured so onLayout
        // can place it.
        this.mCashHintView.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes the same listeners the first onActive registered, including the system-UI
     * conditioner, then closes every session still tracked in mRunningSessions.
     */
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        AccountManager.get().removeAccountListener(this);
        DkUserFavouriteManager.get().removeListener(this);
        DkCloudStatistics.get().removeStatisticsListener(this);
        MessageAssistant.get().removeMessageListener(this);
        FeedbackManager.get().removeListener(this);
        DkUserPurchasedBooksManager.get().removeListener(this);
        DkUserPurchasedFictionsManager.get().removeListener(this);
        DkUserReadBookManager.get().removeListener(this);
        DkUserPrivilegeManager.get().removeListener(this);
        DkUserShoppingCartManager.get().removeListener(this);
        DkUserReadingNotesManager.get().removeListener(this);
        NetworkMonitor.get().removeConnectStateListner(this);
        this.getContext().queryFeature(ReaderFeature.class).removeSystemUiConditioner(this);
        for (final WebSession webSession : this.mRunningSessions) {
            webSession.close();
        }
    }

    @Override
    public void onActive(final boolean first) {
        AutoLogManager.get().onView(this);
        // Registration happens only on the first activation and is undone in onDetachFromStub, so
        // repeated activations never register twice.
        if (first) {
            DkUserFavouriteManager.get().addListener(this);
            AccountManager.get().addAccountListener(this);
            DkCloudStatistics.get().addStatisticsListener(this);
            MessageAssistant.get().addMessageListener(this);
            FeedbackManager.get().addListener(this);
            DkUserPurchasedBooksManager.get().addListener(this);
            DkUserPurchasedFictionsManager.get().addListener(this);
            DkUserReadBookManager.get().addListener(this);
            DkUserPrivilegeManager.get().addListener(this);
            DkUserShoppingCartManager.get().addListener(this);
            DkUserReadingNotesManager.get().addListener(this);
            NetworkMonitor.get().addConnectStateListener(this);
            this.getContext().queryFeature(ReaderFeature.class).addSystemUiConditioner(this);
            DkReporter.get().trackChannel("expose", "pos:1053_6-123086*cnt:0_0", "92452_1053");
            DkReporter.get().trackChannel("expose", "pos:1053_7-129076*cnt:0_0", "92452_1053");
        }
        // While another page sits on top, activation skips the refresh, the reset and the hints;
        // they run when this page becomes active with nothing above it.
        if (this.mReaderFeature.getPageCount() > 0) {
            return;
        }
        // Visiting the page marks the task page as entered and zeroes the unseen-task count.
        PersonalPrefs.get().setEnteredTaskPage(true);
        DkUserTaskManager.get().setUnseenTaskCount(0);
        // Not forced, so online requests that are already running are kept rather than restarted.
        this.refreshAllData(false);
        this.getContentView().findViewById(R.id.personal__account_summary_view__scroller).scrollTo(0, 0);
        this.getContext().queryFeature(ReaderFeature.class).updateSystemUi(true);
        // Passing first means the event strip is fetched only on the first activation, and only if
        // it is still hidden.
        this.showHints(first);
    }

    public void onAccountLoginedTopHalf(final BaseAccount baseAccount) {
    }

    @Override
    public void onAccountLoginedBottomHalf(final BaseAccount baseAccount) {
        // A finished login redraws the header for that account, restarts all online requests and
        // reruns the hints with event loading allowed.
        this.showAccountInfo(baseAccount);
        this.refreshOnlineData(true);
        this.showHints(true);
    }

    @Override
    public void onAccountLogoff(final BaseAccount baseAccount) {
        // With no PersonalAccount left, the counters and dots are zeroed and the privilege line is
        // fed a fresh UserLimitedFree; otherwise cached values are redrawn. The online refresh is
        // forced in both cases.
        if (AccountManager.get().getAccount(PersonalAccount.class).isEmpty()) {
            this.showAccountInfo(null);
            this.showNotesCount(0);
            this.showWishCount(0);
            this.showReadBooksCount(0);
            this.showNewMessagesCount(0);
            this.showNewFeedbackCount(0);
            this.onPrivilegeChanged(new UserLimitedFree());
        } else {
            this.refreshLocalData();
        }
        this.refreshOnlineData(true);
    }

    @Override
    public void onAccountDetailChanged(final BaseAccount baseAccount) {
        // Null or empty accounts are ignored here; clearing the header is left to onAccountLogoff.
        if (baseAccount == null || baseAccount.isEmpty()) {
            return;
        }
        this.showAccountInfo(baseAccount);
    }

    @Override
    public void onConnectedStateChange(final NetworkMonitor networkMonitor) {
        // Reacts only to becoming connected, and only while active with no page above.
        if (!NetworkMonitor.get().isNetworkConnected()) {
            return;
        }
        if (!this.isActive() || this.mReaderFeature.getPageCount() > 0) {
            return;
        }
        // Not forced, so a reconnect does not restart requests that are still in flight.
        this.refreshAllData(false);
    }

    public void onDataUpdate() {
    }

    @Override
    public void onFavouriteChanged() {
        this.showWishCount();
    }

    @Override
    public void onBookFirstLoaded(DkUserReadBookManager.ReadBook[] books) {
        this.showReadBooksCount();
    }

    @Override
    public void onBookMoreLoaded(DkUserReadBookManager.ReadBook[] books) {
    }

    @Override
    public void onBookChanged() {
        this.showReadBooksCount();
    }

    @Override
    public void onMessageCountUpdate(final int count) {
        // The count argument is not used; the total comes from MessageAssistant.getMessageBoxCount
        // instead.
        this.showNewMessagesCount(MessageAssistant.get().getMessageBoxCount());
    }

    @Override
    public void onCloudBooksAdded(List<DkCloudStoreBook> books) {
    }

    @Override
    public void onFeedbackMessageCountChanged(final int count) {
        this.showNewFeedbackCount(count);
    }

    @Override
    public void onGiftBooksPulled() {
        // Every purchase-related callback recounts visible books plus visible fictions through
        // showPurchasedCount.
        this.showPurchasedCount();
    }

    @Override
    public void onCloudBooksChanged() {
        this.showPurchasedCount();
    }

    @Override
    public void onCloudBooksHided(final String[] array) {
        this.showPurchasedCount();
    }

    @Override
    public void onCloudFictionsAdded(List<DkCloudStoreBook> fictions) {
    }

    @Override
    public void onCloudFictionsChanged() {
        this.showPurchasedCount();
    }

    @Override
    public void onCloudFictionsHided(final String[] array) {
        this.showPurchasedCount();
    }

    @Override
    public void onCloudAnnotationCountChanged() {
        this.showNotesCount();
    }

    @Override
    public void onBookCloudAnnotationCountChanged(DkCloudNoteBookInfo noteBookInfo) {
        this.showNotesCount();
    }

    @Override
    public void onBookCloudAnnotationDeleted(String bookId, DkCloudAnnotation[] annotations) {
        this.showNotesCount();
    }

    @Override
    public void onStateChange(DkUserShoppingCartManager.ShoppingCartState state) {
        this.showShoppingCartDot();
    }

    @Override
    public void onPrivilegeChanged(final UserLimitedFree userLimitedFree) {
        this.showPrivilegeTimeLeft(userLimitedFree);
    }

    @Override
    public void onPurchasedDotVisibilityChange(final boolean isShow) {
        this.updatePurchasedDot(isShow);
    }

    @Override
    public void chooseStatusBarStyle(final Optional<Boolean> optional) {
        // A value is set only while this page is active; otherwise the optional is left untouched.
        if (this.isActive()) {
            // True once the header has scrolled under the band and the band is partly white, false
            // while the band is fully transparent.
            if (this.mGrayHeight < this.mHeaderPadding) {
                optional.setValue(true);
            } else {
                optional.setValue(false);
            }
        }
    }

    @Override
    public void chooseNavigationBarColor(Optional<Integer> optional) {
    }

    @Override
    public void chooseNavigationBarMode(Optional<SystemUiMode> optional) {
    }

    public void onAutoLoginCancel() {
        // showHints returns early while auto login is pending with a system account present.
        // Cancelling that login reruns the hints with event loading allowed.
        this.showHints(true);
    }

    private void refreshOnlineData(final boolean force) {
        // A non-forced call does nothing while any tracked session is running. Otherwise all
        // tracked sessions are closed before the four requests start again; the event strip is not
        // part of this set.
        if (this.mRunningSessions.size() > 0 && !force) {
            return;
        }
        for (final WebSession webSession : this.mRunningSessions) {
            webSession.close();
        }
        this.refreshCoupon();
        this.refreshCash();
        this.refreshReward();
        this.refreshRechargeState();
    }

    /**
     * Reads only values the managers already hold, so it starts no requests and updates the views
     * at once.
     */
    private void refreshLocalData() {
        this.showNotesCount();
        this.showWishCount();
        this.showReadBooksCount();
        this.showPurchasedCount();
        this.showShoppingCartDot();
        this.showPurchasedDot();
        this.onMessageCountUpdate(MessageAssistant.get().getMessageBoxCount());
        this.onFeedbackMessageCountChanged(FeedbackManager.get().getMessageCount());
        this.onPrivilegeChanged(DkUserPrivilegeManager.get().getUserLimitedTime());
        this.showAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
    }

    /**
     * Order: the online requests start first, then the privilege manager refreshes, then cached
     * values are drawn. Privilege changes reach onPrivilegeChanged because this controller is
     * registered with that manager.
     */
    private void refreshAllData(final boolean force) {
        this.refreshOnlineData(force);
        DkUserPrivilegeManager.get().refresh();
        this.refreshLocalData();
    }

    private void showNotesCount() {
        this.showNotesCount((int) DkUserReadingNotesManager.get().getNoteCount());
    }

    private void showWishCount() {
        this.showWishCount(DkUserFavouriteManager.get().getFavouriteSize());
    }

    private void showReadBooksCount() {
        this.showReadBooksCount((int) DkCloudStatistics.get().getTotalReadingBooks());
    }

    private void showPurchasedCount() {
        // Visible purchased books plus visible fictions; for example, 3 books and 2 fictions show
        // 5.
        this.showPurchasedCount(DkUserPurchasedBooksManager.get().getVisibleBookEssentials().size() + DkUserPurchasedFictionsManager.get().getVisibleFictionEssentials().size());
    }

    private void showShoppingCartDot() {
        // The dot shows for every cart state except NoneCartState.
        this.updateCartDot(!(DkUserShoppingCartManager.get().getState() instanceof DkUserShoppingCartManager.NoneCartState));
    }

    private void showPurchasedDot() {
        this.updatePurchasedDot(PersonalPrefs.get().getShowPurchasedDot());
    }

    /**
     * A count shows only when it is positive and either force is set or a user account exists.
     * Example: 4 with no user account and force false stays invisible, and 0 is always hidden.
     */
    private void showSummaryViewCount(final TextView textView, final int count, final boolean force) {
        if ((force || AccountManager.get().hasUserAccount()) && count > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText((CharSequence) String.valueOf(count));
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    private void showPageWithAccount(final boolean halfPage, final Callable<Controller> callable) {
        // An empty PersonalAccount is routed through the login flow before the page is built.
        if (AccountManager.get().getAccount(PersonalAccount.class).isEmpty()) {
            this.showPageWithMiAccount(halfPage, callable);
            return;
        }
        try {
            this.showPage(callable.call(), halfPage, null);
        } catch (Throwable t) {
        }
    }

    /**
     * Exceptions thrown while building the page are swallowed, so a failing builder opens nothing.
     */
    private void showPage(final boolean halfPage, final Callable<Controller> callable) {
        try {
            this.showPage(callable.call(), halfPage, null);
        } catch (Throwable t) {
        }
    }

    /**
     * The page is built only after queryUserAccount succeeds; on error, a non-empty message is
     * toasted and nothing opens.
     */
    private void showPageWithMiAccount(final boolean halfPage, final Callable<Controller> callback) {
        AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                try {
                    PersonalController.this.showPage(callback.call(), halfPage, null);
                } catch (Throwable t) {
                }
            }

            @Override
            public void onQueryAccountError(final Account account, final String message) {
                if (!TextUtils.isEmpty(message)) {
                    DkToast.makeText(PersonalController.this.getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showPage(final Controller controller, final boolean halfPage, final Runnable runnable) {
        // A null controller is ignored. Each page opened here forces refreshAllData before it
        // detaches, so changes made on that page show when the user returns.
        if (controller != null) {
            controller.runBeforeDetach(new Runnable() {
                @Override
                public void run() {
                    PersonalController.this.refreshAllData(true);
                }
            });
            if (halfPage) {
                this.mReaderFeature.pushHalfPageSmoothly(controller, runnable);
            } else {
                this.mReaderFeature.pushPageSmoothly(controller, runnable);
            }
        }
    }

    private void showAccountInfo(final BaseAccount baseAccount) {
        final View viewById = this.findViewById(R.id.personal__account_summary_view__no_account);
        final View viewById2 = this.findViewById(R.id.personal__account_summary_view__mi_account);
        final ViewGroup viewGroup = (ViewGroup) viewById2.findViewById(R.id.personal__account_summary_view__mi_account_info);
        final ViewGroup viewGroup2 = (ViewGroup) viewById.findViewById(R.id.personal__account_summary_view__no_account_info);
        final TextView textView = (TextView) this.mMyPurchasedView.findViewById(R.id.personal__account_summary_view__my_purchased_label);
        // A null account maps to AccountType.NONE and takes the logged-out branch.
        final AccountType accountType = (baseAccount == null) ? AccountType.NONE : baseAccount.getAccountType();
        switch (accountType) {
            case XIAO_MI:
            case XIAOMI_GUEST:
                viewById.setVisibility(View.GONE);
                viewById2.setVisibility(View.VISIBLE);
                // The view is removed from the other container first and added only when it has no
                // parent, because Android's addView throws for a view that already has one.
                viewGroup2.removeView(this.mLimitedInfoView);
                if (this.mLimitedInfoView.getParent() == null) {
                    viewGroup.addView(this.mLimitedInfoView);
                }
                this.mMessageButtonView.setVisibility(View.VISIBLE);
                final String loginName = AccountManager.get().getAccount(PersonalAccount.class).getLoginName();
                final String aliasName = baseAccount.getAccountDetail().getAliasName();
                final String signature = baseAccount.getAccountDetail().getSignature();
                // The alias replaces the login name only when it is non-empty and differs from it.
                if (TextUtils.isEmpty(aliasName) || loginName.equals(aliasName)) {
                    this.mMiAliasNameView.setText(loginName);
                } else {
                    this.mMiAliasNameView.setText(aliasName);
                }
                if (TextUtils.isEmpty(signature)) {
                    this.mSignatureView.setText(this.getResources().getString(R.string.personal__account_summary_view__no_signature));
                } else {
                    this.mSignatureView.setText(signature);
                }
                // The header click is restored here because the logged-out branch clears it.
                this.mPersonalInfoView.setOnClickListener(this.mPersonalClickListener);
                textView.setText(R.string.personal__account_summary_view__my_purchased_and_cloud);
                this.mUserAvatarView.setMiAccount(baseAccount);
                break;
            default:
                viewById.setVisibility(View.VISIBLE);
                viewById2.setVisibility(View.GONE);
                viewGroup.removeView(this.mLimitedInfoView);
                if (this.mLimitedInfoView.getParent() == null) {
                    viewGroup2.addView(this.mLimitedInfoView);
                }
                final TextView loginTipView = (TextView) findViewById(R.id.personal__account_summary_view__login_tip);
                // When the check passes, the second login button shows, and exactly one of the two
                // last-login hints becomes visible.
                if (new WeixinFactory().build(PrivacyManager.get()).isWeiXinInstalled(getContext())) {
                    mWeChatLoginView.setVisibility(View.VISIBLE);
                    mLastLoginMiHint.setVisibility(View.GONE);
                    mLastLoginWxHint.setVisibility(View.GONE);
                    // "WX_LOGIN" shows the wx hint. Otherwise the mi hint shows the last-login
                    // text for "MI_LOCAL" or "MI_SYSTEM" and the click-to-login text for any other
                    // value.
                    if (TextUtils.equals("WX_LOGIN", AccountManager.get().getLastLoginType())) {
                        mLastLoginWxHint.setVisibility(View.VISIBLE);
                    } else {
                        mLastLoginMiHint.setVisibility(View.VISIBLE);
                        if (TextUtils.equals("MI_LOCAL", AccountManager.get().getLastLoginType())
                                || TextUtils.equals("MI_SYSTEM", AccountManager.get().getLastLoginType())) {
                            mLastLoginMiHint.setText(getString(R.string.personal__account_summary_view__last_login));
                        } else {
                            mLastLoginMiHint.setText(getString(R.string.personal__account_summary_view__click_login));
                        }
                    }
                    loginTipView.setTextSize(12);
                    loginTipView.setText(getString(R.string.personal__account_summary_view__login_tip));
                } else {
                    // Only the button and wx hint are hidden here; the mi hint keeps whatever
                    // visibility it already had, and only its text changes.
                    mWeChatLoginView.setVisibility(View.GONE);
                    mLastLoginWxHint.setVisibility(View.GONE);
                    mLastLoginMiHint.setText(getString(R.string.personal__account_summary_view__click_login));
                    loginTipView.setTextSize(14);
                    loginTipView.setText(getString(R.string.personal__account_summary_view__login_and_sync));
                }
                this.mMessageButtonView.setVisibility(View.VISIBLE);
                // Logged out, the header is not clickable; the login buttons take over.
                this.mPersonalInfoView.setOnClickListener((View.OnClickListener) null);
                textView.setText(R.string.personal__account_summary_view__my_purchased);
                this.mUserAvatarView.clearUser();
                break;
        }
    }

    private void showNotesCount(final int count) {
        this.showSummaryViewCount((TextView) this.findViewById(R.id.personal__account_summary_view__notes_count), count, false);
    }

    private void showWishCount(final int count) {
        this.showSummaryViewCount((TextView) this.findViewById(R.id.personal__account_summary_view__wish_count), count, false);
    }

    private void showReadBooksCount(final int count) {
        this.showSummaryViewCount((TextView) this.findViewById(R.id.personal__account_summary_view__read_books_count), count, false);
    }

    private void showPurchasedCount(final int count) {
        // The purchased count passes force, so it shows even without a user account.
        this.showSummaryViewCount((TextView) this.findViewById(R.id.personal__account_summary_view__purchased_count), count, true);
    }

    private void updateCartDot(final boolean show) {
        // INVISIBLE, not GONE, so the dot keeps its space.
        this.findViewById(R.id.personal__account_summary_view__shopping_cart_dot).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void updatePurchasedDot(final boolean show) {
        this.findViewById(R.id.personal__account_summary_view__purchased_dot).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void showSettings(final Controller controller, final Runnable runnable) {
        UmengManager.get().onEvent("V2_PERSONAL_HEADER_BUTTON", "Settings");
        this.showPage(((controller == null) ? new PersonalSettingsController(this.getContext()) : controller), true, runnable);

    }

    /**
     * Only a dot is shown; the number itself is never displayed.
     */
    private void showNewMessagesCount(final int count) {
        ((ImageView) this.mMessageButtonView.findViewById(R.id.personal__account_summary_view__unread_message_count_image)).setVisibility((count > 0) ? View.VISIBLE : View.INVISIBLE);
    }

    private void showNewFeedbackCount(final int count) {
        ((ImageView) this.mSettingButtonView.findViewById(R.id.personal__account_summary_view__unread_feedback_count_image)).setVisibility((count > 0) ? View.VISIBLE : View.INVISIBLE);
    }

    private void showPushMessages(final boolean b) {
        // MessageController gets false here and true from showReplyMessages; the boolean parameter
        // of both helpers is not read.
        this.showPage(new MessageController(this.getContext(), false), true, null);
    }

    private void showReplyMessages(final boolean b) {
        this.showPage(new MessageController(this.getContext(), true), true, null);
    }

    private void showPrivilegeTimeLeft(final UserLimitedFree userLimitedFree) {
        // One timestamp is shared by every text below, so all remaining times are measured from
        // the same instant.
        final long currentTimeMillis = System.currentTimeMillis();
        final int privilegeCount = userLimitedFree.privilegeCount(currentTimeMillis);
        // No active privilege hides both the type line and the time line.
        if (privilegeCount == 0) {
            this.mLimitedTypeView.setVisibility(View.GONE);
            this.mLimitedTimeView.setVisibility(View.GONE);
        } else {
            String string = this.getSingleLimitedTypeText(userLimitedFree, currentTimeMillis);
            // With two or three privileges, the time line gets the more-privileges suffix, the
            // type line names the combination, and tapping the time line opens a dialog listing
            // each privilege.
            if (privilegeCount > 1) {
                string = string + "  " + this.getString(R.string.personal__account_summary_view__privilege_more);
                this.mLimitedTypeView.setVisibility(View.VISIBLE);
                this.mLimitedTypeView.setText(this.getLimitedTypeText(userLimitedFree, currentTimeMillis));
                // The listener captures currentTimeMillis, so the dialog measures remaining time
                // from when this method ran, not from the tap.
                this.mLimitedTimeView.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                    public void onClick(final View view) {
                        PersonalController.this.logUiClick();
                        final CommonDialogBox commonDialogBox = new CommonDialogBox(PersonalController.this.getContext());
                        commonDialogBox.setPrompt(PersonalController.this.getMultiLimitedTypeText(userLimitedFree, currentTimeMillis));
                        commonDialogBox.show();
                    }
                });
            } else {
                // With a single privilege, only the time line shows.
                this.mLimitedTypeView.setVisibility(View.GONE);
            }
            this.mLimitedTimeView.setVisibility(View.VISIBLE);
            this.mLimitedTimeView.setText((CharSequence) string);
        }
    }

    /**
     * Fiction is checked first, then book, then comic. The comic branch runs even when comic has
     * expired, and getLimitedText then yields an empty string for the non-positive remainder.
     */
    private String getSingleLimitedTypeText(final UserLimitedFree userLimitedFree, final long currentTimeMillis) {
        String s;
        if (userLimitedFree.mFictionLimitedTime > currentTimeMillis) {
            s = this.getLimitedText(R.string.personal__account_summary_view__serial_privilege_reminder, userLimitedFree.mFictionLimitedTime - currentTimeMillis);
        } else if (userLimitedFree.mBookLimitedTime > currentTimeMillis) {
            s = this.getLimitedText(R.string.personal__account_summary_view__pub_privilege_reminder, userLimitedFree.mBookLimitedTime - currentTimeMillis);
        } else {
            s = this.getLimitedText(R.string.personal__account_summary_view__comic_privilege_reminder, userLimitedFree.mComicLimitedTime - currentTimeMillis);
        }
        return s;
    }

    /**
     * Exactly three active privileges give the all-privileges text; otherwise the first matching
     * pair is named, and an empty string is returned when no pair matches.
     */
    private String getLimitedTypeText(final UserLimitedFree userLimitedFree, final long currentTimeMillis) {
        if (userLimitedFree.privilegeCount(currentTimeMillis) == 3) {
            return this.getString(R.string.personal__account_summary_view__all_privilege);
        }
        if (userLimitedFree.mFictionLimitedTime > currentTimeMillis && userLimitedFree.mBookLimitedTime > currentTimeMillis) {
            return this.getString(R.string.personal__account_summary_view__serial_pub_privilege);
        }
        if (userLimitedFree.mFictionLimitedTime > currentTimeMillis && userLimitedFree.mComicLimitedTime > currentTimeMillis) {
            return this.getString(R.string.personal__account_summary_view__serial_comic_privilege);
        }
        if (userLimitedFree.mBookLimitedTime > currentTimeMillis && userLimitedFree.mComicLimitedTime > currentTimeMillis) {
            return this.getString(R.string.personal__account_summary_view__pub_comic_privilege);
        }
        return "";
    }

    /**
     * Remaining time in milliseconds. Zero or less yields an empty string with no formatting.
     * Under a minute uses the 1-minute text. From one day up, a remainder over an hour is
     * appended. Example: 2 d 5 h is 190800000 ms, days is 2 and rest is 18000000, so the 5 h part is
     * appended; exactly 1 h is not.
     */
    private String getLimitedText(final int formatResId, final long timeLeft) {
        String string = "";
        if (timeLeft > 0L) {
            if (timeLeft < 60000L) {
                string = this.getContext().getString(R.string.personal__account_summary_view__privilege_1min);
            } else {
                final long days = timeLeft / 86400000L;
                string = ReaderUi.formatDuration(this.getContext(), timeLeft);
                if (days > 0L) {
                    final long rest = timeLeft - days * 86400000L;
                    if (rest > 3600000L) {
                        string += ReaderUi.formatDuration(this.getContext(), rest);
                    }
                }
            }
        }
        if (TextUtils.isEmpty(string)) {
            return string;
        }
        // The format resource receives the duration text as its argument.
        return String.format(this.getString(formatResId), string);
    }

    /**
     * Joins the non-empty fiction, book and comic texts in that order, with a blank line between
     * them. Example: fiction and comic active, book expired, gives fiction + "\n\n" + comic.
     */
    private String getMultiLimitedTypeText(final UserLimitedFree userLimitedFree, final long currentTimeMillis) {
        final String string = "";
        final String limitedText = this.getLimitedText(R.string.personal__account_summary_view__serial_privilege_reminder, userLimitedFree.mFictionLimitedTime - currentTimeMillis);
        final String limitedText2 = this.getLimitedText(R.string.personal__account_summary_view__pub_privilege_reminder, userLimitedFree.mBookLimitedTime - currentTimeMillis);
        final String limitedText3 = this.getLimitedText(R.string.personal__account_summary_view__comic_privilege_reminder, userLimitedFree.mComicLimitedTime - currentTimeMillis);
        String s = string;
        if (!TextUtils.isEmpty(limitedText)) {
            s = limitedText + "\n\n";
        }
        String string2 = s;
        if (!TextUtils.isEmpty(limitedText2)) {
            string2 = s + limitedText2;
            if (!TextUtils.isEmpty(limitedText3)) {
                string2 += "\n\n";
            }
        }
        String s2 = string2;
        if (!TextUtils.isEmpty(limitedText3)) {
            s2 = string2 + limitedText3;
        }
        return s2;
    }

    private void refreshRechargeState() {
        // The add-fund entry is shown only when a PersonalAccount exists, and its label is then
        // fetched.
        if (AccountManager.get().hasAccount(PersonalAccount.class)) {
            this.mAddFundView.setVisibility(View.VISIBLE);
            new PersonalSession() {
                final LoginAccountInfo mLoginAccountInfo = new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
                private WebQueryResult<Boolean> mHasRechargeCredit = new WebQueryResult<Boolean>();

                @Override
                protected void onSessionTry() throws Exception {
                    this.mHasRechargeCredit = new DkPersonalCenterService(this, this.mLoginAccountInfo).getRechargeState();
                }

                @Override
                protected void onSessionSucceeded() {
                    // The credit label needs the captured account to still pass isSameAccount, a
                    // status of 0 and a true value. Any other outcome, including session failure,
                    // shows the plain label.
                    if (PersonalPrefs.get().isSameAccount(this.mLoginAccountInfo) && this.mHasRechargeCredit.mStatusCode == 0 && this.mHasRechargeCredit.mValue) {
                        PersonalController.this.mAddFundView.setText(R.string.personal__account_summary_view__add_fund_credit);
                    } else {
                        PersonalController.this.mAddFundView.setText(R.string.personal__account_summary_view__add_fund);
                    }
                }

                @Override
                protected void onSessionFailed() {
                    PersonalController.this.mAddFundView.setText(R.string.personal__account_summary_view__add_fund);
                }
            }.open();
        } else {
            this.mAddFundView.setVisibility(View.GONE);
        }
    }

    private void refreshEventState() {
        // Not gated on an account and not part of refreshOnlineData; only showHints triggers it,
        // while the event strip is hidden.
        new PersonalSession() {
            final LoginAccountInfo mLoginAccountInfo = new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
            private WebQueryResult<List<PersonalCenterEvent>> mEventResult = new WebQueryResult<List<PersonalCenterEvent>>();

            @Override
            protected void onSessionTry() throws Exception {
                this.mEventResult = new DkPersonalCenterService(this, this.mLoginAccountInfo).getPersonalCenterEvent();
            }

            @Override
            protected void onSessionSucceeded() {
                // A non-empty list rebuilds the strip and hides the placeholder; an empty list or
                // a failed session shows the placeholder instead.
                if (!this.mEventResult.mValue.isEmpty()) {
                    PersonalController.this.mEventView.removeAllViews();
                    int index = 0;
                    final Iterator<PersonalCenterEvent> iterator = this.mEventResult.mValue.iterator();
                    while (iterator.hasNext()) {
                        // index is the event's position in the list and becomes part of its
                        // tracking key.
                        PersonalController.this.mEventView.addView(this.genEventView(index, iterator.next()));
                        ++index;
                    }
                    PersonalController.this.mEventPlaceHolder.setVisibility(View.GONE);
                    PersonalController.this.mEventView.setVisibility(View.VISIBLE);
                } else {
                    PersonalController.this.mEventPlaceHolder.setVisibility(View.VISIBLE);
                    PersonalController.this.mEventView.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onSessionFailed() {
                PersonalController.this.mEventPlaceHolder.setVisibility(View.VISIBLE);
                PersonalController.this.mEventView.setVisibility(View.GONE);
            }

            private View genEventView(final int index, final PersonalCenterEvent personalCenterEvent) {
                final ImageView imageView = new ImageView(PersonalController.this.getContext());
                if (!TextUtils.isEmpty(personalCenterEvent.contentDescription)) {
                    imageView.setContentDescription(personalCenterEvent.contentDescription);
                }
                // The image is loaded through Glide with the application context, not this page's
                // context.
                Glide.with(PersonalController.this.getContext().getApplicationContext()).load(personalCenterEvent.imgUrl).into(imageView);
                PersonalController.this.runAfterActive(new Runnable() {
                    @Override
                    public void run() {
                        // The slot index goes into the position key, so exposure and click
                        // events for the same slot share one key. Exposure is deferred until this
                        // controller is active.
                        DkReporter.get().trackChannel("expose", "pos:1053_1-125411.0_" + index + "-0*cnt:0_0", "92452_1053");
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        DkReporter.get().trackChannel("click", "pos:1053_1-125411.0_" + index + "-0*cnt:0_0", "92452_1053");
                        final StorePageController controller = new StorePageController(PersonalController.this.getContext());
                        controller.loadUrl(personalCenterEvent.actionUrl);
                        // pushPage is called directly, so unlike showPage no refresh runs when the
                        // event page detaches.
                        PersonalController.this.mReaderFeature.pushPage(controller);
                    }
                });
                return (View) imageView;
            }
        }.open();
    }

    private void refreshReward() {
        if (AccountManager.get().hasAccount(PersonalAccount.class)) {
            new PersonalSession() {
                final LoginAccountInfo loginAccountInfo = new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
                int rewardCount = 0;
                private WebQueryResult<Integer> mRewardResult = null;

                @Override
                protected void onSessionTry() throws Exception {
                    this.mRewardResult = new DkPersonalCenterService(this, this.loginAccountInfo).getRealAssets();
                }

                @Override
                protected void onSessionSucceeded() {
                    // The count stays 0 unless the captured account still matches and the status
                    // is 0. Failure shows the same label with the current count, which is 0.
                    if (PersonalPrefs.get().isSameAccount(this.loginAccountInfo) && this.mRewardResult.mStatusCode == 0) {
                        this.rewardCount = this.mRewardResult.mValue;
                    }
                    PersonalController.this.mRewardView.setText((CharSequence) (PersonalController.this.getString(R.string.personal__account_summary_view__my_reward) + this.rewardCount));
                }

                @Override
                protected void onSessionFailed() {
                    PersonalController.this.mRewardView.setText((CharSequence) (PersonalController.this.getString(R.string.personal__account_summary_view__my_reward) + this.rewardCount));

                }
            }.open();
        } else {
            // Without a PersonalAccount no request is made and the label shows 0.
            this.mRewardView.setText((CharSequence) (this.getString(R.string.personal__account_summary_view__my_reward) + 0));
        }
    }

    private void refreshCash() {
        if (AccountManager.get().hasAccount(PersonalAccount.class)) {
            new PersonalSession() {
                final LoginAccountInfo loginAccountInfo = new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
                int cashCount = 0;
                boolean canExtend = false;
                private WebQueryResult<Pair<Boolean, Integer>> mCashResult = null;

                @Override
                protected void onSessionTry() throws Exception {
                    this.mCashResult = new DkPersonalCenterService(this, this.loginAccountInfo).getUserCash();
                }

                @Override
                protected void onSessionSucceeded() {
                    // second carries the cash count and first the canExtend flag.
                    if (PersonalPrefs.get().isSameAccount(this.loginAccountInfo) && this.mCashResult.mStatusCode == 0) {
                        this.cashCount = this.mCashResult.mValue.second;
                        this.canExtend = this.mCashResult.mValue.first;
                    }
                }

                // The label and hint are applied at close with whatever the fields hold: the
                // defaults 0 and false unless a successful, same-account result stored newer
                // values. The super call is what removes this session from mRunningSessions.
                @Override
                protected void onSessionClosed() {
                    super.onSessionClosed();
                    PersonalController.this.mCashView.setText((CharSequence) (PersonalController.this.getString(R.string.personal__account_summary_view__my_cash) + this.cashCount));
                    if (this.canExtend) {
                        PersonalController.this.mCashHintView.setVisibility(View.VISIBLE);
                    } else {
                        PersonalController.this.mCashHintView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                protected void onSessionFailed() {

                }
            }.open();
        } else {
            this.mCashView.setText((CharSequence) (this.getString(R.string.personal__account_summary_view__my_cash) + 0));
            this.mCashHintView.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshCoupon() {
        if (AccountManager.get().hasAccount(PersonalAccount.class)) {
            new PersonalSession() {
                final LoginAccountInfo loginAccountInfo = new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
                int couponCount = 0;
                private WebQueryResult<Integer> mResult = null;
                private WebQueryResult<Integer> mCouponResult = null;

                @Override
                protected void onSessionTry() throws Exception {
                    final DkPersonalCenterService dkPersonalCenterService = new DkPersonalCenterService(this, this.loginAccountInfo);
                    final List<Integer> list = new ArrayList<Integer>();
                    list.add(2);
                    // Two queries run in one session. Each result is added only when its status is
                    // 0, so 3 from assets and 2 from book coupons show 5, and a mismatched account
                    // shows 0.
                    this.mResult = dkPersonalCenterService.getUserAssets(-1, list);
                    this.mCouponResult = dkPersonalCenterService.getBookCoupon();
                }

                @Override
                protected void onSessionSucceeded() {
                    if (PersonalPrefs.get().isSameAccount(this.loginAccountInfo)) {
                        if (this.mResult.mStatusCode == 0) {
                            this.couponCount += this.mResult.mValue;
                        }
                        if (this.mCouponResult.mStatusCode == 0) {
                            this.couponCount += this.mCouponResult.mValue;
                        }
                    }
                    PersonalController.this.mCouponView.setText((CharSequence) (PersonalController.this.getString(R.string.personal__account_summary_view__my_coupon) + this.couponCount));
                }

                @Override
                protected void onSessionFailed() {
                    PersonalController.this.mCouponView.setText((CharSequence) (PersonalController.this.getString(R.string.personal__account_summary_view__my_coupon) + this.couponCount));

                }
            }.open();
        } else {
            this.mCouponView.setText((CharSequence) (this.getString(R.string.personal__account_summary_view__my_coupon) + 0));
        }
    }

    public void backToTopSmoothly() {
        // Scrolls the content back to the top with a scaled duration.
        this.mContentScrollerView.scrollSmoothlyTo(0, 0, UiUtils.getScaledDuration(1), null, null);
    }

    /**
     * Every online request that refreshOnlineData starts uses this base, which keeps
     * mRunningSessions in step with the open sessions.
     */
    private abstract class PersonalSession extends WebSession {
        PersonalSession() {
            super(DkSessionConfig.VALUE);
        }

        @Override
        protected void onSessionOpen() {
            PersonalController.this.mRunningSessions.add(this);
        }

        /**
         * Subclasses that override onSessionClosed must call super, as refreshCash does, or the
         * session stays listed and later non-forced refreshes are skipped.
         */
        @Override
        protected void onSessionClosed() {
            PersonalController.this.mRunningSessions.remove(this);
        }
    }

    private void showHints(final boolean refreshEvent) {
        MiSdkManager.get(getContext()).hasSystemAccount(new ParamRunnable<Boolean>() {
            @Override
            public void run(Boolean hasSystemAccount) {
                MiAccount miAccount = AccountManager.get().getAccount(MiAccount.class);
                // Everything is skipped while no MiAccount is logged in, auto login is on and a
                // system account exists; onAutoLoginCancel calls showHints(true) again.
                if ((miAccount == null || miAccount.isEmpty())
                        && DkApp.get().getAutoLogin() && hasSystemAccount) {
                    return;
                }

                // The last step in the chain: it fetches the event strip only when refreshEvent is
                // set and the strip is still hidden.
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mEventView.getVisibility() == View.GONE && refreshEvent) {
                            refreshEventState();
                        }
                    }
                };
                // The purchased hint comes first, then the idea hint, then the event step. Each
                // later step runs from the previous popup's detach through runBeforeDetach.
                if (ReaderEnv.get().getShowPurchasedHint() == 1) {
                    showPurchasedHint(new Runnable() {
                        @Override
                        public void run() {
                            if (ReaderEnv.get().getShowIdeaHint()) {
                                showIdeaHints(runnable);
                            } else {
                                runnable.run();
                            }
                        }
                    });
                } else if (ReaderEnv.get().getShowIdeaHint()) {
                    showIdeaHints(runnable);
                } else {
                    runnable.run();
                }
            }
        });
    }

    private void showPurchasedHint(final Runnable runnable) {
        UiUtils.runAfterLayout(getContentView(), new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                Rect localRect = new Rect();
                boolean empty = !mMyPurchasedView.getGlobalVisibleRect(rect);
                // The hint shows only when the purchased row is fully visible and no page is
                // pushed on top. Otherwise it returns without running the runnable, so the idea
                // hint and event step are skipped for this call.
                if (!mMyPurchasedView.getLocalVisibleRect(localRect) || empty || localRect.height() != mMyPurchasedView.getHeight() || mReaderFeature.getPageCount() != 0) {
                    return;
                }
                showPurchasedHint(rect, runnable);
            }
        });
    }

    private void showIdeaHints(final Runnable runnable) {
        UiUtils.runAfterLayout(getContentView(), new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                Rect localRect = new Rect();
                boolean empty = !mIdeasView.getGlobalVisibleRect(rect);
                // Same full-visibility and no-page checks as the purchased hint, applied to the
                // notes row.
                if (!mIdeasView.getLocalVisibleRect(localRect) || empty || localRect.height() != mIdeasView.getHeight() || mReaderFeature.getPageCount() != 0) {
                    return;
                }
                showIdeaHints(rect, runnable);
            }
        });
    }

    private void logUmengEvent(String eventName) {
        // Each tracked click is also reported through logUiClick, then counted under
        // PERSONAL_CENTER_CLICK with the given name.
        logUiClick();
        UmengManager.get().onEvent("PERSONAL_CENTER_CLICK", eventName);
    }

    private void logUiClick() {
        // The click is reported with the stored user tag from PersonalPrefs.
        DkReporter.get().logUiClick("personal", PersonalPrefs.get().getUserTag());
    }

    private void showPurchasedHint(final Rect rect, final Runnable runnable) {
        final Controller controller = new Controller(getContext());
        // Detaching this popup runs the next step of the hint chain.
        controller.runBeforeDetach(runnable);
        // Paints white, then redraws the purchased row on top, so the row appears unmasked through
        // the dark overlay.
        View snap = new View(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                canvas.drawColor(Color.WHITE);
                mMyPurchasedView.draw(canvas);
            }
        };
        final ImageView arrowView = new ImageView(getContext());
        final ImageView textView = new ImageView(getContext());
        FrameLayout maskView = new FrameLayout(getContext()) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                // The snapshot sits at the row's vertical rect. The arrow starts 78 dp from the
                // left, 5 dp above the snapshot, and the text image sits 5 dp right of the arrow
                // and 5 dp above it.
                snap.layout(left, rect.top, right, rect.bottom);
                int leftInset = UiUtils.dip2px(getContext(), 78);
                int textMargin = UiUtils.dip2px(getContext(), 5);
                arrowView.layout(left + leftInset, snap.getTop() - arrowView.getMeasuredHeight() - textMargin, leftInset + arrowView.getMeasuredWidth(), snap.getTop() - textMargin);
                textView.layout(arrowView.getRight() + textMargin, arrowView.getTop() - textView.getMeasuredHeight() - textMargin, arrowView.getRight() + textView.getMeasuredWidth() + textMargin, arrowView.getTop() - textMargin);
            }
        };
        // Alpha 179 of 255 gives a black mask at about 70 percent opacity.
        maskView.setBackgroundColor(Color.argb(179, 0, 0, 0));
        maskView.addView(snap, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rect.height()));
        arrowView.setScaleType(ImageView.ScaleType.CENTER);
        arrowView.setImageResource(R.drawable.personal__purchased_view__hint_arrow);
        maskView.addView(arrowView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setScaleType(ImageView.ScaleType.CENTER);
        textView.setImageResource(R.drawable.personal__purchased_view__hint_text);
        maskView.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the mask detaches the popup, which runs the runnable
                // registered with runBeforeDetach.
                controller.requestDetach();
            }
        });
        controller.setContentView(maskView);
        getContext().queryFeature(ReaderFeature.class).showPopup(controller);
        // The flag is reset once the hint is shown, so later showHints calls skip it while the
        // flag stays 0.
        ReaderEnv.get().setShowPurchasedHint(0);
    }

    private void showIdeaHints(final Rect rect, final Runnable runnable) {
        final Controller controller = new Controller(getContext());
        controller.runBeforeDetach(runnable);
        final ImageView imageView = new ImageView(getContext());
        FrameLayout frameLayout = new FrameLayout(getContext()) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right,
                                    int bottom) {
                // The hint image sits 3 dp from the left edge, with its bottom 6 dp below the
                // notes row's bottom.
                imageView.layout(left + UiUtils.dip2px(getContext(), 3), rect.bottom - imageView.getMeasuredHeight() + UiUtils.dip2px(getContext(), 6), imageView.getMeasuredWidth() + UiUtils.dip2px(getContext(), 3), rect.bottom + UiUtils.dip2px(getContext(), 6));
            }
        };
        frameLayout.setBackgroundColor(Color.argb(179, 0, 0, 0));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.personal__ideas_view__hint);
        frameLayout.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.requestDetach();
            }
        });
        controller.setContentView(frameLayout);
        getContext().queryFeature(ReaderFeature.class).showPopup(controller);
        // Cleared after showing, so the idea hint appears only while the flag is true.
        ReaderEnv.get().setShowIdeaHint(false);
    }
}
