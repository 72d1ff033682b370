/*
 * Shows the signed-in user's profile card on the personal page: nickname, signature, avatar, VIP
 * badge and four reading statistics, or a not-logged-in tip with zeroed counters. It listens for
 * AccountManager account changes while attached to its stub. On each activation it queries the
 * account and passes the manager's current info to setupAccountInfo, which rebuilds the whole
 * card. Click handlers wired once in setupView open login, award, logout and VIP dialogs. The VIP
 * badge handlers are rebound on every refresh because they capture the account being shown.
 */
package com.evlerio.home.personal;

import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.OnSingleClickListener;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.R;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.account.QueryAccountListener;
import com.evlerio.reader.common.ui.LoginDialog;
import com.evlerio.reader.common.ui.TipsDialog;
import com.evlerio.reader.services.LoginAccountInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountItem extends Controller implements AccountManager.OnAccountInfoChanged {
    /**
     * Last account rendered. setupAccountInfo compares against it by reference and skips work when
     * the same object arrives again, and the avatar click uses it to decide whether to offer
     * logout.
     */
    private LoginAccountInfo mAccountInfo;
    /**
     * Pending Glide avatar load, kept so that a later refresh can cancel it before a stale image
     * lands on the view.
     */
    private SimpleTarget<GlideDrawable> mProfileTarget;
    private final AccountManager mAccountManager = AccountManager.get();

    public AccountItem(ManagedContextBase context) {
        super(context);
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);

        // Listeners are bound only on the first activation; later activations just query the
        // account again.
        if(firstTime) {
            setupView();
        }

        // Passes reload=false; onAccountInfoChanged is the only caller that also asks with true.
        loadAccountInfo(false);
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Registered on attach and removed on detach, so account changes reach this item only
        // while it is attached to its stub.
        mAccountManager.addAccountInfoChangedListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        mAccountManager.removeAccountInfoChangedListener(this);
        super.onDetachFromStub();
    }

    private void setupView() {
        findViewById(R.id.personal__info__view);
        // Both login buttons behave the same and act only when nobody is signed in, so a tap after
        // login does nothing.
        findViewById(R.id.personal__info__login_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (AccountManager.get().getAccountInfo() == null) {
                    LoginDialog.showDialog(getContext(), getContext().getString(R.string.home_account__shared__login));
                }
            }
        });

        findViewById(R.id.personal__info__wechat_login_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (AccountManager.get().getAccountInfo() == null) {
                    LoginDialog.showDialog(getContext(), getContext().getString(R.string.home_account__shared__login));
                }
            }
        });

        // Not-logged-in VIP hint: the prompt is the login-first text, a blank line, then the VIP
        // rights title and content on their own lines.
        findViewById(R.id.personal__info__is_not_vip_un_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.personal__account_vip_tips_view__title__is_not_vip);
                String prompt = getString(R.string.personal__account_vip_tips_view__Prompt__login_first) + System.lineSeparator() + System.lineSeparator() +
                        getString(R.string.personal__account_vip_tips_view__Prompt__vip_rights_title) + System.lineSeparator() +
                        getString(R.string.personal__account_vip_tips_view__Prompt__vip_rights_content);
                new VipTipsDialog(getContext(), title, prompt).show();
            }
        });

        findViewById(R.id.personal__reward_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
                // The reward entry requires login: without an account it shows the login dialog
                // and stops before looking up the home feature, which may be null.
                if (accountInfo == null) {
                    LoginDialog.showDialog(getContext());
                    return;
                }

                DkHomeFeature feature = getContext().queryFeature(DkHomeFeature.class);
                if (feature != null) {
                    feature.showAwardView();
                }
            }
        });

        findViewById(R.id.personal__info__personal_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the avatar offers logout only once an account has been rendered;
                // confirming calls AccountManager.logout.
                if(mAccountInfo != null){
                    TipsDialog tipsDialog = new TipsDialog(getContext(), getString(R.string.home_personal__personal_account_view__logout)) {
                        @Override
                        protected void onConfirm() {
                            AccountManager.get().logout();
                        }
                    };
                    tipsDialog.setCancelOnBack(true);
                    tipsDialog.show();
                }

            }
        });
    }

    /**
     * Both the success and the error path render mAccountManager.getAccountInfo() rather than the
     * query result, so a failed query still shows whatever account the manager holds, possibly
     * null.
     */
    private void loadAccountInfo(final boolean reload){
        mAccountManager.queryUserAccount(null, reload, new QueryAccountListener() {
            @Override
            public void onQueryAccountOk(LoginAccountInfo result) {
                AccountItem.this.setupAccountInfo(mAccountManager.getAccountInfo());
            }

            @Override
            public void onQueryAccountError(String errMsg) {
                AccountItem.this.setupAccountInfo(mAccountManager.getAccountInfo());
            }
        });
    }

    /**
     * Rebuilds the card for one account, treating null as logged out. Null or an empty account
     * shows the login tip and zeroes the counters. Only null returns early, so an empty account
     * still fills the name, VIP and statistics fields below.
     */
    private void setupAccountInfo(@NonNull final LoginAccountInfo accountInfo) {
        // Reference equality: a repeat call with the same object, even if its fields have changed
        // since, leaves the card untouched.
        if(mAccountInfo == accountInfo) return;

        mAccountInfo = accountInfo;
        final View infoView = findViewById(R.id.personal__info__view);
        final View unLoginTips = findViewById(R.id.personal__info__unlogin_tip);

        if (mAccountInfo != null && !mAccountInfo.isEmptyAccount()) {
            infoView.setVisibility(View.VISIBLE);
            unLoginTips.setVisibility(View.GONE);
        } else {
            infoView.setVisibility(View.GONE);
            unLoginTips.setVisibility(View.VISIBLE);
            resetReadInfo();
        }

        final View profileView = findViewById(R.id.personal__info__personal_photo);
        // Cancels any request bound to the view and the one from the previous refresh, then resets
        // to the default picture, so an old account's avatar cannot appear after the switch.
        Glide.clear(profileView);
        if (mProfileTarget != null) {
            Glide.clear(mProfileTarget);
            mProfileTarget = null;
        }
        profileView.setBackground(getDrawable(R.drawable.account__default__profile));

        // logged out: no account details to show
        if (accountInfo == null) {
            return;
        }

        TextView nickNameView = (TextView) findViewById(R.id.personal__info__personal_nick_name);
        // Falls back to the account UUID when the alias is empty.
        nickNameView.setText(TextUtils.isEmpty(accountInfo.mAccountAliasName) ?
                accountInfo.mAccountUuid :
                accountInfo.mAccountAliasName);

        TextView signature = (TextView) findViewById(R.id.personal__info__personal_signature);
        signature.setText(accountInfo.mSignature);

        refreshVipStatus(accountInfo);

        // Loads a remote avatar only when user info with a non-empty icon URL exists; the image is
        // set as the view background, the same slot the default picture uses.
        if (accountInfo.mUserInfo != null && !TextUtils.isEmpty(accountInfo.mUserInfo.mIconUrl)) {
            mProfileTarget = Glide.with(getContext()).load(Uri.parse(accountInfo.mUserInfo.mIconUrl))
                    .placeholder(R.drawable.account__default__profile)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> animation) {
                            profileView.setBackground(glideDrawable);
                        }
                    });
        }

        TextView readTimeTextView = (TextView) findViewById(R.id.personal__info__read_total_time);
        String readTimeLength = getString(R.string.home_personal__setting_item__personal_info_unit_hours);
        // Read time is converted from seconds to whole hours before display, e.g. 7300 becomes 2.
        readTimeTextView.setText(parseString(getReadingLength(accountInfo.mTotalReadTime), readTimeLength));

        TextView finishBookView = (TextView) findViewById(R.id.personal__info__completed_book);
        String finishedBooks = getString(R.string.home_personal__setting_item__personal_info_unit_book);
        finishBookView.setText(parseString(accountInfo.mTotalCompletedBooks, finishedBooks));

        TextView readBookView = (TextView) findViewById(R.id.personal__info__read_book);
        String readBooks = getString(R.string.home_personal__setting_item__personal_info_unit_book);
        readBookView.setText(parseString(accountInfo.mTotalBook, readBooks));

        TextView noteCountView = (TextView) findViewById(R.id.personal__info__note_number);
        String noteCount = getString(R.string.home_personal__setting_item__personal_info_unit_strip);
        noteCountView.setText(parseString(accountInfo.mNoteCount, noteCount));
    }

    /**
     * Appends the unit to the number and sizes only the final character at 14 (the true flag makes
     * it dp rather than px). For "12" plus a one-character unit, the length is 3 and the span
     * covers [2, 3), the unit itself.
     */
    private SpannableString parseString(long time, String police) {
        StringBuilder builder = new StringBuilder(Long.toString(time)).append(police);
        SpannableString spannableString = new SpannableString(builder);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(14, true);
        int length = spannableString.length();
        spannableString.setSpan(sizeSpan, length - 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Shows exactly one of the two VIP badges and rebinds its click handler on each refresh, since
     * the VIP handler reads this accountInfo's expiry.
     */
    private void refreshVipStatus(LoginAccountInfo accountInfo) {
        final ImageView isVip = (ImageView) findViewById(R.id.personal__info__is_vip);
        ImageView isNotVip = (ImageView) findViewById(R.id.personal__info__is_not_vip);
        if (isCurrentUserVip(accountInfo)) {
            isNotVip.setVisibility(View.GONE);
            isVip.setVisibility(View.VISIBLE);
            isVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String title = getString(R.string.personal__account_vip_tips_view__title__is_vip);
                    // mVipExpireTime is in seconds; multiplying by 1000L in long arithmetic gives
                    // the milliseconds Date expects, e.g. 86400 becomes 86400000.
                    final Date period = new Date(accountInfo.mVipStatus.mVipExpireTime * 1000L);
                    // The date pattern comes from a string resource, so the displayed format is
                    // set there.
                    final SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.personal__account_vip_tips_view__Prompt__vip_expire_time_format));
                    final String prompt = getString(R.string.personal__account_vip_tips_view__Prompt__vip_expire_time) + sdf.format(period) + System.lineSeparator() + System.lineSeparator() +
                            getString(R.string.personal__account_vip_tips_view__Prompt__vip_rights_title) + System.lineSeparator() +
                            getString(R.string.personal__account_vip_tips_view__Prompt__vip_rights_content);
                    new VipTipsDialog(getContext(), title, prompt).show();
                }
            });
        } else {
            isVip.setVisibility(View.GONE);
            isNotVip.setVisibility(View.VISIBLE);
            isNotVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String title = getString(R.string.personal__account_vip_tips_view__title__is_not_vip);
                    final String prompt = getString(R.string.personal__account_vip_tips_view__Prompt__purchase_vip_method) + System.lineSeparator() + System.lineSeparator() +
                            getString(R.string.personal__account_vip_tips_view__Prompt__vip_rights_title) + System.lineSeparator() +
                            getString(R.string.personal__account_vip_tips_view__Prompt__vip_rights_content);
                    new VipTipsDialog(getContext(), title, prompt).show();
                }
            });
        }
    }

    /**
     * Used for the logged-out state; it writes a plain "0" without the unit suffix that
     * parseString adds.
     */
    private void resetReadInfo() {
        TextView readTimeTextView = (TextView) findViewById(R.id.personal__info__read_total_time);
        readTimeTextView.setText("0");

        TextView finishBookView = (TextView) findViewById(R.id.personal__info__completed_book);
        finishBookView.setText("0");

        TextView readBookView = (TextView) findViewById(R.id.personal__info__read_book);
        readBookView.setText("0");

        TextView noteCountView = (TextView) findViewById(R.id.personal__info__note_number);
        noteCountView.setText("0");
    }

    /**
     * Truncates to whole hours: 5400 seconds gives a float quotient of 1.5, and the int cast keeps
     * 1.
     */
    private long getReadingLength(long mTotalReadTime){
        int hour = (int) (mTotalReadTime / (3600f));
        long minute = Math.round((mTotalReadTime % 3600) / 60);
        if(minute == 60){
            hour++;
        }
        return hour;
    }

    /**
     * VIP only if the account is non-empty, the VIP record's user id matches its UUID, the flag is
     * set and the expiry (seconds scaled to ms) has not passed. An expiry equal to the current
     * millisecond still counts.
     */
    private boolean isCurrentUserVip(LoginAccountInfo accountInfo) {
        if(accountInfo.isEmptyAccount()) return false;
        if (!accountInfo.mAccountUuid.equals(accountInfo.mVipStatus.mUserId)) {
            return false;
        }
        return accountInfo.mVipStatus.mIsVip && accountInfo.mVipStatus.mVipExpireTime * 1000L >= System.currentTimeMillis();
    }

    /**
     * First renders the account the manager already has. If one exists, it asks again with
     * reload=true so that refreshed data can replace it. The logged-out state needs only the first
     * call.
     */
    @Override
    public void onAccountInfoChanged() {
        loadAccountInfo(false);
        if(mAccountManager.getAccountInfo() != null){
            loadAccountInfo(true);
        }
    }
}
