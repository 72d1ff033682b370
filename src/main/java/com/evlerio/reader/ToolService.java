/*
 * Keeps an ongoing foreground notification that shows two search hot words plus shortcut buttons,
 * and exposes a binder so clients can ask for it to be redrawn. Construction starts a fetch of hot
 * words for a gender-based store type, but only when the tool is supported and the notification
 * preference is on; otherwise mIsFirst is cleared at once. When the web session closes, mIsFirst
 * is cleared and refreshNotification draws the fetched words or the defaults, then fetches again
 * if ten minutes have passed and the network is up. ToolBinder.refresh redraws only once mIsFirst
 * is false and both checks still pass, and otherwise removes the notification.
 */
package com.evlerio.reader;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.account.prefs.PersonalPrefsInterface;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.DkStoreBookService;
import com.evlerio.reader.domain.store.SearchHotWordInfo;
import com.evlerio.reader.ui.audio.NotificationFactory;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.List;

public class ToolService extends Service {
    private static final String DK_SEARCH_SCHEME = "evlerio-reader://search?notification=text";
    private static final String DK_NOTIFICATION_BAR_HOTWORD_SEARCH_SCHEME = "evlerio-reader://store/fiction/";
    private final ToolBinder mBinder;
    private List<SearchHotWordInfo> mHotWordInfos;
    /**
     * True until the first fetch session closes, or cleared immediately when no fetch is started;
     * while true, ToolBinder.refresh removes the notification instead of drawing it.
     */
    private boolean mIsFirst;
    /**
     * Set when a session attempt starts; -1 until then, so the first interval check always passes.
     */
    private volatile long mLastRefreshTime;
    /**
     * Created once and reused, so every redraw rewrites the same RemoteViews before it is posted
     * again.
     */
    private RemoteViews mCustomView;
    private static final int NOTIFICATION_ID = 100000;
    /**
     * 600,000 ms, compared against the time since the last attempt in fitTimeInterval.
     */
    private static final long TIME_INTERVAL = 10 * 60 * 1000L;// 10分钟

    private static final String FIRST_HOT_WORD_ID = "42078";
    private static final String SECOND_HOT_WORD_ID = "316059";
    private static final int TYPE_DEFAULT = 2;
    private static final int TYPE_MALE = 3;
    private static final int TYPE_FEMALE = 4;

    public ToolService() {
        mIsFirst = true;
        mLastRefreshTime = -1L;
        mBinder = new ToolBinder();
        // Runs before onCreate; the real request is deferred through runWhenAppReady.
        fetchContentFromServer();
    }

    private void fetchContentFromServer() {
        // If either check fails, mIsFirst is cleared so later refresh calls do not wait on a fetch
        // that never starts.
        if (ToolManager.get().support() && PersonalPrefs.get().getShowToolNotification()) {
            DkApp.get().runWhenAppReady(new Runnable() {
                @Override
                public void run() {
                    fetchSearchHotWord();
                }
            });
        } else {
            mIsFirst = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void fetchSearchHotWord() {
        new WebSession(DkSessionConfig.VALUE) {
            WebQueryResult<List<SearchHotWordInfo>> mResult = new WebQueryResult<>();

            @Override
            protected void onSessionTry() throws Exception {
                // Stamped before the request runs, so a failed attempt also waits the full
                // interval before the next one.
                mLastRefreshTime = System.currentTimeMillis();
                mResult = new DkStoreBookService(this, null).getNotificationBarRecommendSearchWord(getStoreType());
            }

            @Override
            protected void onSessionSucceeded() {
                // Only status 0 replaces the list; any other status keeps the previous words, or
                // null, which falls back to defaults.
                if (mResult.mStatusCode == 0) {
                    mHotWordInfos = mResult.mValue;
                }
            }

            @Override
            protected void onSessionClosed() {
                super.onSessionClosed();
                // Clearing the flag here lets later ToolBinder.refresh calls redraw, and the
                // notification is drawn whether or not the list was updated.
                mIsFirst = false;
                refreshNotification();
            }

            @Override
            protected void onSessionFailed() {
            }
        }.open();
    }

    private void showHotWordView(List<SearchHotWordInfo> message) {
        if (mCustomView == null) {
            mCustomView = new RemoteViews(getPackageName(), R.layout.general__notification_toolbar);
        }
        // The fixed id makes each call replace the same notification rather than add a new one.
        startForeground(NOTIFICATION_ID, createNotification(this, DK_SEARCH_SCHEME, message, mCustomView));
    }

    private Notification createNotification(Context context, String scheme,
                                            List<SearchHotWordInfo> message,
                                            RemoteViews customView) {
        Intent intent = new Intent(context, DkMainActivity.class);
        intent.setData(Uri.parse(scheme));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        initNotificationView(context, customView, message, pendingIntent);
        return NotificationFactory.createBuilder(context)
                .setSmallIcon(R.drawable.bookshelf__bookshelf_tab_view__search_icon)
                .setCustomContentView(customView)
                .setOngoing(true)
                .build();
    }

    private void initNotificationView(Context context, RemoteViews customView, List<SearchHotWordInfo> message, PendingIntent pendingIntent) {
        // Missing or null entries fall back to the matching default
        // word.
        SearchHotWordInfo first = message.size() > 0 ? message.get(0) : null;
        // With a one-word list, first is that word and second becomes the second default word.
        SearchHotWordInfo second = message.size() > 1 ? message.get(1) : null;
        if (first == null) {
            first = getDefaultData().get(0);
        }
        if (second == null) {
            second = getDefaultData().get(1);
        }
        customView.setTextViewText(R.id.general__notification_toolbar__first_hotword, first.getTitle());
        customView.setTextViewText(R.id.general__notification_toolbar__second_hotword, second.getTitle());
        customView.setOnClickPendingIntent(R.id.general__notification_toolbar__more, pendingIntent);
        customView.setOnClickPendingIntent(R.id.general__notification_toolbar_hot_word_layout1, createSearchPendingIntent(context, first.getSourceId(), "first_hotword"));
        customView.setOnClickPendingIntent(R.id.general__notification_toolbar_hot_word_layout2, createSearchPendingIntent(context, second.getSourceId(), "second_hotword"));


        // The close button opens the personal settings screen rather than dismissing the
        // notification directly.
        Intent mainActivity2Notification = new Intent(this, DkMainActivity.class);
        mainActivity2Notification.setData(Uri.parse("evlerio-reader://personal/settings"));
        PendingIntent deletePendingIntent = PendingIntent.getActivity(this, 0, mainActivity2Notification, PendingIntent.FLAG_UPDATE_CURRENT);//关闭通知栏
        customView.setOnClickPendingIntent(R.id.general__notification_toolbar__close, deletePendingIntent);
    }

    private PendingIntent createSearchPendingIntent(Context context, String id, String source) {
        Intent intent = new Intent(context, DkMainActivity.class);
        intent.setData(Uri.parse(DK_NOTIFICATION_BAR_HOTWORD_SEARCH_SCHEME + id + "?notification=" + source));
        // Request code 0 is shared with the other intents, but Android compares intent data when
        // matching PendingIntents, so different URIs give distinct ones.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Maps the stored gender ordinal to a store type: male gives 3, female gives 4, anything else
     * gives 2.
     */
    protected int getStoreType() {
        int type = TYPE_DEFAULT;
        if (PersonalPrefs.get().getUserGender() == PersonalPrefsInterface.UserGender.MALE.ordinal()) {
            type = TYPE_MALE;
        } else if (PersonalPrefs.get().getUserGender() == PersonalPrefsInterface.UserGender.FEMALE.ordinal()) {
            type = TYPE_FEMALE;
        }
        return type;
    }

    private void refreshNotification() {
        // Read once into a local so the null check and the draw use the same list.
        List<SearchHotWordInfo> hotWordInfos = mHotWordInfos;
        if (hotWordInfos != null) {
            showHotWordView(hotWordInfos);
        } else {
            showHotWordView(getDefaultData());
        }
        // For example, with the last attempt 11 minutes ago and a connection, another fetch
        // starts; at 5 minutes it does not.
        if (fitTimeInterval() && NetworkMonitor.get().isNetworkConnected()) {
            fetchContentFromServer();
        }
    }

    private boolean fitTimeInterval() {
        return System.currentTimeMillis() - mLastRefreshTime >= TIME_INTERVAL;
    }

    /**
     * Builds a new two-element list on each call from string resources, each with a fixed id and
     * the default type.
     */
    private List<SearchHotWordInfo> getDefaultData() {
        List<SearchHotWordInfo> hotWordInfos = new ArrayList<>();
        hotWordInfos.add(new SearchHotWordInfo(getString(R.string.general__notification_toolbar__first_hotword), FIRST_HOT_WORD_ID, TYPE_DEFAULT));
        hotWordInfos.add(new SearchHotWordInfo(getString(R.string.general__notification_toolbar__second_hotword), SECOND_HOT_WORD_ID, TYPE_DEFAULT));
        return hotWordInfos;
    }

    public class ToolBinder extends Binder {
        private ToolBinder() {
        }

        /**
         * Each call either redraws with the current words or stops the foreground state and
         * removes the notification.
         */
        public final void refresh() {
            if (ToolManager.get().support() && !mIsFirst && PersonalPrefs.get().getShowToolNotification()) {
                refreshNotification();
            } else {
                stopForeground(true);
            }
        }
    }
}
