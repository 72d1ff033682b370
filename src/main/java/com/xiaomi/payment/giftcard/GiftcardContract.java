/*
 * Shared definitions for the gift card screen: three card types numbered 1 to 3, the argument key
 * that carries a type to each tab, and the view and presenter interfaces through which a tab asks
 * for pages of cards and then shows a list, an empty state or a network error.
 */
package com.xiaomi.payment.giftcard;

import com.norlatix.common.base.IHandleError;
import com.norlatix.common.base.IHandleProgress;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;
import com.xiaomi.payment.task.rxjava.RxGiftcardTask;

import java.util.ArrayList;

public class GiftcardContract {
    /**
     * The values run from 1 in steps of 1 because the pager maps tab position p to type p + 1 and
     * maps a header's type t back to page t - 1.
     */
    public static final int TYPE_AVAILABLE = 1;
    public static final int TYPE_UNAVAILABLE = 2;
    public static final int TYPE_USED = 3;
    public static final String KEY_GITF_CARD_TYPE = "giftcard_type";

    interface GiftcardTabView extends IView, IHandleError, IHandleProgress {
        void showGiftcardList(boolean isFirstPage, ArrayList<RxGiftcardTask.Result.GiftcardItem> giftcards);

        void showGiftcardEmpty(String type);

        void showNetworkError(String summary);
    }

    interface Presenter extends IPresenter {
        void fetchGiftcards(boolean isFirstPage);
    }
}
