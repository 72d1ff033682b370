package com.evlerio.reader.domain.statistics.dailystats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import webapi.StatsApi;
import webapi.WebApiServer;

/** R22: when the reader goes to the background, its daily statistics are uploaded to the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DailyStatsTest {

    @Test
    public void backgroundUploadsTheDayStatistics() throws Exception {
        WebApiServer server = ReaderRun.start();
        List<String> uploads = StatsApi.of(server).dailyStats;
        Intent intent = new Intent().setComponent(new ComponentName(AppHarness.PACKAGE, EInkReaderActivity.class.getName()))
                .putExtra("path", "eink/experience");
        ActivityController<EInkReaderActivity> screen = Robolectric.buildActivity(EInkReaderActivity.class, intent).setup();
        ReaderRun.settleUntil(() -> screen.get().getContentController() != null);
        AppHarness.settle();
        int before = uploads.size();

        // The user leaves the reader: the time it was in front is recorded and the records go up.
        screen.pause().stop();
        ReaderRun.settleUntil(() -> uploads.size() > before);
        assertEquals(before + 1, uploads.size());
        String upload = uploads.get(before);
        assertTrue(upload, upload.contains("\"event\":\"at\""));
    }
}
