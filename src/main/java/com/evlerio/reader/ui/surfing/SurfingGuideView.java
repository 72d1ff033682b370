/*
 * Builds an overlay holding two banners: a privacy-guide banner, shown at most once per day while
 * the privacy agreement is still pending, and an upgrade prompt for anonymous-account users on
 * Android Q or later. The guide's visibility is settled once in the constructor. The prompt's
 * visibility is recomputed by refreshAnonymousView, which defers to a visible guide, so it should
 * run after the guide is settled. While attached, the view listens for privacy dialogs, hiding the
 * guide and re-checking the prompt when one appears. onViewShown reports whichever banners are
 * visible to auto-logging.
 */
package com.evlerio.reader.ui.surfing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.readercore.R;

public class SurfingGuideView extends FrameLayout implements PrivacyManager.PrivacyDialogShowListener{

    private final RelativeLayout mPrivacyGuideView;
    private final RelativeLayout mUpgradeQView;
    /**
     * Set only by the prompt's close button; once true, refreshAnonymousView keeps the upgrade
     * prompt hidden for the life of this view.
     */
    private boolean mUpdateQViewClosed = false;
    public SurfingGuideView(Context context) {
        super(context);
        ReaderFeature readerFeature = ManagedContext.of(context).queryFeature(ReaderFeature.class);
        // Inflated with attachToRoot false so the root gets layout params for this frame; it is
        // added explicitly below, before the upgrade prompt, so the prompt is drawn above it.
        mPrivacyGuideView = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.surfing__surfing_guide_view,this,false);
        mPrivacyGuideView.findViewById(R.id.surfing__surfing_guide_close_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrivacyGuideView.setVisibility(GONE);
            }
        });
        mPrivacyGuideView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrivacyGuideView.setVisibility(GONE);
                // The banner is hidden first; the sign-in panel opens only if the agreement check
                // reports onOk, and the "guide_view" string is passed along with the check.
                PrivacyManager.get().checkPrivacyAgreed(new PrivacyManager.PrivacyHandler() {
                    @Override
                    public void onOk() {
                        readerFeature.showSignInPanel(null);
                    }

                    @Override
                    public void onNo() {

                    }
                }, "guide_view");
            }
        });
        addView(mPrivacyGuideView);

        mUpgradeQView = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.surfing__surfing_q_upgrade_view,this,false);
        mUpgradeQView.findViewById(R.id.surfing__surfing_guide_view__close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the prompt as dismissed so later refreshes do not bring it back, unlike
                // the login button below.
                mUpgradeQView.setVisibility(GONE);
                mUpdateQViewClosed = true;
            }
        });
        mUpgradeQView.findViewById(R.id.surfing__surfing_guide_view__login).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the prompt without setting mUpdateQViewClosed, so a later
                // refreshAnonymousView can show it again if the account is still anonymous.
                mUpgradeQView.setVisibility(GONE);
                AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
                    @Override
                    public void onQueryAccountOk(Account account) {

                    }

                    @Override
                    public void onQueryAccountError(Account account, String error) {

                    }
                });
            }
        });
        addView(mUpgradeQView);

        // 未同意隐私协议时，每天最多弹出一次引导弹窗。
        if (!PrivacyManager.get().isPrivacyAgreed()) {
            // The stored day is read before updateLastShowGuideViewDay runs, because Java
            // evaluates the left operand first; the guide shows only when the value the update
            // returns differs from the stored one.
            if (ReaderEnv.get().getLastShowGuideViewDay() != ReaderEnv.get().updateLastShowGuideViewDay()){
                mPrivacyGuideView.setVisibility(VISIBLE);
            }else {
                mPrivacyGuideView.setVisibility(GONE);
            }
        }else {
            mPrivacyGuideView.setVisibility(GONE);
        }
    }

    public void refreshAnonymousView() {
        // Being on the personal tab overrides every other condition and hides the prompt.
        if (ManagedContext.of(getContext()).queryFeature(SurfingFeature.class).onPersonalTab()) {
            mUpgradeQView.setVisibility(GONE);
        } else if (!mUpdateQViewClosed && mPrivacyGuideView.getVisibility()!=VISIBLE && ReaderEnv.get().systemNoLessThanQ() && AccountManager.get().isAnonymousAccountLogged()) {
            mUpgradeQView.setVisibility(VISIBLE);
        } else {
            mUpgradeQView.setVisibility(GONE);
        }
    }

    public void hideAnonymousView() {
        mUpgradeQView.setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to the window; onDetachedFromWindow removes the same listener, so a
        // detached view gets no onShow calls.
        PrivacyManager.get().addOnPrivacyDialogShowListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PrivacyManager.get().removeOnPrivacyDialogShowListener(this);
    }

    @Override
    public void onShow() {
        mPrivacyGuideView.setVisibility(GONE);
        refreshAnonymousView();
    }

    public void onViewShown() {
        // Only visible banners are logged, so a hidden guide or prompt produces no view event.
        if (mPrivacyGuideView.getVisibility() == VISIBLE) {
            AutoLogManager.get().onView(mPrivacyGuideView);
        }
        if (mUpgradeQView.getVisibility() == VISIBLE) {
            AutoLogManager.get().onView(mUpgradeQView);
        }
    }
}
