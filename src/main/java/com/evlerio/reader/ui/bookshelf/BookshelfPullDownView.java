/*
 * Builds the pull-down header above the bookshelf grid from two stacked rows: a sign-in row
 * showing total reading hours, and an event row. The sign-in button's label, colours and click
 * action follow the account and sign-in state, and the event row is bound to event data or
 * recommendation data from SignInManager. refreshView rebuilds both rows and then calls
 * onViewShown, which sends exposure reports only when the view is visible, setActive(true) has
 * been called, and the grid given by setBookshelfView is scrolled to its top. Each click handler
 * first hides the book manager through the feature given by setBookshelfFeature, then acts, then
 * reports the click. The constructor runs refreshView before any setter, so that first exposure
 * check returns early.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.BookshelfEventData;
import com.evlerio.reader.domain.bookshelf.BookshelfRecommendData;
import com.evlerio.reader.domain.bookshelf.SignInManager;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.personal.MyReadingStatisticsContext;
import com.evlerio.readercore.R;

import java.text.DecimalFormat;

public class BookshelfPullDownView extends LinearLayout {

    private final AccountManager mAccountManager;
    private TextView mSignInButtonText;
    private View mSignInView;
    private final MyReadingStatisticsContext mReadingStatisticsContext;
    private TextView mReadTime;
    private TextView mReadTimeUnit;
    private final ReaderFeature mReaderFeature;

    private RelativeLayout mEventView;
    private TextView mEventTitleText;
    private TextView mEventButtonText;
    private View mEventIcon;
    private View mEventArrow;
    private View mEventButton;
    private ImageView mEventLogo;

    /**
     * Last sign-button label that was reported as exposed. onViewShown compares against it so one
     * label is reported once, until the label changes.
     */
    private String mCurrentExposureText = "";
    /**
     * Event data seen at the last exposure check; equality against it suppresses repeated exposure
     * reports for the same event.
     */
    private BookshelfEventData mLastReportedBookshelfEventData = null;
    private BookshelfFeatureV4 mBookshelfFeature;

    /**
     * Channel id shared by the event row's exposure and click reports.
     */
    private final String EVENT_CHANNEL = "pos:1053_8-137120.1237_0-138192*cnt:0_0";

    public BookshelfPullDownView(Context context, AttributeSet atts) {
        super(context, atts);
        setOrientation(LinearLayout.VERTICAL);

        mReaderFeature = ManagedContext.of(getContext()).queryFeature(ReaderFeature.class);
        mAccountManager = AccountManager.get();
        mReadingStatisticsContext = new MyReadingStatisticsContext();
        // Both layouts are inflated without attaching and then added, sign-in row first, so it
        // sits above the event row. The findViewById lookups below search these children, so they
        // must be added before the lookups.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__pull_down_view__sign_in, this, false));

        mEventView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__pull_down_view__event, this, false);
        addView(mEventView);

        mReadTime = (TextView) findViewById(R.id.bookshelf__bookshelf_pull_down_view__read_time);
        mReadTimeUnit = (TextView) findViewById(R.id.bookshelf__bookshelf_pull_down_view__read_unit);
        mSignInButtonText = (TextView) findViewById(R.id.bookshelf__bookshelf_pull_down_view__sign_in_button);
        mSignInView = findViewById(R.id.bookshelf__bookshelf_pull_down_view__sign_in_view);

        mEventTitleText = (TextView) findViewById(R.id.bookshelf__bookshelf_pull_down_view__event_title);
        mEventButtonText = (TextView) findViewById(R.id.bookshelf__bookshelf_pull_down_view__event_button);
        mEventIcon = findViewById(R.id.bookshelf__bookshelf_pull_down_view__event_button_icon);
        mEventArrow = findViewById(R.id.bookshelf__bookshelf_pull_down_view__event_arrow);
        mEventButton = findViewById(R.id.bookshelf__bookshelf_pull_down_view__event_view);
        mEventLogo = (ImageView) findViewById(R.id.bookshelf__bookshelf_pull_down_view__event_logo);

        // Fills both rows. No exposure is reported yet because mActive is still false.
        refreshView();
    }

    public BookshelfPullDownView(Context context) {
        this(context, null);
    }

    public void setBookshelfFeature(BookshelfFeatureV4 bookshelfFeature) {
        mBookshelfFeature = bookshelfFeature;
    }

    /**
     * Read only by onViewShown, which reports nothing while this is null or the grid's viewport
     * top is not 0.
     */
    private HatGridBooksView mBookshelfView;
    public void setBookshelfView(HatGridBooksView bookshelfView) {
        this.mBookshelfView = bookshelfView;
    }

    public View getSignInView() {
        return mSignInView;
    }

    /**
     * Returns true only when PersonalPrefs.localDayCount() differs from the day ReaderEnv stored
     * as the last hide day; the view is updated either way.
     */
    public boolean refreshView() {
        boolean result = false;
        // Seconds are divided down to whole hours, truncating: 7,200 gives 2. Above 10,000 hours
        // the value is shown in ten-thousand-hour units, so 25,000 shows "2.5". Exactly 10,000
        // still uses the plain hour unit.
        long hours = mReadingStatisticsContext.getTotalReadingTime() / 60L / 60L;
        int time = (int) hours;
        if (time > 10000) {
            // The pattern drops trailing zeros, so 20,000 hours shows "2" rather than "2.00".
            DecimalFormat df = new DecimalFormat("0.##");  //最多保留2位小数
            mReadTime.setText(df.format(time / 10000.0f));
            mReadTimeUnit.setText(R.string.bookshelf__sign_in_view__ten_thousand_hour);
        } else {
            mReadTime.setText(String.valueOf(hours));
            mReadTimeUnit.setText(R.string.bookshelf__sign_in_view__hour);
        }
        //签到部分
        boolean[] checkingState = PersonalPrefs.get().getSignInSituation();

        // index is used 1-based: checkingState[index - 1] is that day's flag, and index == 7 marks
        // the seventh day.
        int index = PersonalPrefs.get().getLastSignInIndex();

        // A valid event wins. Otherwise the recommendation is shown if present. Otherwise the row
        // is made INVISIBLE, which keeps its layout space.
        BookshelfEventData eventData = SignInManager.get().getBookshelfEventData();
        if (eventData == null || !eventData.isValid()) {
            BookshelfRecommendData recommendData = SignInManager.get().getBookshelfRecommendData();
            if (recommendData != null) {
                setRecommendLineView(recommendData);
            } else {
                mEventView.setVisibility(View.INVISIBLE);
            }
        } else {
            setEventLineView(eventData);
        }

        // The button has four states in priority order: no personal account means login; an
        // unsigned current day means sign in, or the big reward on day 7 when noCheckingNumber is
        // 0; a signed day 7 with a pending lottery means lottery; anything else means signed. Each
        // branch replaces the click listener.
        int noCheckingNumber = SignInManager.get().calNoSignCount(checkingState, index);
        if (!mAccountManager.hasAccount(PersonalAccount.class)) {
            setSignViewBackground(true);
            mSignInButtonText.setText(getResources().getString(R.string.general__shared__login));
            mSignInView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideBookManager();
                    // On success, login reruns refreshView. onViewClick reports with the label
                    // still showing, which getChannel does not map.
                    login();
                    onViewClick();
                }
            });
        } else if (!checkingState[index - 1]) {
            setSignViewBackground(false);
            if (index == 7 && noCheckingNumber == 0) {
                mSignInButtonText.setText(getResources().getString(R.string.bookshelf__sign_in_view__sign_big_reward));
                mSignInView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideBookManager();
                        // The panel hands back its controller. The sign-in and lottery call runs
                        // only if that controller is a SignInStatusController.
                        mReaderFeature.showSignInPanel(new ParamRunnable<Controller>() {
                            @Override
                            public void run(Controller controller) {
                                if (!(controller instanceof SignInStatusController)) {
                                    return;
                                }
                                SignInManager.get().signInAndLottery();
                            }
                        });
                        onViewClick();
                    }
                });
            } else {
                setSignViewBackground(true);
                // Ordinary sign-in: any day other than 7, or day 7 with unsigned days left. The
                // panel then calls signIn().
                mSignInButtonText.setText(getResources().getString(R.string.bookshelf__sign_in_view__sign));
                mSignInView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideBookManager();
                        mReaderFeature.showSignInPanel(new ParamRunnable<Controller>() {
                            @Override
                            public void run(Controller controller) {
                                if (!(controller instanceof SignInStatusController)) {
                                    return;
                                }
                                SignInManager.get().signIn();
                            }
                        });
                        onViewClick();
                    }
                });
            }
        } else if (index == 7 && PersonalPrefs.get().getLottery()) {
            // 第七天已签到且可抽奖
            setSignViewBackground(false);
            // Day 7 is already signed but a lottery is still available, so the panel runs
            // lottery().
            mSignInButtonText.setText(getResources().getString(R.string.bookshelf__sign_in_view__sign_big_reward));
            mSignInView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideBookManager();
                    mReaderFeature.showSignInPanel(new ParamRunnable<Controller>() {
                        @Override
                        public void run(Controller controller) {
                            if (!(controller instanceof SignInStatusController)) {
                                return;
                            }
                            SignInManager.get().lottery();
                        }
                    });
                    onViewClick();
                }
            });
        } else {
            setSignViewBackground(false);
            mSignInButtonText.setText(getResources().getString(R.string.bookshelf__sign_in_view__signed));
            mSignInView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideBookManager();
                    // Already signed: the panel opens without a callback, so no sign-in or lottery
                    // call is made from here.
                    mReaderFeature.showSignInPanel(null);
                    onViewClick();
                }
            });
        }

        if (PersonalPrefs.localDayCount() != ReaderEnv.get().getLastHideBookshelfPullDownViewDay()) {
            result = true;
        }
        // Runs last so the exposure check sees the label and event tag just set.
        onViewShown();
        return result;
    }

    /**
     * The row's tag holds the event it is bound to. When equals matches, rebinding is skipped,
     * which keeps the listener and texts and avoids a second logo load.
     */
    private void setEventLineView(final @NonNull BookshelfEventData eventData) {
        mEventView.setVisibility(View.VISIBLE);
        BookshelfEventData existingEventData = (BookshelfEventData) mEventView.getTag(R.id.tag_bookshelf_event__data);
        if (eventData.equals(existingEventData)) return;

        mEventView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBookManager();
                StorePageController sp = new StorePageController(ManagedContext.of(getContext()));
                sp.loadUrl(eventData.actionUrl);
                mReaderFeature.pushPageSmoothly(sp, null);
                DkReporter.get().trackChannel("click", EVENT_CHANNEL, "92452_1053");
            }
        });
        // Stored so later calls and onViewShown can compare against it.
        mEventView.setTag(R.id.tag_bookshelf_event__data, eventData);
        mEventTitleText.setText(eventData.titleText);
        mEventButtonText.setText(eventData.actionText);
        // The icon appears only for empty or short action text: two characters show it, three hide
        // it.
        if (TextUtils.isEmpty(eventData.actionText) || eventData.actionText.length() <= 2) {
            mEventIcon.setVisibility(View.VISIBLE);
        } else {
            mEventIcon.setVisibility(View.GONE);
        }
        // Large-logo layout: the title loses its dot drawable, the arrow and the remote logo are
        // shown, and the button is hidden. The other layout shows the button and the dot instead.
        if (eventData.isLargeLogoEvent()) {
            mEventTitleText.setCompoundDrawables(null, null, null, null);
            mEventArrow.setVisibility(View.VISIBLE);
            mEventButton.setVisibility(View.GONE);
            mEventLogo.setVisibility(View.VISIBLE);
            // The load uses the application context, and dontAnimate shows the image without a
            // transition.
            Glide.with(getContext().getApplicationContext())
                    .load(eventData.logoUrl)
                    .dontAnimate()
                    .into(mEventLogo);
        } else {
            mEventArrow.setVisibility(View.GONE);
            mEventButton.setVisibility(View.VISIBLE);
            mEventLogo.setVisibility(View.GONE);
            mEventTitleText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.bookshelf__bookshelf_pull_down_view__rectangle_dot), null, null, null);
        }
    }

    /**
     * Binds the recommendation row with a fixed book image. The event-data tag is cleared here.
     */
    private void setRecommendLineView(final @NonNull BookshelfRecommendData data) {
        mEventView.setVisibility(View.VISIBLE);
        // Clearing the tag means a later setEventLineView always rebinds, even for the same event.
        // It also makes onViewShown skip the event exposure. This row's click sends no channel
        // report.
        mEventView.setTag(R.id.tag_bookshelf_event__data, null);
        mEventView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBookManager();
                StorePageController sp = new StorePageController(ManagedContext.of(getContext()));
                sp.loadUrl(data.getRecommendUrl());
                mReaderFeature.pushPageSmoothly(sp, null);
            }
        });
        mEventTitleText.setText(data.getRecommendTitle());
        mEventTitleText.setCompoundDrawables(null, null, null, null);
        mEventArrow.setVisibility(View.VISIBLE);
        mEventButton.setVisibility(View.GONE);
        mEventLogo.setVisibility(View.VISIBLE);
        mEventLogo.setImageResource(R.drawable.bookshelf__bookshelf_pull_down_view__book);
    }

    private void login() {
        // On success the view is rebuilt so the button leaves the login state. On error a toast
        // appears only when the message is non-empty.
        AccountManager.get().queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                refreshView();
            }

            @Override
            public void onQueryAccountError(Account account, String err) {
                if (!TextUtils.isEmpty(err)) {
                    DkToast.makeText(getContext(), err, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void onViewShown() {
        if (getVisibility() != View.VISIBLE || !isActive()) {
            return;
        }
        // Exposure counts only while the grid is scrolled to the very top.
        if (mBookshelfView == null || mBookshelfView.getViewportBounds().top != 0) {
            return;
        }
        // Logged on every call that passes the gates, before the duplicate checks below.
        AutoLogManager.get().onView(this);
        String channel;
        if (mEventView.getVisibility() == View.VISIBLE) {
            BookshelfEventData newEventData = (BookshelfEventData) mEventView.getTag(R.id.tag_bookshelf_event__data);
            // Reported only for a non-null event that differs from the last one. The remembered
            // value is updated even to null, so event A shown again after a recommendation is
            // reported again.
            if (newEventData != null && !newEventData.equals(mLastReportedBookshelfEventData)) {
                DkReporter.get().trackChannel("expose", EVENT_CHANNEL, "92452_1053");
            }
            mLastReportedBookshelfEventData = newEventData;
        }
        // The label is passed through DkUtils.cht2chsText before comparing, so it can match
        // getChannel's fixed labels.
        String exposureText = DkUtils.cht2chsText(mSignInButtonText.getText().toString());
        // An unchanged label ends the call here. The event check above has already run by this
        // point.
        if (exposureText.equals(mCurrentExposureText)) {
            return;
        } else {
            mCurrentExposureText = exposureText;
        }
        channel = getChannel(mCurrentExposureText);
        if (TextUtils.isEmpty(channel)) return;
        DkReporter.get().trackChannel("expose", channel, "92452_1053");
    }

    /**
     * Maps four fixed button labels to channel ids. Any other label yields an empty string, and
     * callers then skip the report.
     */
    private String getChannel(String exposureText) {
        String channel = "";
        if (exposureText.equals("签到")) {
            channel = "pos:1053_3-125495.1077_0-125496*cnt:0_0";
        } else if(exposureText.equals("补签")) {
            channel = "pos:1053_3-125495.1077_1-125955*cnt:0_0";
        } else if(exposureText.equals("抽奖")) {
            channel = "pos:1053_3-125495.1077_2-125956*cnt:0_0";
        } else if(exposureText.equals("赚书豆")){
            channel = "pos:1053_3-125495.1077_3-125957*cnt:0_0";
        }
        return channel;
    }

    public void onViewClick() {
        // The UI click is always logged. A channel click follows only for mapped labels.
        DkReporter.get().logUiClick("shelf", PersonalPrefs.get().getUserTag());
        String signText = DkUtils.cht2chsText(mSignInButtonText.getText().toString());
        String channel = getChannel(signText);
        if (TextUtils.isEmpty(channel)) return;
        DkReporter.get().trackChannel("click",channel,"92452_1053");
    }

    /**
     * Set by the owner through setActive. While false, which is the default, onViewShown reports
     * nothing.
     */
    private boolean mActive = false;

    /**
     * true gives white text on the normal background; false gives a fixed accent colour on the
     * clicked background.
     */
    public void setSignViewBackground(boolean isAvailable) {
        if (isAvailable) {
            mSignInButtonText.setTextColor(Color.parseColor("#ffffff"));
            mSignInView.setBackground(getResources().getDrawable(R.drawable.bookshelf__bookshelf_pull_down_view__sign_button_bg));
        } else {
            mSignInButtonText.setTextColor(Color.parseColor("#FF7D27"));
            mSignInView.setBackground(getResources().getDrawable(R.drawable.bookshelf__bookshelf_pull_down_view__sign_button_clicked_bg));
        }
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    private void hideBookManager() {
        // Does nothing until setBookshelfFeature has been called.
        if (mBookshelfFeature == null) return;
        mBookshelfFeature.hideBookManager();
    }
}
