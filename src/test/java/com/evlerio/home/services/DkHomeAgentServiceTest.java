package com.evlerio.home.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;

import com.evlerio.home.sdk.DkHomeBookInfo;
import com.evlerio.home.sdk.IDkHome;
import com.evlerio.home.personal.TwoProcesses;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** H14: the IDkHome service other apps bind; its caller-certificate check stays in force. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class DkHomeAgentServiceTest {

    /** Runs a binder call on another thread, as binder threads do, while the main looper runs. */
    private static <T> T call(Callable<T> work) throws Exception {
        ExecutorService binder = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = binder.submit(work);
            for (int i = 0; i < 100 && !result.isDone(); i++) {
                AppHarness.settle();
            }
            return result.get();
        } finally {
            binder.shutdownNow();
        }
    }

    @Test
    public void answersRecommendationsAndRefusesShelfQueriesFromUncertifiedCallers() throws Exception {
        AppHarness.setProcessName(AppHarness.PACKAGE);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
        AppHarness.startReaderProcessBesideHome();
        AppHarness.registerReaderAgentService();
        AppHarness.pointAtWebApi();
        Intent intent = new Intent().setComponent(new ComponentName(AppHarness.PACKAGE, DkHomeAgentService.class.getName()));
        final IDkHome home = IDkHome.Stub.asInterface(
                Robolectric.buildService(DkHomeAgentService.class, intent).create().get().onBind(intent));

        List<DkHomeBookInfo> recommended = call(() -> home.getRecommendBooks(0, 3));
        assertFalse(recommended.isEmpty());

        // The shelf agent behind the service admits only callers signed with the certified certificate: this
        // caller (the test's own package, signed with another one) is refused, and the refusal reaches it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(AppHarness.PACKAGE).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        try {
            call(() -> home.queryShelfBook("3f0c6a1e9b2d4c7a8e5f10b2c3d4e5f6"));
            fail("an uncertified caller got an answer");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof SecurityException);
        }
    }

    private static IDkHome bind() {
        Intent intent = new Intent().setComponent(new ComponentName(AppHarness.PACKAGE, DkHomeAgentService.class.getName()));
        return IDkHome.Stub.asInterface(Robolectric.buildService(DkHomeAgentService.class, intent).create().get().onBind(intent));
    }

    private static List<String> titles(List<DkHomeBookInfo> books) {
        List<String> titles = new ArrayList<>();
        for (DkHomeBookInfo book : books) {
            titles.add(book.title);
        }
        return titles;
    }

    @Test
    public void answersThePreloadedAndTheShelfBooks() throws Exception {
        TwoProcesses.start();
        final IDkHome home = bind();
        // A book the device came with, in the reader's downloads folder, goes on the shelf with the preloaded books.
        File downloads = new File(ReaderEnv.get().getExternalFilesDirectory(), "Downloads");
        downloads.mkdirs();
        Files.write(new File(downloads, "Sea Log.txt").toPath(), "Day one. The sea was calm.\n".getBytes(StandardCharsets.UTF_8));

        List<String> preloaded = titles(call(home::getPreloadBooks));
        assertTrue(preloaded.toString(), preloaded.contains("Sea Log"));
        assertEquals(preloaded, titles(call(home::getBookshelfBooks)));
    }
}
