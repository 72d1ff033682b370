/*
 * A store web page for the personal center that keeps the page's privilege and statistics data in
 * step with five account managers. On first activation it loads the personal center URL and
 * registers itself as a listener on each manager, and it removes those registrations when detached
 * from its stub. Every listener callback rebuilds a JSON object and broadcasts it to the page as
 * an event. The JavaScript interface lets the page query the same data, plus red-dot flags, on
 * demand by message id.
 */
package com.evlerio.reader.ui.surfing;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.UnsafeRunnable;
import com.evlerio.core.ui.PullDownRefreshView;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.cloud.DkCloudAnnotation;
import com.evlerio.reader.domain.cloud.DkCloudNoteBookInfo;
import com.evlerio.reader.domain.cloud.DkCloudStatistics;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.cloud.DkUserFavouriteManager;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.cloud.DkUserReadingNotesManager;
import com.evlerio.reader.domain.cloud.DkUserShoppingCartManager;
import com.evlerio.reader.domain.cloud.DkUserTaskManager;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.services.UserLimitedFree;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.message.MessageAssistant;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PersonalWebController extends StorePageController implements
        DkUserPrivilegeManager.UserLimitedFreeChangedListener,
        DkUserPurchasedBooksManager.DkUserPurchasedBooksListener,
        DkCloudStatistics.DkCloudStatisticsListener,
        DkUserFavouriteManager.DkUserFavouriteListener,
        DkUserReadingNotesManager.DkUserReadingNotesListener{
    /**
     * Event names passed to broadcastEvent, which the page matches on.
     */
    private static final String USER_PRIVILEGE = "userPrivilegeChanged";
    private static final String USER_STATS = "personalCenterStatsChanged";

    public PersonalWebController(ManagedContextBase context) {
        super(context);
    }

    @Override
    protected void onActive(boolean isFirst) {
        super.onActive(isFirst);
        // Only the first activation loads the URL and registers listeners, so repeated activations
        // do not register again; onDetachFromStub removes the registrations.
        if (isFirst) {
            setHasTitle(false);
            setRefreshStyle(PullDownRefreshView.RefreshStyle.STORE);
            loadUrl(DkServerUriConfig.get().getPersonalCenterUrl());

            DkUserPrivilegeManager.get().addListener(this);
            DkUserPurchasedBooksManager.get().addListener(this);
            DkCloudStatistics.get().addStatisticsListener(this);
            DkUserFavouriteManager.get().addListener(this);
            DkUserReadingNotesManager.get().addListener(this);
        }
        // Runs on every activation: entering the page marks the task page as visited and clears
        // the unseen task count.
        PersonalPrefs.get().setEnteredTaskPage(true);
        DkUserTaskManager.get().setUnseenTaskCount(0);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        DkUserPrivilegeManager.get().removeListener(this);
        DkUserPurchasedBooksManager.get().removeListener(this);
        DkCloudStatistics.get().removeStatisticsListener(this);
        DkUserFavouriteManager.get().removeListener(this);
        DkUserReadingNotesManager.get().removeListener(this);
    }

    @Override
    protected JavascriptImpl newJavascriptImpl() {
        // Supplies the subclass below, so the page gets the three query methods in addition to
        // those of JavascriptImpl.
        return new PersonalJavaScriptInterface();
    }

    @Override
    public void onPrivilegeChanged(UserLimitedFree privilege) {
        // Pushes the new limited-free times as a userPrivilegeChanged event, with the JSON sent as
        // a string.
        broadcastEvent(USER_PRIVILEGE,assemblePrivilege(privilege).toString());
    }

    @NonNull
    private JSONObject assemblePrivilege(UserLimitedFree privilege) {
        // The keys serial, book and comic carry the fiction, book and comic limited times. putOpt
        // skips a null value, and a JSON error is only printed, so the result may be partial or
        // empty.
        JSONObject privilegeJson = new JSONObject();
        try {
            privilegeJson.putOpt("serial",privilege.mFictionLimitedTime);
            privilegeJson.putOpt("book",privilege.mBookLimitedTime);
            privilegeJson.putOpt("comic",privilege.mComicLimitedTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return privilegeJson;
    }

    @Override
    public void onGiftBooksPulled() {
        // All of these book, statistics, favourite and note callbacks collapse into one full stats
        // rebuild and ignore their arguments.
        notifyPersonalCenterStatsChanged();
    }

    @Override
    public void onCloudBooksChanged() {
        notifyPersonalCenterStatsChanged();
    }

    @Override
    public void onCloudBooksHided(String[] strings) {
        notifyPersonalCenterStatsChanged();
    }

    @Override
    public void onCloudBooksAdded(List<DkCloudStoreBook> list) {
        notifyPersonalCenterStatsChanged();
    }

    @Override
    public void onDataUpdate() {
        notifyPersonalCenterStatsChanged();
    }

    @Override
    public void onFavouriteChanged() {
        notifyPersonalCenterStatsChanged();
    }

    @Override
    public void onCloudAnnotationCountChanged() {
        notifyPersonalCenterStatsChanged();
    }

    @Override
    public void onBookCloudAnnotationCountChanged(DkCloudNoteBookInfo bookInfo) {
        notifyPersonalCenterStatsChanged();
    }

    @Override
    public void onBookCloudAnnotationDeleted(String bookUuid, DkCloudAnnotation[] annotations) {
        notifyPersonalCenterStatsChanged();
    }

    private void notifyPersonalCenterStatsChanged() {
        // Each change resends every stat, not only the one that changed.
        broadcastEvent(USER_STATS,assembleStats().toString());
    }

    @NonNull
    private JSONObject assembleStats() {
        JSONObject statsJson = new JSONObject();
        try {
            // purchased sums visible books and visible fictions; for example, 4 books plus 3
            // serials gives 7.
            statsJson.putOpt("purchased",
                    DkUserPurchasedBooksManager.get().getVisibleBookEssentials().size() + DkUserPurchasedFictionsManager.get().getVisibleFictionEssentials().size());
            // read_stat, wish and idea are read from the statistics, favourite and notes managers
            // at the time of the call.
            statsJson.putOpt("read_stat",DkCloudStatistics.get().getTotalReadingBooks());
            statsJson.putOpt("wish",DkUserFavouriteManager.get().getFavouriteSize());
            statsJson.putOpt("idea",DkUserReadingNotesManager.get().getNoteCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return statsJson;
    }

    /**
     * Each method parses msgid from the params JSON and answers through web_notifyWeb with status
     * 0 and the data, or with status 2 when assembling the data throws.
     */
    public class PersonalJavaScriptInterface extends StorePageController.JavascriptImpl {
        @JavascriptInterface
        public void queryUserPrivilege(final String params) {
            handleJsCall(new UnsafeRunnable() {
                @Override
                public void run() throws Exception {
                    // Parsed outside the inner try, so a bad params string throws to handleJsCall
                    // instead of being answered with status 2, since there is no message id to
                    // answer.
                    String message_id = new JSONObject(params).getString("msgid");
                    try {
                        // Reads the current privilege directly rather than waiting for a change
                        // event.
                        UserLimitedFree privilege = DkUserPrivilegeManager.get().getUserLimitedTime();
                        JSONObject privilegeJson = assemblePrivilege(privilege);
                        web_notifyWeb(message_id, 0, privilegeJson);
                    } catch (Throwable throwable) {
                        web_notifyWeb(message_id, 2);
                    }
                }
            });
        }

        @JavascriptInterface
        public void queryPersonalCenterStats(final String params) {
            handleJsCall(new UnsafeRunnable() {
                @Override
                public void run() throws Exception {
                    String message_id = new JSONObject(params).getString("msgid");
                    try {
                        JSONObject statsJson = assembleStats();
                        web_notifyWeb(message_id, 0, statsJson);
                    } catch (Throwable throwable) {
                        web_notifyWeb(message_id, 2);
                    }
                }
            });
        }

        @JavascriptInterface
        public void queryPersonalCenterDotState(final String params) {
            handleJsCall(new UnsafeRunnable() {
                @Override
                public void run() throws Exception {
                    String message_id = new JSONObject(params).getString("msgid");
                    try {
                        JSONObject statJson = new JSONObject();
                        // Dot flags: purchased comes from prefs, message is set when the message
                        // box count is above zero, and shopping cart is set when the cart state is
                        // anything other than NoneCartState.
                        statJson.putOpt("purchased_dot", PersonalPrefs.get().getShowPurchasedDot());
                        statJson.putOpt("message_dot", MessageAssistant.get().getMessageBoxCount() > 0);
                        statJson.putOpt("shopping_cart_dot",!(DkUserShoppingCartManager.get().getState() instanceof DkUserShoppingCartManager.NoneCartState));
                        web_notifyWeb(message_id, 0, statJson);
                    } catch (Throwable throwable) {
                        web_notifyWeb(message_id, 2);
                    }
                }
            });
        }
    }
}
