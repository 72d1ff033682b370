package com.evlerio.reader;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.DkCountDownTimer.DkCountDownTimerManager;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.abk.QingtingManager;
import com.evlerio.reader.common.ScreenStatusMonitor;
import com.evlerio.reader.common.monitors.BatteryMonitor;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.HttpDnsHelper;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.zhiyin.EcyManager;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.ad.MiMarketDownloadManager;
import com.evlerio.reader.domain.ad.MimoAdManager;
import com.evlerio.reader.domain.audio.AbkPlayer;
import com.evlerio.reader.domain.audio.AudioPlayer;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.CloudBookshelfManager;
import com.evlerio.reader.domain.bookshelf.CloudReadingHistoryManager;
import com.evlerio.reader.domain.bookshelf.MiCloudBooksManager;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.comment.DkComment;
import com.evlerio.reader.domain.document.epub.EpubEngine;
import com.evlerio.reader.domain.document.mobi.MobiEngine;
import com.evlerio.reader.domain.document.pdf.PdfEngine;
import com.evlerio.reader.domain.downloadcenter.DownloadCenter;
import com.evlerio.reader.domain.font.FontsManager;
import com.evlerio.reader.domain.httpdns.HttpDnsManager;
import com.evlerio.reader.domain.payment.PaymentManager;
import com.evlerio.reader.domain.plugins.dict.DictManager;
import com.evlerio.reader.domain.social.message.DkFeedMessagesManager;
import com.evlerio.reader.domain.social.message.DkMessageLooper;
import com.evlerio.reader.domain.social.message.DkSystemMessagesManager;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.statistics.dailystats.StatManager;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreCacheManager;
import com.evlerio.reader.domain.tts.TtsManager;
import com.evlerio.reader.domain.user.DkEarlyAccessManager;
import com.evlerio.reader.ui.store.DkSeller;

/**
 * The reader process's application: starts the reader's environment, consent and services when
 * the process starts, then marks the start phases of {@link DkApp}.
 */
public abstract class DkReader extends DkApp {

    public static DkReader get() {
        return (DkReader) DkApp.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ReaderEnv.startup(this);
        PrivacyManager.startup(this);
        NetworkMonitor.startup(this);
        WebSession.setConnectionEnabled(isWebAccessEnabled());
        startServices();
        setPreReady();
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                startBackgroundServices();
                setReady();
            }
        });
    }

    /**
     * Starts the reader's managers on the main thread, before the pre-ready queue runs: the
     * account first, then what hangs on it (prefs, store, cloud data, messages), then the document
     * engines, fonts, players and the seller. A manager that fails to start is logged and left out,
     * so the others still start.
     */
    protected void startServices() {
        final ReaderEnv env = ReaderEnv.get();
        final PrivacyManager privacy = PrivacyManager.get();
        final NetworkMonitor network = NetworkMonitor.get();
        start("server config", () -> DkServerUriConfig.startup(env));
        start("screen monitor", () -> ScreenStatusMonitor.startup(this));
        start("battery monitor", () -> BatteryMonitor.startup(this));
        start("http dns helper", () -> HttpDnsHelper.startup(this));
        start("http dns", () -> HttpDnsManager.startup(this));
        start("account", () -> AccountManager.startup(this, privacy));
        final AccountManager account = AccountManager.get();
        start("early access", () -> DkEarlyAccessManager.startup(env, privacy));
        start("personal prefs", () -> PersonalPrefs.startup(this, account, network, env, privacy));
        start("store", () -> DkStore.startup(this, account));
        start("cloud storage", () -> DkCloudStorage.startup(this, account, env));
        start("privilege", () -> DkUserPrivilegeManager.startup(this, account, network, DkEarlyAccessManager.get()));
        start("store cache", () -> DkStoreCacheManager.startup(this, account, PersonalPrefs.get()));
        start("comments", () -> DkComment.startup(this, account));
        start("mi cloud books", () -> MiCloudBooksManager.startup(this, account));
        start("cloud shelf", () -> CloudBookshelfManager.startup(this));
        start("cloud history", () -> CloudReadingHistoryManager.startup(this));
        final DkMessageLooper looper = new DkMessageLooper();
        start("feed messages", () -> DkFeedMessagesManager.startup(this, looper, account));
        start("system messages", () -> DkSystemMessagesManager.startup(this, looper, account));
        start("epub engine", () -> EpubEngine.startup(this, env));
        start("pdf engine", () -> PdfEngine.startup(this, env));
        start("mobi engine", () -> MobiEngine.startup(this, env));
        start("fonts", () -> FontsManager.startup(this, env));
        start("dictionary", () -> DictManager.startup(this, privacy));
        start("audio player", () -> AudioPlayer.startup(this));
        start("audio book player", () -> AbkPlayer.startup(this));
        start("tts", () -> TtsManager.startup(this));
        start("payment", () -> PaymentManager.startup(this));
        start("notifications", () -> DkNotificationManager.startup(this));
        start("qingting", () -> QingtingManager.startup(this, account, privacy));
        start("ecy", () -> EcyManager.startup(this, privacy));
        start("stats", () -> StatManager.startup(env, network, privacy));
        start("seller", () -> DkSeller.startup(this, DkStore.get(), DkCloudStorage.get(), network,
                DownloadCenter.get(), Bookshelf.get()));
        start("count down timer", () -> DkCountDownTimerManager.startup());
        start("auto log", () -> AutoLogManager.startup(ManagedContext.of(this)));
        start("ads", () -> MimoAdManager.startup(this));
        start("market downloads", () -> MiMarketDownloadManager.startup());
        start("tool", () -> ToolManager.startup());
    }

    /**
     * Runs off the main thread once the managers exist, before the ready queue runs: opens the
     * shelf (its database) so the first screen finds it ready.
     */
    protected void startBackgroundServices() {
        start("shelf", () -> Bookshelf.get());
    }

    private static void start(String name, Runnable startup) {
        try {
            startup.run();
        } catch (Throwable t) {
            Debugger.get().printThrowable(LogLevel.ERROR, "app", "cannot start " + name, t);
        }
    }
}
