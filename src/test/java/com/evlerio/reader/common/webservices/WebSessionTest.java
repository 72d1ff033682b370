package com.evlerio.reader.common.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.domain.store.DkFeedbackReply;
import com.evlerio.reader.domain.store.DkFeedbackService;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.DkStoreBookDetailInfo;
import com.evlerio.reader.domain.store.DkStoreBookService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import webapi.Catalog;
import webapi.WebApiServer;

/**
 * The rules every web job rests on, in the reader process as the user finds it: a store call's answer, the cached
 * answer served while the server is gone, the retry of a network error, the failure once retries are used up, and
 * the process-wide connection switch.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebSessionTest {
    private HttpServer mServer;

    @After
    public void tearDown() {
        WebSession.setConnectionEnabled(true);
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /** A session that runs one web call and keeps what came of it, as the app's sessions do. */
    private static final class Call<T> extends WebSession {
        interface Body<T> {
            T run(WebSession session) throws Exception;
        }

        private final Body<T> mBody;
        final AtomicInteger mTries = new AtomicInteger();
        volatile T mValue;
        volatile boolean mSucceeded;
        volatile boolean mFailed;

        Call(WebSessionConfig config, Body<T> body) {
            super(config);
            mBody = body;
        }

        @Override
        protected void onSessionTry() throws Exception {
            mTries.incrementAndGet();
            mValue = mBody.run(this);
        }

        @Override
        protected void onSessionSucceeded() {
            mSucceeded = true;
        }

        @Override
        protected void onSessionFailed() {
            mFailed = true;
        }

        Call<T> run() throws InterruptedException {
            open();
            ReaderRun.settleUntil(this::getIsClosed);
            assertTrue("the session ends", getIsClosed());
            return this;
        }
    }

    private static Call<DkStoreBookDetailInfo> bookDetail(WebSessionConfig config) throws InterruptedException {
        return new Call<>(config, session -> {
            DkStoreBookDetailInfo detail = new DkStoreBookService(session, null).getBookDetail(Catalog.B_LAKE, false).mValue;
            if (detail == null) {
                throw new IllegalStateException("no detail");
            }
            return detail;
        }).run();
    }

    /** A local server that answers its first {@code drop} requests too late; later ones get {"n": hits}. */
    private String flakyServer(int drop, AtomicInteger hits) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", exchange -> {
            int n = hits.incrementAndGet();
            if (n <= drop) {
                // No answer within the session's read timeout.
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // closes at once
                }
                exchange.close();
                return;
            }
            byte[] body = ("{\"n\":" + n + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/ping";
    }

    private static Call<JSONObject> getJson(String url) throws InterruptedException {
        Call<JSONObject> call = new Call<>(new WebSessionConfig.Builder().build(),
                session -> new WebService(session).getJsonContent(url));
        call.setReadTimeout(500);
        return call.run();
    }

    @Test
    public void storeAnswerIsCachedAndServedWhenTheServerIsGoneWhileUncachedCallsFailAfterTheirRetries() throws Exception {
        WebApiServer server = ReaderRun.start();
        String title = server.catalog.item(Catalog.B_LAKE).title;

        Call<DkStoreBookDetailInfo> online = bookDetail(DkSessionConfig.VALUE);
        assertTrue(online.mSucceeded);
        assertEquals(title, online.mValue.mBookInfo.mTitle);

        WebApiServer.stop(ReaderRun.port);

        Call<DkStoreBookDetailInfo> cached = bookDetail(DkSessionConfig.VALUE);
        assertTrue(cached.mSucceeded);
        assertEquals(title, cached.mValue.mBookInfo.mTitle);
        assertEquals(1, cached.mTries.get());

        Call<DkStoreBookDetailInfo> uncached = bookDetail(new WebSessionConfig.Builder()
                .cacheStrategy(WebSession.CacheStrategy.DO_NOT_USE_CACHE).build());
        assertTrue(uncached.mFailed);
        assertFalse(uncached.mSucceeded);
        assertEquals(1 + WebSession.DEFAULT_MAX_RETRY_COUNT, uncached.mTries.get());
    }

    @Test
    public void aRequestTimedOutIsTriedAgainAndTheSessionSucceeds() throws Exception {
        ReaderRun.start();
        AtomicInteger hits = new AtomicInteger();
        String url = flakyServer(1, hits);

        Call<JSONObject> call = getJson(url);

        assertTrue(call.mSucceeded);
        assertEquals(2, call.mTries.get());
        assertEquals(2, call.mValue.getInt("n"));
    }

    @Test
    public void withTheConnectionSwitchedOffNoRequestLeavesAndNothingIsRetried() throws Exception {
        ReaderRun.start();
        AtomicInteger hits = new AtomicInteger();
        String url = flakyServer(0, hits);

        WebSession.setConnectionEnabled(false);
        Call<JSONObject> off = getJson(url);

        assertTrue(off.mFailed);
        assertEquals(1, off.mTries.get());
        assertEquals(0, hits.get());

        WebSession.setConnectionEnabled(true);
        Call<JSONObject> on = getJson(url);

        assertTrue(on.mSucceeded);
        assertEquals(1, hits.get());
    }

    @Test
    public void aFeedbackThreadViewedFromAPositionGivesEachPostItsPlaceInTheThread() throws Exception {
        WebApiServer server = ReaderRun.start();
        String thread = server.state.openThread("erin", "翻页", "翻页时偶尔跳过一页");
        server.state.replyThread(thread, "staff", "下个版本修好", "");
        server.state.replyThread(thread, "erin", "谢谢", "");

        Call<List<Integer>> view = new Call<>(DkSessionConfig.VALUE, session -> {
            List<Integer> positions = new ArrayList<>();
            for (DkFeedbackReply reply : new DkFeedbackService(session, null).viewThread(thread, 1).mValue) {
                positions.add(reply.mPosition);
            }
            return positions;
        }).run();

        assertEquals(Arrays.asList(2, 3), view.mValue);
    }
}
