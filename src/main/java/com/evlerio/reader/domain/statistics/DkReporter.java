package com.evlerio.reader.domain.statistics;

import android.content.Intent;
import android.text.TextUtils;

import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.statistic.BaseReporter;
import com.xiaomi.stat.MiStat;
import com.xiaomi.stat.MiStatParams;

/**
 * The reader's reports (launch stages, clicks and exposures, ad and book events). Each report becomes an
 * Event (a name and key/value parameters) recorded through the stat SDK at once; nothing blocks. A subclass
 * installs the shared instance (see home.domain.statistics.Reporter); until one does, get() installs this
 * plain one.
 */
public class DkReporter extends BaseReporter {

    /**
     * One report: a path-like name and its parameters as key, value, key, value...
     */
    public static class Event {
        public String name;
        public String[] params;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(name == null ? "" : name);
            if (params != null) {
                for (int i = 0; i + 1 < params.length; i += 2) {
                    builder.append(i == 0 ? "?" : "&").append(params[i]).append("=").append(params[i + 1]);
                }
            }
            return builder.toString();
        }
    }

    protected DkReporter() {
    }

    public static DkReporter get() {
        synchronized (BaseReporter.class) {
            if (!(mSingleton instanceof DkReporter)) {
                mSingleton = new DkReporter();
            }
            return (DkReporter) mSingleton;
        }
    }

    @Override
    public void trackStore(String storeName, String type, String id, String action) {
        record("m/store/" + storeName, "type", type, "id", id, "action", action);
    }

    @Override
    public void logAppUiInitDone() {
        record("m/app/ui_init_done");
    }

    public void logAppForeground() {
        record("m/app/foreground");
    }

    public void logColdStartStage(String name, int stageNumber) {
        record(ColdStartStage.createStage(name, stageNumber).toEvent());
    }

    public void logAutoEvent(String page, String type, String name) {
        logAutoEvent(page, type, name, false);
    }

    /**
     * An immediate event is also marked so, for reports that are to go out without waiting.
     */
    public void logAutoEvent(String page, String type, String name, boolean immediate) {
        record("a/" + page + "/" + type, "name", name, "immediate", immediate ? "1" : "0");
    }

    public void trackChannel(String action, String channel, String tag) {
        record("c/" + action, "channel", channel, "tag", tag);
    }

    public void logUiClick(String page, String userTag) {
        record("u/click/" + page, "user_tag", userTag);
    }

    public void logUiExposure(String page, String userTag) {
        record("u/exposure/" + page, "user_tag", userTag);
    }

    public void logIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        record("m/intent", "action", intent.getAction(), "data", intent.getDataString());
    }

    public void logConfigFetchedSuccess() {
        record("m/config/success");
    }

    public void logConfigFetchedFail(String reason) {
        record("m/config/fail", "reason", reason);
    }

    public void logReadNewBook(Book book, int from, int position) {
        record("b/read_new", "book", bookId(book), "from", "" + from, "position", "" + position);
    }

    public void logFictionDamaged(Book book, String chapterId) {
        record("b/fiction_damaged", "book", bookId(book), "chapter", chapterId);
    }

    public void logBookBadMd5(Book book, String packUri, String expectedMd5, String actualMd5) {
        record("b/bad_md5", "book", bookId(book), "pack", packUri, "expected", expectedMd5, "actual", actualMd5);
    }

    public void logHttpException(String uri, Throwable exception) {
        record("m/http_exception", "uri", uri, "exception", exception == null ? null : exception.toString());
    }

    public void logFictionAd(String bookUuid, long turnPages, long turnChapters, int viewed, int clicked,
                             int downloads, int validAds, int h5Ads, int validReturns, int requests, int noAds,
                             int spaceNotEnough, boolean hasTailAd, boolean onMiui) {
        record("b/fiction_ad", "book", bookUuid, "pages", "" + turnPages, "chapters", "" + turnChapters,
                "viewed", "" + viewed, "clicked", "" + clicked, "download", "" + downloads,
                "valid", "" + validAds, "h5", "" + h5Ads, "valid_return", "" + validReturns,
                "request", "" + requests, "no_ad", "" + noAds, "space_not_enough", "" + spaceNotEnough,
                "tail_ad", hasTailAd ? "1" : "0", "miui", onMiui ? "1" : "0");
    }

    private static String bookId(Book book) {
        if (book == null) {
            return null;
        }
        return book.isDkStoreBook() ? book.getBookIdAtCloud() : book.getItemName();
    }

    private void record(String name, String... params) {
        Event event = new Event();
        event.name = name;
        event.params = params;
        record(event);
    }

    protected void record(Event event) {
        if (event == null || TextUtils.isEmpty(event.name)) {
            return;
        }
        MiStatParams params = new MiStatParams();
        if (event.params != null) {
            for (int i = 0; i + 1 < event.params.length; i += 2) {
                params.putString(event.params[i], event.params[i + 1]);
            }
        }
        try {
            MiStat.trackEvent(event.name, params);
        } catch (Throwable t) {
            // reports never fail the caller
        }
    }
}
