/*
 * Declares the contract for the center screen. It holds the request codes used when other screens
 * are opened, a view interface covering the header, the home grid, balance and gift card display,
 * and navigation, and a presenter interface for loading, refreshing and entry actions. Only
 * signatures are declared here, so the behavior and call order come from the classes that
 * implement them.
 */
package com.xiaomi.payment.homepage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;
import com.norlatix.common.base.StepFragment;
import com.xiaomi.payment.data.EntryData;
import com.xiaomi.payment.task.rxjava.RxHomePageGridTask;

public class MiliCenterContract {
    public static int REQUEST_CODE_GIFTCARD = 1;
    public static int REQUEST_CODE_DISCOUNTS = 2;
    public static int REQUEST_CODE_PROMPT = 3;
    /**
     * This field has no initializer, so it holds the default 0 unless code assigns it, which keeps
     * it apart from the other three codes, 1 to 3.
     */
    public static int REQUEST_CODE_RECHARGE;

    interface View extends IView {
        void initHomeGrid();
        void showHomeGrid();
        void updateHomeGrid();
        void showGridLoading(int cacheStatus);
        void updateHomeGridData(RxHomePageGridTask.Result items);
        void showLoadingHeader(boolean isError);
        void hideLoadingHeader(boolean animate);
        void showHeaderError(String message);
        void showNormalHeader();
        void showAppLockPrompt();
        void openEntryItem(EntryData item);
        void goGiftcardRecord();
        void goBillRecord();
        void goRecharge();
        void goDiscounts(EntryData discountEntryItem);
        void showPrivacyWarning(int eid, String url);
        void navigateTo(Class<? extends StepFragment> fragmentClass, Bundle extra);
        void navigateTo(Intent intent);
        void finishMilicenter();
        void showFrozenHeader();
        void showHomeGridError(String message);
        void initPage();
        void showNetworkError();
        void updateBalance(long miBalance);
        void updateGiftcard(long available, int giftcardItemCount);
        void updateNeedRefresh(boolean needRefresh);
    }

    interface Presenter extends IPresenter {
        void startLoading();
        void refreshHeader(boolean silent);
        void refreshHomeGrid(boolean firstLoaded, boolean skipCache);
        void checkEntryItem(EntryData item);
        void goLockPatternSetting();
        void updateGiftcardValue(long available);
        void sendToDesktop(Activity activity);
        void goFeedback();
        void sendMirefAnalyticsData();
        void goFAQ();
        Intent getFeedbackIntent();
    }
}
