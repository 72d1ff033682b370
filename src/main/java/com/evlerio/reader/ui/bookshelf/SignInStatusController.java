/*
 * Shows the sign-in status page. A row of daily markers is built from the stored sign-in state,
 * and below it sits a web page of tasks held by AdWallController. A painted strip covers the
 * status bar, and its tinted part shrinks as the content scrolls. When SignInManager reports a
 * sign-in, showSignInDialog waits for a check-in ad from the task page, or gives up after
 * CHECKIN_AD_QUERY_TIME, then builds a SignInResultController popup whose buttons depend on the
 * missed-day and lottery state. Tapping a missed day opens ResignDialog, whose payment choice goes
 * through PaymentMethodChooser before reSignIn opens a store page that waits for a recharge
 * callback. Listeners are added in onActive and onAttachToStub and removed in onDetachFromStub.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.WebpageView;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.SignInDialogContainer;
import com.evlerio.reader.domain.bookshelf.SignInManager;
import com.evlerio.reader.domain.cloud.DkSharedStorageManager;
import com.evlerio.reader.domain.cloud.DkUserTaskManager;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkSignInReward;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.general.CommonDialogBox;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.personal.StatusBarController;
import com.evlerio.readercore.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listens to SignInManager for sign-in results and view refreshes, and to AccountManager for login
 * changes, which rebuild the task page.
 */
public class SignInStatusController extends StatusBarController implements SignInManager.SignInListener, SignInDialogContainer, AccountListener {
    /**
     * Payment identifiers compared in initPaymentView and stored in shared storage under
     * "paymentName".
     */
    private static final String WXPAY = "WXPAY";
    private static final String NORLATIX = "NORLATIX";
    private static final String ALIPAY = "ALIPAY_MOBILE";
    /**
     * In dp. initTaskView subtracts it twice from the screen height to get the task area's
     * starting height, before the page reports its real height.
     */
    private static final int NATIVE_VIEW_HEIGHT = 145;
    /**
     * Milliseconds showSignInDialog waits for a checkinAdSuccess event before showing the result
     * without an ad.
     */
    private static final long CHECKIN_AD_QUERY_TIME = 1000L;

    /**
     * Ad offer shown in the result popup. It is built from the task page's checkinAdSuccess
     * payload, or empty when the wait times out.
     */
    private class CheckinAdInfo {
        private boolean mUsed = false;
        private final String mAdInfo;
        private final int mAdType;
        private final int mAdValue;

        /**
         * Empty placeholder: type 0, empty info and value 0 make isValid false, so no ad button is
         * offered.
         */
        CheckinAdInfo() {
            mAdInfo = "";
            mAdType = 0;
            mAdValue = 0;
        }

        CheckinAdInfo(String adInfo, int adType, int adValue) {
            mAdInfo = adInfo;
            mAdType = adType;
            mAdValue = adValue;
        }

        public String getAdInfo() {
            return mAdInfo;
        }

        public int getAdType() {
            return mAdType;
        }

        public int getAdValue() {
            return mAdValue;
        }

        /**
         * Only types 1 and 2 count, with non-empty info, a positive value, and not yet used.
         * setAdButton picks the download text for type 2 and the video text otherwise.
         */
        public boolean isValid() {
            return (mAdType == 2 || mAdType == 1) && !TextUtils.isEmpty(mAdInfo) && mAdValue > 0 && !mUsed;
        }

        /**
         * Set when the ad button is tapped. mCheckinAdInfo stays non-null after that, so later
         * popups see isValid false and skip the ad.
         */
        public void setAdUsed(boolean used) {
            mUsed = used;
        }
    }

    /**
     * Null until the first ad event or timeout. Once set, showSignInDialog shows results at once
     * instead of waiting.
     */
    private CheckinAdInfo mCheckinAdInfo = null;
    /**
     * Pending popup display. Both the timeout runnable and the ad event run it and then clear it,
     * so whichever comes first shows the popup and the other finds null.
     */
    private Runnable mCheckinAdRunnable = null;

    private final AccountManager mAccountManager;
    private final SignInManager mSignInManager;
    private final ReaderFeature mReaderFeature;
    private final View mSignInLayout;
    private final LinearLayout mSignInInfoView;
    private final View mStatusBarView;
    private final ViewGroup mTaskView;
    private final LinearScrollView mContentView;
    /**
     * Replaced as a whole by initTaskView on account changes, so hold no reference to an old
     * instance.
     */
    private AdWallController mTaskController;
    /**
     * Sign-in state read from PersonalPrefs by refreshView; fillSignInStatusView and
     * showResignDialog read it.
     */
    private boolean[] mSignStatus;
    /**
     * One-based index of today's slot: signStatus[today - 1] is today's entry.
     */
    private int mToday;
    private boolean mLottery;
    /**
     * Height of the status bar strip, re-read from the theme on each attach.
     */
    private int mHeaderPadding;
    /**
     * How many pixels from the top of the strip are tinted; the rest is white. onScroll recomputes
     * it.
     */
    private int mGrayHeight;

    /**
     * The views must be looked up before initTaskView and refreshView run, since both fill them.
     * The strip is added after the content so the FrameLayout draws it on top.
     */
    public SignInStatusController(ManagedContextBase context) {
        super(context, true);
        mAccountManager = AccountManager.get();
        mSignInManager = SignInManager.get();
        mReaderFeature = getContext().queryFeature(ReaderFeature.class);
        FrameLayout rootView = new FrameLayout(getContext());
        mContentView = (LinearScrollView) LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__sign_in_status_view, null);
        setContentView(rootView);
        rootView.addView(mContentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        PageHeaderView header = (PageHeaderView) findViewById(R.id.bookshelf__sign_in_status_view__header);
        header.setBackgroundColor(Color.TRANSPARENT);
        header.setTitleTextColor(Color.parseColor("#333333"));
        header.setBottomLineColor(Color.TRANSPARENT);
        header.setCenterTitle(R.string.bookshelf__sign_in_status_view__title);
        mSignInLayout = findViewById(R.id.bookshelf__sign_in_status_view__info_layout);
        mSignInInfoView = (LinearLayout) findViewById(R.id.bookshelf__sign_in_status_view__sign_in_area);
        mTaskView = (ViewGroup) findViewById(R.id.bookshelf__sign_in_status_view__task_container);
        initTaskView();
        refreshView();
        mHeaderPadding = ManagedContext.of(getContext()).queryFeature(ThemeFeature.class).getTheme().getPageHeaderPaddingTop();
        mGrayHeight = mHeaderPadding;
        // Covers the status bar area: tinted down to mGrayHeight, white below it.
        mStatusBarView = new View(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Forces the strip's height to mHeaderPadding whatever the parent offers, so a
                // later change of mHeaderPadding plus requestLayout resizes it.
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(mHeaderPadding, MeasureSpec.EXACTLY));
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // Borrowed from a shared pool and released at the end of onDraw.
                Rect tempRect = UiUtils.tempRects.acquire();
                tempRect.set(0, 0, getMeasuredWidth(), mGrayHeight);
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#fff4eb"));
                canvas.drawRect(tempRect, paint);
                paint.setColor(Color.WHITE);
                tempRect.top = mGrayHeight;
                tempRect.bottom = getMeasuredHeight();
                canvas.drawRect(tempRect, paint);
                UiUtils.tempRects.release(tempRect);
            }
        };
        rootView.addView(mStatusBarView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                mHeaderPadding));

        mContentView.setOnScrollListener(new Scrollable.OnScrollListener() {
            @Override
            public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState oldState, Scrollable.ScrollState newState) {
                // Lets the task page know scrolling has stopped so it can react to the new
                // viewport.
                if (newState == Scrollable.ScrollState.IDLE) {
                    mTaskController.notifyScrollEnd();
                }
            }
            @Override
            public void onScroll(Scrollable view, boolean dueToUserScroll) {
                // Ignores scrolls not made by the user, and any scroll before the strip has been
                // laid out, when its height is still 0.
                if (!dueToUserScroll || mStatusBarView.getHeight() == 0) {
                    return;
                }
                // Pixels of content below the sign-in area that have scrolled under the strip.
                // Example: strip 60, sign-in area 400, viewport top 380 gives 380+60-400 = 40
                // outside, so grayHeight = 20; at top 400 or more the strip is all white.
                int pixelsOutside = Math.max(0, view.getViewportBounds().top + mStatusBarView.getHeight() - mSignInLayout.getHeight());
                int grayHeight = Math.max(mStatusBarView.getHeight() - pixelsOutside, 0);
                // Redraws only when the tinted height changes, to avoid repainting on every scroll
                // event.
                if (mGrayHeight != grayHeight) {
                    mGrayHeight = grayHeight;
                    mStatusBarView.invalidate();
                }
            }
        });
    }

    /**
     * Opens a store page at the resign URL for the given amount. ResignDialog passes count * 10 as
     * the amount. The account is handed to SignInManager first so that later success handling has
     * it.
     */
    public void reSignIn(int amount) {
        mSignInManager.setAccountInfo(new LoginAccountInfo(mAccountManager.getAccount(PersonalAccount.class)));
        final StorePageController pageController = new StorePageController(getContext()) {
            @Override
            protected boolean broadcastEvent(String method, final String param) {
                // After the front end reports a recharge, the arrived flag is cleared and a
                // progress dialog is shown. If nothing sets the flag within 5000 ms, this code
                // reports success itself with reSignInSucceed(null).
                if (method.equals("rechargeSingleSucceed")) {
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            Debugger.get().printLine(LogLevel.EVENT, "resign_event", "receive_frontend_callback");
                            PersonalPrefs.get().setIsMessageArrived(false);
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    mSignInManager.showProgressDialog();
                                }
                            });
                            MainThread.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    if (!PersonalPrefs.get().getIsMessageArrived()) {
                                        Debugger.get().printLine(LogLevel.EVENT, "resign_event", "no pass through message, notify by client");
                                        mSignInManager.reSignInSucceed(null);
                                        // When the app is not in the foreground, the user task
                                        // manager is also told, since the page may not be visible.
                                        if (DkApp.get().getRunningState() != ManagedApp.RunningState.FOREGROUND) {
                                            DkUserTaskManager.get().notifyReSignDone("");
                                        }
                                        // Marks the result as delivered, so this fallback and any
                                        // later pass-through handling see the same state.
                                        PersonalPrefs.get().setIsMessageArrived(true);
                                    }
                                }
                            }, 5000);
                        }
                    });
                }
                // Every event, handled or not, still reaches the store page's own handling.
                return super.broadcastEvent(method, param);
            }
        };
        pageController.loadUrl(DkServerUriConfig.get().getResignUrl(amount));
        mReaderFeature.pushFloatingPage(pageController);
    }

    @Override
    public void showSignInDialog(final boolean[] signStatus, final int today, final List<DkSignInReward> rewards, final boolean lottery, final boolean bigReward, final boolean resign) {
        // The first result waits up to CHECKIN_AD_QUERY_TIME for an ad. If several results arrive
        // inside that window, each call overwrites the runnable, and the first timer to fire shows
        // only the latest one.
        if (mCheckinAdInfo == null) {
            mCheckinAdRunnable = new Runnable() {
                @Override
                public void run() {
                    showSignInResultView(signStatus, today, rewards, lottery, bigReward, resign);
                }
            };
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    // Null here means the ad event has already shown the popup, so the timeout
                    // does nothing.
                    if (mCheckinAdRunnable != null) {
                        // An empty ad makes the popup skip its ad button, and a non-null value
                        // stops later calls from waiting.
                        mCheckinAdInfo = new CheckinAdInfo();
                        mCheckinAdRunnable.run();
                        mCheckinAdRunnable = null;
                    }
                }
            }, CHECKIN_AD_QUERY_TIME);
        }
        else {
            showSignInResultView(signStatus, today, rewards, lottery, bigReward, resign);
        }
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // First activation only: closes the progress dialog left from starting a sign-in and
        // reports exposure of the page's two tracked positions.
        if (firstTime) {
            SignInManager.get().hideProgressDialog();
            DkReporter.get().trackChannel("expose", "pos:1053_4-125961.1082_0-125962*cnt:0_0", "92452_1053");
            DkReporter.get().trackChannel("expose", "pos:1053_4-125961.1082_1-125963*cnt:0_0", "92452_1053");
        }
        // Viewing the page clears the unseen task count on every activation; onDetachFromStub
        // removes the listener added here.
        DkUserTaskManager.get().setUnseenTaskCount(0);
        SignInManager.get().addListener(this);
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Reloads the state from prefs and scrolls back to the top, since both may be stale from
        // the last time the page was shown.
        refreshView();
        mContentView.scrollTo(0, 0);
        mHeaderPadding = ManagedContext.of(getContext()).queryFeature(ThemeFeature.class).getTheme().getPageHeaderPaddingTop();
        mGrayHeight = mHeaderPadding;
        // Needed so the strip's onMeasure picks up a theme padding that may have changed.
        mStatusBarView.requestLayout();
        AccountManager.get().addAccountListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        SignInManager.get().removeListener(this);
        // Asks the manager to refresh sign-in views elsewhere once this page is gone, passing true
        // for the refresh flag.
        mSignInManager.refreshSignView(true);
        AccountManager.get().removeAccountListener(this);
    }

    @Override
    protected void onActivityConfigurationChanged(Configuration newConfig) {
        super.onActivityConfigurationChanged(newConfig);
        // Reloads the task page so it can lay itself out for the new configuration.
        mTaskController.refresh();
    }

    @Override
    public void onAccountLoginedTopHalf(BaseAccount account) {

    }

    @Override
    public void onAccountLoginedBottomHalf(BaseAccount account) {
        // Login, logoff and detail changes all rebuild the task page, since its content is fetched
        // per account.
        initTaskView();
    }

    @Override
    public void onAccountLogoff(BaseAccount account) {
        initTaskView();
    }

    @Override
    public void onAccountDetailChanged(BaseAccount account) {
        initTaskView();
    }

    @Override
    public void onRefreshSignInView(boolean animation) {
        // The animation flag is ignored; the row is rebuilt from prefs.
        refreshView();
    }

    @Override
    public void onSignInSucceed(boolean[] signStatus, int today, List<DkSignInReward> rewards, boolean lottery, boolean bigReward, boolean resign) {
        // Sign-in results go through the ad wait in showSignInDialog rather than straight to the
        // popup.
        showSignInDialog(signStatus, today, rewards, lottery, bigReward, resign);
    }

    /**
     * Tears down any previous task controller in reverse order of setup: remove its view,
     * deactivate it, then drop it as a sub-controller. Then a fresh one is created, activated,
     * attached and loaded.
     */
    private void initTaskView() {
        if (mTaskController != null) {
            mTaskView.removeView(mTaskController.getContentView());
            deactivate(mTaskController);
            removeSubController(mTaskController);
        }
        // Provisional height until onPageHeightChange reports the page's size. Example: a 1920 px
        // screen at density 3 gives 1920 - 435 * 2 = 1050 px.
        setTaskViewHeight(UiUtils.getScreenHeight(getContext()) - UiUtils.dip2px(getContext(), NATIVE_VIEW_HEIGHT) * 2);
        mTaskController = new AdWallController(getContext());
        mTaskController.setHasTitle(false);
        addSubController(mTaskController);
        activate(mTaskController);
        mTaskView.addView(mTaskController.getContentView());
        mTaskController.loadUrl(DkServerUriConfig.get().getSignInTaskUrl());
    }

    /**
     * Row state always comes from PersonalPrefs here, then the row is rebuilt.
     */
    private void refreshView() {
        mSignStatus = PersonalPrefs.get().getSignInSituation();
        mToday = PersonalPrefs.get().getLastSignInIndex();
        mLottery = PersonalPrefs.get().getLottery();
        fillSignInStatusView();
    }

    /**
     * Both callers set mCheckinAdInfo before this runs, so it is never null here. The third line
     * and button are chosen first, then the reward lines, then the popup is shown and the row
     * refreshed. Here today is one-based, and signStatus[today - 1] needs today ≥ 1.
     */
    private void showSignInResultView(final boolean[] signStatus, final int today, final List<DkSignInReward> rewards, final boolean lottery, final boolean bigReward, final boolean resign) {
        final boolean adEnabled = mCheckinAdInfo.isValid();
        final SignInResultController controller = new SignInResultController(getContext());
        int firstColor = Color.parseColor("#ffffff");
        int thirdColor = Color.parseColor("#ffffff");

        // Sums reward values per name for the big-reward text. Example: ("coin","5") and
        // ("coin","3") become coin → 8. A value that is not an integer makes Integer.parseInt
        // throw out of this method.
        Map<String, Integer> rewardsMap = new HashMap<>();
        if (rewards != null) {
            for (int i = 0; i < rewards.size(); i++) {
                DkSignInReward reward = rewards.get(i);
                String name = reward.name();
                int value = Integer.parseInt(reward.value());
                if (rewardsMap.containsKey(name)) {
                    rewardsMap.put(name, rewardsMap.get(name) + value);
                } else {
                    rewardsMap.put(name, value);
                }
            }
        }

        // True exactly in the branches that call setOkButton. Later it decides whether the reward
        // text goes to the second line or into the ad area.
        final boolean shouldResign;
        // Number of missed days before today, as counted by SignInManager.
        int noSignCount = mSignInManager.calNoSignCount(signStatus, today);
        if (bigReward) {
            shouldResign = false;
            controller.setThirdLine(getString(R.string.bookshelf__sign_in_status_view__hint_big_reward), thirdColor);
        } else if (lottery) {
            shouldResign = true;
            controller.setThirdLine(getString(R.string.bookshelf__sign_in_status_view__hint_lottery), thirdColor);
            controller.setOkButton(getString(R.string.bookshelf__sign_in_status_view__goto_lottery), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.requestBack();
                    mSignInManager.lottery();
                }
            });
        } else if (noSignCount > 0) {
            // Last day, not yet signed, with missed days. Example: noSignCount 2 gives 7 - 2 - 1 =
            // 4 in the hint, and the button signs in.
            if (today == 7) {
                if (!signStatus[today - 1]) {
                    shouldResign = true;
                    controller.setThirdLine(String.format(getString(R.string.bookshelf__sign_in_status_view__hint_need_sign), 7 - noSignCount - 1), thirdColor);
                    controller.setOkButton(getString(R.string.bookshelf__sign_in_status_view__goto_sign), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            controller.requestBack();
                            mSignInManager.signIn();
                        }
                    });
                } else {
                    shouldResign = false;
                    // Last day already signed with missed days. Example: noSignCount 2 formats 5,
                    // 2 and 0.2; an ad button replaces the OK area when an ad is valid.
                    controller.setThirdLine(String.format(getString(R.string.bookshelf__sign_in_status_view__hint_need_resign), 7 - noSignCount, noSignCount, noSignCount * 0.1f), thirdColor);
                    if (adEnabled) {
                        controller.setAdButton(mCheckinAdInfo);
                    }
                }
            } else {
                shouldResign = false;
                // Earlier day with missed days. Example: today 5 with 2 missed formats 3, 2 and
                // 0.2.
                controller.setThirdLine(String.format(getString(R.string.bookshelf__sign_in_status_view__hint_resign), today - noSignCount, noSignCount, noSignCount * 0.1f), thirdColor);
                if (adEnabled) {
                    controller.setAdButton(mCheckinAdInfo);
                }
            }
        } else if (!signStatus[today - 1]) {
            shouldResign = true;
            controller.setThirdLine(String.format(getString(R.string.bookshelf__sign_in_status_view__hint), 7 - today + 1), thirdColor);
            if (today != 7) {
                controller.setOkButton(getString(R.string.bookshelf__sign_in_status_view__goto_sign), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.requestBack();
                        mSignInManager.signIn();
                    }
                });
            } else {
                controller.setOkButton(getString(R.string.bookshelf__sign_in_status_view__goto_sign_and_lottery), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.requestBack();
                        mSignInManager.signInAndLottery();
                    }
                });
            }
        } else {
            // Already signed today with nothing missed: the hint counts days left after today, so
            // today 5 gives 2.
            shouldResign = false;
            controller.setThirdLine(String.format(getString(R.string.bookshelf__sign_in_status_view__hint), 7 - today), thirdColor);
            if (adEnabled) {
                controller.setAdButton(mCheckinAdInfo);
            }
        }

        StringBuilder str = new StringBuilder();
        // The big-reward text uses the summed map. HashMap iteration has no fixed order, so the
        // names may appear in any order. Other results list each reward as given, without summing.
        if (bigReward) {
            controller.setFirstLine(getString(R.string.bookshelf__sign_in_status_view__lottery), firstColor);
            for (String key : rewardsMap.keySet()) {
                str.append(String.format(getString(R.string.bookshelf__sign_in_status_view__reward), rewardsMap.get(key), key));
                str.append(" ");
            }
        } else {
            String resignSucceed = resign ? getString(R.string.bookshelf__sign_in_status_view__resign_succeed) : getString(R.string.bookshelf__sign_in_status_view__sign_in_succeed);
            if (rewards != null) {
                for (DkSignInReward reward : rewards) {
                    str.append(String.format(getString(R.string.bookshelf__sign_in_status_view__reward), reward.value(), reward.name()));
                    str.append(" ");
                }
            }
            controller.setFirstLine(resignSucceed, firstColor);
        }
        if (str.length() > 0) {
            // With an ad or an OK button showing, rewards go on the second line. Otherwise they
            // fill the ad area in red and hide both buttons.
            if (adEnabled || shouldResign) {
                controller.addSecondLine(str.toString().trim(), Color.parseColor("#ffffff"));
            } else {
                controller.setAdText(str.toString().trim(), Color.parseColor("#f55b6a"));
            }
        }
        // The row is rebuilt from prefs after the popup is shown.
        mReaderFeature.showPopup(controller);
        mSignStatus = signStatus;
        mToday = today;
        mLottery = lottery;
        refreshView();
    }

    /**
     * Builds one marker for a zero-based day. Example: with today 3, an unsigned day 1 gets the
     * resign icon and opens ResignDialog. An unsigned day 4 gets the waiting icon, and tapping it
     * only reports the click.
     */
    private View getDailySignView(int day, boolean signStatus, int today) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(10);
        textView.setGravity(Gravity.CENTER);
        textView.setCompoundDrawablePadding(UiUtils.dip2px(getContext(), 4));
        if (signStatus) {
            textView.setTextColor(Color.parseColor("#ff942b"));
        } else {
            textView.setTextColor(Color.parseColor("#aeaeae"));
        }
        // The label shows the one-based day number.
        textView.setText(String.format(getString(R.string.bookshelf__sign_in_view__daily_name), day + 1));

        // Future, unsigned, and not the last slot: waiting icon, and taps are only tracked.
        if (!signStatus && today < day + 1 && day != 6) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.bookshelf__sign_in_status_view__wait_sign), null, null);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DkReporter.get().trackChannel("click", "pos:1053_4-125961.1082_0-125962*cnt:0_0", "92452_1053");
                }
            });
        } else if (signStatus) {
            // Signed last slot: opens the lottery when the lottery flag is set. Otherwise, with
            // missed days still pending, it offers the resign dialog.
            if (day == 6 && mLottery) {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.bookshelf__sign_in_status_view__lottery), null, null);
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSignInManager.lottery();
                        DkReporter.get().trackChannel("click", "pos:1053_4-125961.1082_0-125962*cnt:0_0", "92452_1053");
                    }
                });
            } else if (day == 6 && SignInManager.get().calNoSignCount(mSignStatus, today) > 0) {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.bookshelf__sign_in_status_view__lottery), null, null);
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showResignDialog();
                        DkReporter.get().trackChannel("click", "pos:1053_4-125961.1082_0-125962*cnt:0_0", "92452_1053");
                    }
                });
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.bookshelf__sign_in_status_view__signed), null, null);
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DkReporter.get().trackChannel("click", "pos:1053_4-125961.1082_0-125962*cnt:0_0", "92452_1053");
                    }
                });
            }
        } else {
            // Unsigned past day: taps open the resign dialog for all missed days, not just this
            // one.
            if (today > day + 1) {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.bookshelf__sign_in_status_view__resign), null, null);
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showResignDialog();
                        DkReporter.get().trackChannel("click", "pos:1053_4-125961.1082_0-125962*cnt:0_0", "92452_1053");
                    }
                });
            } else {
                // Unsigned last slot: shows the lottery icon. It acts only on the last day itself,
                // signing in with the lottery when nothing is missed and plain sign-in otherwise.
                if (day == 6) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.bookshelf__sign_in_status_view__lottery), null, null);
                    if (today != (day + 1)) {
                        textView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DkReporter.get().trackChannel("click", "pos:1053_4-125961.1082_0-125962*cnt:0_0", "92452_1053");
                            }
                        });
                    } else if (mSignInManager.calNoSignCount(mSignStatus, today) == 0) {
                        textView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSignInManager.signInAndLottery();
                                DkReporter.get().trackChannel("click", "pos:1053_4-125961.1082_0-125962*cnt:0_0", "92452_1053");
                            }
                        });
                    } else {
                        textView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSignInManager.signIn();
                                DkReporter.get().trackChannel("click", "pos:1053_4-125961.1082_0-125962*cnt:0_0", "92452_1053");
                            }
                        });
                    }
                } else {
                    // Only today's slot reaches here, so tapping signs in.
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.bookshelf__sign_in_status_view__need_sign_in), null, null);
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSignInManager.signIn();
                            DkReporter.get().trackChannel("click", "pos:1053_4-125961.1082_0-125962*cnt:0_0", "92452_1053");
                        }
                    });
                }
            }
        }

        return textView;
    }

    /**
     * Rebuilds the row: one marker per state entry, with a dashed connector of weight 1 between
     * each pair.
     */
    private void fillSignInStatusView() {
        mSignInInfoView.removeAllViews();
        mSignInInfoView.setWeightSum(mSignStatus.length);
        for (int i = 0; i < mSignStatus.length; i++) {
            mSignInInfoView.addView(getDailySignView(i, mSignStatus[i], mToday));
            if (i < mSignStatus.length - 1) {
                View middleLineView = new View(getContext());
                middleLineView.setBackgroundDrawable(getDrawable(R.drawable.general__shared__dash_line_orange));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiUtils.dip2px(getContext(), 3));
                // The 15 dp top margin shifts the 3 dp connector down from the top of the row.
                lp.topMargin = UiUtils.dip2px(getContext(), 15);
                lp.weight = 1;
                middleLineView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                mSignInInfoView.addView(middleLineView, lp);
            }
        }
    }

    public void showResignDialog() {
        // The dialog is sized by the missed-day count of the current row state.
        new ResignDialog(getContext(), SignInManager.get().calNoSignCount(mSignStatus, mToday)).show();
    }

    /**
     * Shows the chosen payment method and stores it as the default for later dialogs. Tapping
     * opens the chooser, whose result calls this method again on the same view. An unknown name is
     * still stored, but the icon and text are left as they were.
     */
    private void initPaymentView(final View paymentView, final String paymentName) {
        final ImageView imageView = (ImageView) paymentView.findViewById(R.id.bookshelf__sign_in_result_view__pay_method_icon);
        final TextView textView = (TextView) paymentView.findViewById(R.id.bookshelf__sign_in_result_view__pay_method_name);
        paymentView.setVisibility(View.VISIBLE);
        DkSharedStorageManager.get().setValue("paymentName", paymentName, true);
        paymentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new PaymentMethodChooser(getContext(), paymentName, new ParamRunnable<String>() {
                    @Override
                    public void run(String param) {
                        initPaymentView(paymentView, param);
                    }
                }).show();
            }
        });
        if (paymentName.equals(NORLATIX)) {
            imageView.setImageResource(R.drawable.general__shared__norlatix);
            textView.setText(getString(R.string.general__shared__norlatix));
        } else if (paymentName.equals(WXPAY)) {
            imageView.setImageResource(R.drawable.general__shared__wxpay);
            textView.setText(getString(R.string.general__shared__wxpay));
        } else if (paymentName.equals(ALIPAY)) {
            imageView.setImageResource(R.drawable.general__shared__alipay);
            textView.setText(getString(R.string.general__shared__alipay));
        }
    }

    /**
     * Skips setting the same height again to avoid a needless layout pass.
     */
    private void setTaskViewHeight(int dimen) {
        ViewGroup.LayoutParams params = mTaskView.getLayoutParams();
        if (params.height == dimen) {
            return;
        }
        params.height = dimen;
        mTaskView.setLayoutParams(params);
    }

    /**
     * Offers to resign count missed days. Example: count 3 passes 30 to reSignIn and formats 30
     * and 0.3 into the prompt.
     */
    private class ResignDialog extends CommonDialogBox {
        public ResignDialog(Context context, final int count) {
            super(context);
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__sign_in_result_view__resign, null);
            ViewGroup viewGroup = (ViewGroup)getContentView();
            // The dialog's default content is replaced by the resign layout, so the findViewById
            // calls below resolve inside it.
            viewGroup.removeAllViews();
            viewGroup.addView(contentView);
            TextView resignTitle = (TextView)findViewById(R.id.bookshelf__sign_in_result_view__resign_title);
            resignTitle.setText(String.format(SignInStatusController.this.getString(R.string.bookshelf__sign_in_status_view__resign_title), count));
            TextView resignFirstLine = (TextView)findViewById(R.id.bookshelf__sign_in_result_view__resign_prompt_first_line);
            TextView resignSecondLine = (TextView)findViewById(R.id.bookshelf__sign_in_result_view__resign_prompt_second_line);
            resignFirstLine.setText(String.format(SignInStatusController.this.getString(R.string.bookshelf__sign_in_status_view__resign_prompt_first_line), count * 10, count * 0.1f));
            resignSecondLine.setText(R.string.bookshelf__sign_in_status_view__resign_prompt_second_line);

            final View paymentView = findViewById(R.id.bookshelf__sign_in_result_view__pay_method);

            View resignCancel = findViewById(R.id.bookshelf__sign_in_result_view__resign_cancel);
            resignCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            View resignButton = findViewById(R.id.bookshelf__sign_in_result_view__resign);
            resignButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before starting the resign page, so the dialog is gone when the
                    // store page is pushed.
                    dismiss();
                    reSignIn(count * 10);
                }
            });
            String paymentName = DkSharedStorageManager.get().getValue("paymentName");
            // With nothing stored yet, WXPAY is the default method.
            if (TextUtils.isEmpty(paymentName)) {
                paymentName = WXPAY;
            }
            initPaymentView(paymentView, paymentName);
        }
    }

    /**
     * Each method button records its choice and dismisses. Cancel dismisses with the method it was
     * opened with, and onDismiss hands the current method back in every case.
     */
    private class PaymentMethodChooser extends CommonDialogBox {
        private ParamRunnable<String> mRunOnDismiss;
        private String mPaymentMethod;
        public PaymentMethodChooser(Context context, String paymentMethod, ParamRunnable<String> runOnDismiss) {
            super(context);
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.general__choose_payment_method_dialog, null);
            ViewGroup viewGroup = (ViewGroup)getContentView();
            viewGroup.removeAllViews();
            viewGroup.addView(contentView);

            View norlatixButton = findViewById(R.id.general__choose_payment_method_dialog__norlatix);
            norlatixButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPaymentMethod = NORLATIX;
                    dismiss();
                }
            });
            View alipayButton = findViewById(R.id.general__choose_payment_method_dialog__alipay);
            alipayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPaymentMethod = ALIPAY;
                    dismiss();
                }
            });
            View wxpayButton = findViewById(R.id.general__choose_payment_method_dialog__wxpay);
            wxpayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPaymentMethod = WXPAY;
                    dismiss();
                }
            });
            View cancelButton = findViewById(R.id.general__choose_payment_method_dialog__cancel);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Set after the listeners are wired; taps can only happen later, so they overwrite
            // this value.
            mPaymentMethod = paymentMethod;
            mRunOnDismiss = runOnDismiss;
        }

        @Override
        protected void onDismiss() {
            super.onDismiss();
            if (mRunOnDismiss != null) {
                mRunOnDismiss.run(mPaymentMethod);
            }
        }
    }

    /**
     * Result popup. setOkButton, setAdText and setAdButton each switch between the OK button and
     * the ad area, so the last one called decides what shows. Close and background taps both go
     * back.
     */
    private class SignInResultController extends Controller {
        private final TextView mFirstLine;
        private final LinearLayout mSecondLine;
        private final TextView mThirdLine;
        private final TextView mAdButton;
        private final TextView mAdTextView;
        private final View mAdContainer;
        private final TextView mOkButton;

        public SignInResultController(ManagedContextBase context) {
            super(context);
            setContentView(LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__sign_in_result_view, null, false));
            mFirstLine = (TextView) findViewById(R.id.bookshelf__sign_in_result_view__first_line);
            mSecondLine = (LinearLayout) findViewById(R.id.bookshelf__sign_in_result_view__second_line);
            mThirdLine = (TextView) findViewById(R.id.bookshelf__sign_in_result_view__third_line);
            mAdButton = (TextView) findViewById(R.id.bookshelf__sign_in_result_view__ad_button);
            mAdTextView = (TextView) findViewById(R.id.bookshelf__sign_in_result_view__ad_text);
            mAdContainer = findViewById(R.id.bookshelf__sign_in_result_view__ad);
            mOkButton = (TextView) findViewById(R.id.bookshelf__sign_in_result_view__ok);

            View closeButton = findViewById(R.id.bookshelf__sign_in_result_view__close);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestBack();
                }
            });

            View background = findViewById(R.id.bookshelf__sign_in_result_view__background);
            background.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestBack();
                }
            });
        }

        public void setFirstLine(String text, int color) {
            mFirstLine.setText(text);
            mFirstLine.setTextColor(color);
        }

        public void setFirstLine(String name, int nameColor, String value, int valueColor) {
            setSpanText(mFirstLine, name, nameColor, value, valueColor);
        }

        /**
         * Empty text adds nothing. Each call appends one more TextView, so the second line can
         * hold several entries.
         */
        public void addSecondLine(String text, int color) {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            mSecondLine.setVisibility(View.VISIBLE);
            TextView textView = new TextView(getContext());
            textView.setTextSize(12);
            textView.setIncludeFontPadding(false);
            textView.setPadding(UiUtils.dip2px(getContext(), 6), 0, UiUtils.dip2px(getContext(), 6), 0);
            textView.setText(text);
            textView.setTextColor(color);
            mSecondLine.addView(textView);
        }

        /**
         * Skipped only when both parts are empty; the name and value get separate colors through
         * setSpanText.
         */
        public void addSecondLine(String name, int nameColor, String value, int valueColor) {
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(value)) {
                return;
            }
            mSecondLine.setVisibility(View.VISIBLE);
            TextView textView = new TextView(getContext());
            textView.setTextSize(20);
            textView.setIncludeFontPadding(false);
            textView.setPadding(UiUtils.dip2px(getContext(), 6), 0, UiUtils.dip2px(getContext(), 6), 0);
            setSpanText(textView, name, nameColor, value, valueColor);
            mSecondLine.addView(textView);
        }

        public void setThirdLine(String text, int color) {
            mThirdLine.setTextColor(color);
            mThirdLine.setText(text);
        }

        public void setAdText(String text, int color) {
            mAdContainer.setVisibility(View.VISIBLE);
            mOkButton.setVisibility(View.GONE);
            mAdTextView.setTextColor(color);
            mAdTextView.setText(text);
            mAdTextView.setTextSize(20);
            mAdButton.setVisibility(View.GONE);
        }

        public void setOkButton(String text, OnClickListener onClickListener) {
            mAdContainer.setVisibility(View.GONE);
            mOkButton.setVisibility(View.VISIBLE);
            mOkButton.setText(text);
            mOkButton.setOnClickListener(onClickListener);
        }

        public void setAdButton(final CheckinAdInfo info) {
            // An invalid or used ad leaves the popup unchanged.
            if (info == null || !info.isValid()) {
                return;
            }

            mAdContainer.setVisibility(View.VISIBLE);
            mOkButton.setVisibility(View.GONE);
            mAdButton.setVisibility(View.VISIBLE);
            AutoLogManager.get().onView(mAdButton);
            mAdButton.setText(R.string.bookshelf__sign_in_status_view__ad_redeem);
            final String preText;
            if (info.getAdType() == 2) {
                preText = getString(R.string.bookshelf__sign_in_status_view__ad_download);
            } else {
                preText = getString(R.string.bookshelf__sign_in_status_view__ad_video);
            }
            final String value = String.valueOf(info.getAdValue());
            mAdTextView.setTextSize(17);
            // Text is prefix, value, suffix. The prefix and suffix are dark and the value red.
            // Example: a 4-character prefix and value 50 color chars 4 to 6 red.
            SpannableStringBuilder spanText = new SpannableStringBuilder(preText + value + getString(R.string.bookshelf__sign_in_status_view__ad_value));
            spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, preText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#f55b6a")), preText.length(), preText.length() + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), preText.length() + value.length(), spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mAdTextView.setText(spanText);
            mAdButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the ad payload to the task page, marks it used so no later popup
                    // offers it, and closes the popup.
                    mTaskController.notifyCheckinAdClicked(info.getAdInfo());
                    info.setAdUsed(true);
                    requestDetach();
                }
            });
        }

        private void setSpanText(TextView textView, String name, int nameColor, String value, int valueColor) {
            // The name is colored over 0 to name.length() and the value over the rest.
            SpannableStringBuilder spanText = new SpannableStringBuilder(name + value);
            spanText.setSpan(new ForegroundColorSpan(nameColor), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new ForegroundColorSpan(valueColor), name.length(), spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spanText);
        }
    }

    /**
     * Task page embedded under the sign-in row. It also supplies check-in ads and its own
     * viewport, measured from the bottom of the sign-in area.
     */
    private class AdWallController extends StorePageController {
        public AdWallController(ManagedContextBase context) {
            super(context);
            mWebView.setWebViewType(1);
        }

        public void notifyCheckinAdClicked(String adInfo) {
            triggerEventOnCurrentUrl("checkinAdClick", adInfo);
        }

        @Override
        protected boolean broadcastEvent(String method, final String param) {
            // Expects adType and adInfo.coins in the JSON. If parsing fails, the event is ignored
            // and the timeout shows the popup without an ad.
            if (method.equals("checkinAdSuccess")) {
                try {
                    JSONObject result = new JSONObject(param);
                    final int adType = result.getInt("adType");
                    final JSONObject adInfo = result.getJSONObject("adInfo");
                    final int adValue = adInfo.getInt("coins");
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            // Stored on the main thread, where showSignInDialog and the timeout
                            // also read it. A pending popup is then shown with this ad.
                            mCheckinAdInfo = new CheckinAdInfo(adInfo.toString(), adType, adValue);
                            if (mCheckinAdRunnable != null) {
                                mCheckinAdRunnable.run();
                            }
                            mCheckinAdRunnable = null;
                        }
                    });
                } catch (Throwable t) {
                    // ignore.
                }
            }
            return super.broadcastEvent(method, param);
        }

        @Override
        protected void onActive(boolean firstTime) {
            super.onActive(firstTime);

            if (firstTime) {
                // Wakes the page on first activation; onPageFinished wakes it again when it loads
                // while active.
                wakeUp();
            }
            // Keeps the loading view transparent on every activation.
            mPageLoadingView.setAlpha(0.0F);
        }

        /**
         * Turns the scroll viewport into dp relative to the top of the task area by subtracting
         * the sign-in area's height. Example: top 500 px, sign-in area 400 px, density 2 gives top
         * 50 dp. Any failure returns "{}".
         */
        @Override
        protected String getWebViewViewportBounds() {
            try {
                Rect result = UiUtils.tempRects.acquire();
                result.set(mContentView.getViewportBounds());
                JSONObject bounds = new JSONObject();
                bounds.put("left", UiUtils.roundPx2dip(getContext(), result.left));
                bounds.put("top", UiUtils.roundPx2dip(getContext(), Math.max(0, result.top - mSignInLayout.getHeight())));
                bounds.put("right", UiUtils.roundPx2dip(getContext(), result.right));
                bounds.put("bottom", UiUtils.roundPx2dip(getContext(), result.bottom - mSignInLayout.getHeight()));
                UiUtils.tempRects.release(result);
                return bounds.toString();
            } catch (Throwable e) {
                return new JSONObject().toString();
            }
        }

        @Override
        public void onPageFinished(WebpageView view, String currentUrl) {
            super.onPageFinished(view, currentUrl);
            // Pull-to-refresh is turned off after each load, and a page error hides the task area.
            mWebView.setPullDownRefreshEnabled(false);
            if (checkPageError()) {
                mTaskView.setVisibility(View.GONE);
            }

            if (isActive()) {
                wakeUp();
            }
        }

        @Override
        public void onPageHeightChange(int length) {
            super.onPageHeightChange(length);
            // The length is in dp. A zero or negative height hides the task area; otherwise it is
            // shown at that height converted to pixels.
            if (length <= 0) {
                mTaskView.setVisibility(View.GONE);
            } else {
                mTaskView.setVisibility(View.VISIBLE);
                setTaskViewHeight(UiUtils.dip2px(getContext(), length));
            }
        }
    }
}
