/*
 * Shows and edits the signed-in user's profile: id, nickname, signature, avatar and, for a XIAO_MI
 * account, email and phone. The constructor wires each row's click handler, registers an
 * AccountListener and draws the current details. It then asks the personal account to refresh its
 * detail. displayAccountDetail and refreshAvatar repaint from AccountManager state and run at
 * construction, on each onActive and on detail-change events. The listener is removed in
 * onDetachFromStub. Avatar changes go through a lazily created MiAccountAvatarHelper, which also
 * receives activity results forwarded from this controller.
 */
package com.evlerio.reader.ui.personal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.misdk.MiSdkUtils;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AccountType;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.MiAccountDetail;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.account.UserAccount;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.account.MiAccountChangeNicknameController;
import com.evlerio.reader.ui.account.MiAccountChangeSignatureController;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.DkUserFaceView;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.readercore.R;

import java.util.List;

public class MiAccountProfileSettingsController extends StatusBarController {

    private final HeaderView mHeaderView;

    private final View mMibiCenter;

    private final DkLabelView mUserIdView;

    private final DkUserFaceView mUserAvatarView;
    /**
     * Created on the first avatar tap, so it stays null until then; onActivityResult checks for
     * null before forwarding to it.
     */
    private MiAccountAvatarHelper mAvatarHelper;

    private final View mUserNickNameContainer;
    private final DkLabelView mUserNickNameText;
    private final View mUserNickNameEditSign;

    private final View mEmailViewContainer;
    private final DkLabelView mEmailView;

    private final View mPhoneViewContainer;
    private final DkLabelView mPhoneView;

    private final DkLabelView mSignatureView;

    private final View mChangePasswordView;

    private final View mMibiCenterContainer;

    private final View mChangePasswordContainer;

    /**
     * Kept in a field so the same instance can be removed in onDetachFromStub.
     */
    private AccountListener mAccountListener;

    public MiAccountProfileSettingsController(ManagedContextBase context) {
        // The second argument is passed to StatusBarController as true; the content view must be
        // set right after, before any findViewById call below.
        super(context, true);

        setContentView(R.layout.personal__miaccount_profile_settings_view);

        mHeaderView = (HeaderView) findViewById(R.id.personal__miaccount_profile_settings_view__header);
        mHeaderView.setLeftTitle(R.string.personal__miaccount_profile_settings_view__title);

        mMibiCenter = findViewById(R.id.personal__personal_settings_view__mi_milicenter);
        mMibiCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the mibi center through the SDK manager, using the hosting activity.
                MiSdkUtils.getMiSdkManager(getContext()).gotoMiliCenter(getActivity());
            }
        });

        mUserIdView = (DkLabelView) findViewById(R.id.personal__miaccount_profile_settings_view__user_id);

        mUserAvatarView = (DkUserFaceView) findViewById(R.id.personal__miaccount_profile_settings_view__avatar);
        mUserAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestChangeMiAccountAvatar();
            }
        });

        mUserNickNameContainer = findViewById(R.id.personal__miaccount_profile_settings_view__nickname_container);
        mUserNickNameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiAccountChangeNicknameController controller = new MiAccountChangeNicknameController(getContext());
                // The nickname editor is pushed as a half page on top of this one. Any new name
                // should reach this screen through onAccountDetailChanged or the next onActive.
                mReaderFeature.pushHalfPageSmoothly(controller, null);
            }
        });
        mUserNickNameText = (DkLabelView) findViewById(R.id.personal__miaccount_profile_settings_view__user_name_text);
        mUserNickNameEditSign = findViewById(R.id.personal__miaccount_profile_settings_view__user_name_next);

        mEmailViewContainer = findViewById(R.id.personal__miaccount_profile_settings_view__email_container);
        mEmailView = (DkLabelView) findViewById(R.id.personal__miaccount_profile_settings_view__email);

        mPhoneViewContainer = findViewById(R.id.personal__miaccount_profile_settings_view__phone_container);
        mPhoneView = (DkLabelView) findViewById(R.id.personal__miaccount_profile_settings_view__phone);

        mSignatureView = (DkLabelView) findViewById(R.id.personal__miaccount_profile_settings_view__signature);
        findViewById(R.id.personal__miaccount_profile_settings_view__signature_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiAccountChangeSignatureController controller = new MiAccountChangeSignatureController(getContext());
                mReaderFeature.pushHalfPageSmoothly(controller, null);
            }
        });

        //设置修改密码的按钮点击
        mChangePasswordView = findViewById(R.id.personal__miaccount_profile_settings_view__change_password);
        mChangePasswordView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            // Builds a plain VIEW intent for the account web page; no browser is
                            // named, so any matching handler may take it.
                            Intent intent = new Intent("android.intent.action.VIEW");
                            Uri content_url =  Uri.parse("https://account.xiaomi.com/");
                            intent.setData(content_url);
                            // MATCH_DEFAULT_ONLY keeps only activities that accept the default
                            // category. That is the set startActivity would resolve against, so an
                            // empty list means the launch would fail.
                            List<ResolveInfo> activities = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            Activity activity = DkApp.get().getTopActivity();
                            // The intent is started only when at least one handler exists and a
                            // top activity is available; otherwise the tap does nothing.
                            if(activities.size() > 0 && activity != null){
                                activity.startActivity(intent);
                            }
                        }catch (Throwable t){

                        }

                    }
                });
        mMibiCenterContainer = findViewById(R.id.personal__personal_settings_view__mi_milicenter_container);
        mChangePasswordContainer = findViewById(R.id.personal__miaccount_profile_settings_view__change_password_container);


        // Only onAccountDetailChanged acts: it repaints the detail rows. Login and logoff events
        // are ignored here; logoff is handled by the logoff row's own listener.
        mAccountListener = new AccountListener() {
            @Override
            public void onAccountLoginedTopHalf(BaseAccount account) {
            }

            @Override
            public void onAccountLoginedBottomHalf(BaseAccount account) {
            }

            @Override
            public void onAccountDetailChanged(BaseAccount account) {
                displayAccountDetail();
            }

            @Override
            public void onAccountLogoff(BaseAccount account) {
            }
        };
        // Registered before the refresh below, so a detail change caused by that refresh can reach
        // displayAccountDetail.
        AccountManager.get().addAccountListener(mAccountListener);

        // Paints from whatever AccountManager holds now, so the page is filled before the network
        // refresh completes.
        displayAccountDetail();
        refreshAvatar();

        final Account personalAccount = AccountManager.get().getAccount(PersonalAccount.class);
        // Both callbacks are empty, so any redraw after this refresh depends on
        // onAccountDetailChanged reaching the listener above.
        personalAccount.refreshAccountDetail(getActivity(), new Account.RefreshAccountDetailListener() {
            @Override
            public void onRefreshAccountDetailOk(Account account) {
            }

            @Override
            public void onRefreshAccountDetailError(Account account, String error) {
            }
        });

        findViewById(R.id.personal__personal_settings_view__logoff_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personalAccount.logoff(new Account.LogoffListener() {
                    @Override
                    public void onLogoffOk(Account account) {
                        // Leaves this page only when logoff succeeds; on error the page stays and
                        // nothing is shown.
                        requestBack();
                    }

                    @Override
                    public void onLogoffError(Account account, String error) {
                    }
                });
            }
        });

        ThemeFeature themeFeature = getContext().queryFeature(ThemeFeature.class);
        // Without a ThemeFeature the bottom padding is 0; otherwise the theme's page bottom
        // padding is applied to the scroll view's bottom edge only.
        int paddingBottom = themeFeature == null ? 0 : themeFeature.getTheme().getPagePaddingBottom();
        findViewById(R.id.personal__miaccount_profile_settings_view__scrollerview).setPadding(0, 0, 0, paddingBottom);
    }

    @Override
    protected void onActive(boolean isAppActive) {
        // Repaints on every activation so edits made on pushed pages appear when this page returns
        // to the front.
        super.onActive(isAppActive);
        displayAccountDetail();
        refreshAvatar();
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        // Pairs with the addAccountListener call in the constructor, so detail events stop
        // reaching this detached controller.
        AccountManager.get().removeAccountListener(mAccountListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving before any avatar request find a null helper and are only handled by
        // the superclass.
        if (mAvatarHelper != null) {
            mAvatarHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void requestChangeMiAccountAvatar() {
        // Reuses one helper across taps so a pending result finds the helper that started the
        // request.
        if (mAvatarHelper == null) {
            mAvatarHelper = new MiAccountAvatarHelper(getActivity());
        }
        mAvatarHelper.requestChangeAvatar(new MiAccountAvatarHelper.MiAccountAvatarChangeListener() {
            @Override
            public boolean onLocalImageReady() {
                // Always returns true to the helper for a ready local image; the helper decides
                // what follows from that value.
                return true;
            }

            @Override
            public void onAvatarUploaded() {
                // Once the upload finishes, the avatar view is rebound from the current user
                // account. Failures are ignored and the old avatar stays.
                refreshAvatar();
            }

            @Override
            public void onFailed(String reason) {

            }
        });
    }

    private void displayAccountDetail() {
        UserAccount account = AccountManager.get().getUserAccount();
        // Reads user and summary fields without null checks, so getUserInfo, mUser and
        // mUserSummary must be set before any call here.
        User user = account.getUserInfo().mUser;
        mUserIdView.setText(user.mUserId);
        mUserNickNameText.setText(user.mNickName);
        mSignatureView.setText(account.getUserInfo().mUserSummary.mSignature);

        AccountType accountType = account.getAccountType();
        if (AccountType.XIAO_MI.equals(accountType)) {
            // The cast relies on a XIAO_MI account carrying a MiAccountDetail.
            MiAccountDetail detail = (MiAccountDetail) account.getAccountDetail();
            mEmailView.setText(detail.mEmail);
            // An empty or null email hides the whole row; for example, an empty mEmail with phone
            // "123" shows only the phone row.
            mEmailViewContainer.setVisibility(TextUtils.isEmpty(detail.mEmail) ? View.GONE : View.VISIBLE);
            mPhoneView.setText(detail.mPhone);
            mPhoneViewContainer.setVisibility(TextUtils.isEmpty(detail.mPhone) ? View.GONE : View.VISIBLE);

            // Only this branch sets the nickname edit sign visible again after it was hidden.
            mUserNickNameEditSign.setVisibility(View.VISIBLE);

        } else if (AccountType.XIAOMI_GUEST.equals(accountType)) {
            // The guest branch hides the mibi, email, phone and password rows and turns off the
            // avatar and nickname taps. No branch here makes those rows visible or clickable
            // again. Account types matching neither branch leave every row as it was.
            mMibiCenterContainer.setVisibility(View.GONE);
            mEmailViewContainer.setVisibility(View.GONE);
            mPhoneViewContainer.setVisibility(View.GONE);
            mChangePasswordContainer.setVisibility(View.GONE);
            mUserAvatarView.setClickable(false);
            mUserNickNameContainer.setClickable(false);
            mUserNickNameEditSign.setVisibility(View.GONE);

        }
    }

    private void refreshAvatar() {
        // Passes the whole user account to the face view, which picks the image to show from it.
        mUserAvatarView.setMiAccount(AccountManager.get().getUserAccount());
    }

    /**
     * Store page with a left-aligned title read from a string resource.
     */
    private class ChangePasswordController extends StorePageController {
        public ChangePasswordController(ManagedContextBase context) {
            super(context);
            setPageTitleLeft(true);
            setPageTitle(getString(R.string.personal__miaccount_change_password_view__title));
        }

        @Override
        protected boolean onBack() {
            // Back detaches this page itself and returns true, so the event does not travel
            // further.
            requestDetach();
            return true;
        }
    }
}
