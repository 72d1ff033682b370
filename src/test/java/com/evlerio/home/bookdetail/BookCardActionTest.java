package com.evlerio.home.bookdetail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evlerio.home.store.StoreScreensAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/** H11: the card a long press on a shelf book opens, and its delete action, with the reader's process beside home. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BookCardActionTest {
    @Test
    public void longPressedBookCardDeletesTheBook() throws Exception {
        StoreScreensAccess.startHomeAndReader();
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Books");
        folder.mkdirs();
        java.io.File file = new java.io.File(folder, "Harbour Notes.txt");
        java.nio.file.Files.write(file.toPath(), "The boats came in at dusk.\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tap(home, "书架");
        for (int i = 0; i < 10 && !StoreScreensAccess.windowTexts(home).contains("Harbour Notes"); i++) {
            StoreScreensAccess.settle();
        }
        StoreScreensAccess.longPress(home, "Harbour Notes");
        List<String> texts = StoreScreensAccess.windowTexts(home);
        assertTrue(texts.toString(), texts.contains("TXT"));

        StoreScreensAccess.tap(home, "删除");
        // The confirm dialog's OK.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(com.evlerio.home.R.id.general__tips_confirm).performClick();
        for (int i = 0; i < 10 && file.exists(); i++) {
            StoreScreensAccess.settle();
        }
        assertFalse(file.exists());
        for (int i = 0; i < 10 && StoreScreensAccess.windowTexts(home).contains("Harbour Notes"); i++) {
            StoreScreensAccess.settle();
        }
        assertFalse(StoreScreensAccess.windowTexts(home).contains("Harbour Notes"));
    }
}
