package com.evlerio.reader.ui.personal.note;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.R;
import com.evlerio.reader.ui.general.WordImageView;
import com.evlerio.reader.ui.personal.ReaderScreens;
import com.evlerio.testing.ViewTexts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import webapi.Catalog;
import webapi.State;
import webapi.WebApiServer;

/** R15: notes (eink/note): the books with notes, a book's notes, and editing, making public and deleting one. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotesTest {

    @Test
    public void notesListDetailEditPublicAndDelete() throws Exception {
        int port = ReaderScreens.startApp();
        ReaderScreens.login("mona", "secret");
        // A note the user made while reading on another device, synced to the server.
        State.SyncRecord record = WebApiServer.get(port).state.sync("mona", Catalog.B_LAKE, true);
        long now = System.currentTimeMillis() / 1000;
        record.bookName = "湖边的灯塔";
        record.xml = "<BookInfo><BookID>" + Catalog.B_LAKE + "</BookID><BookRevision>1</BookRevision>"
                + "<KernelVersion>1</KernelVersion><DeviceID>other</DeviceID><Annotations><Annotation>"
                + "<Type>COMMENT</Type><ID>note-1</ID><CreateTime>" + now + "</CreateTime><LastModifyTime>" + now
                + "</LastModifyTime><BeginRefPos>0,0,1,0,0</BeginRefPos><EndRefPos>0,12,1,0,12</EndRefPos>"
                + "<RefContent>湖边有一座灯塔</RefContent><Content>A quiet start</Content><Color>0</Color>"
                + "</Annotation></Annotations></BookInfo>";
        record.version = 1;
        record.updateTime = now;

        EInkReaderActivity activity = ReaderScreens.open("eink/note", null);
        ReaderScreens.touch(activity, "湖边的灯塔");
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).containsAll(
                java.util.Arrays.asList("《湖边的灯塔》", "A quiet start")));

        activity.findViewById(R.id.personal__note__detail_edit).performClick();
        ReaderScreens.settle();
        ReaderScreens.type(activity, R.id.reading__idea_input_view__edittext, "A quieter start");
        ReaderScreens.shownDialog().findViewById(R.id.reading__idea_input_view__send).performClick();
        ReaderScreens.settle();
        assertTrue(record.annotationsJson, record.annotationsJson.contains("A quieter start"));
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains("A quieter start"));

        // Each button writes its word over its shape; the lock's shape tells private from public.
        for (int id : new int[]{R.id.personal__note__detail_lock, R.id.personal__note__detail_edit, R.id.personal__note__detail_del}) {
            assertTrue(activity.findViewById(id) instanceof WordImageView && activity.findViewById(id).getContentDescription().length() > 0);
        }
        int privateColor = lockColor(activity);
        activity.findViewById(R.id.personal__note__detail_lock).performClick();
        ReaderScreens.settle();
        assertNotEquals(privateColor, lockColor(activity));
        assertTrue(record.annotationsJson, record.annotationsJson.contains("\"Open\":1"));

        activity.findViewById(R.id.personal__note__detail_del).performClick();
        ReaderScreens.settle();
        ReaderScreens.tap(activity, ReaderScreens.s(R.string.general__shared__confirm));
        assertTrue(record.annotationsJson, record.annotationsJson.contains("\"Delete\":[\"note-1\"]"));
        assertFalse(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains("A quieter start"));
    }

    @Test
    public void deletingANoteOfAnOwnBookLowersTheCountOnTheNotesHome() throws Exception {
        int port = ReaderScreens.startApp();
        ReaderScreens.login("mona", "secret");
        seedThreeNotesOnAnOwnBook(port);

        EInkReaderActivity activity = ReaderScreens.open("eink/note", null);
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains("共有3条想法"));
        ReaderScreens.touch(activity, "港口来信");
        touchInTheRowOf(activity, "Letter 1", R.id.personal__note__detail_del);
        ReaderScreens.touch(ViewTexts.findText(ReaderScreens.shownDialog().getWindow().getDecorView(),
                ReaderScreens.s(R.string.general__shared__confirm)));
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains("共2条想法"));

        ReaderScreens.touch(activity, ReaderScreens.s(R.string.general__shared__back));
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains("共有2条想法"));
    }

    @Test
    public void editingANoteOfAnOwnBookShowsTheNewWordsAndCountsItOnceAfterReopening() throws Exception {
        int port = ReaderScreens.startApp();
        ReaderScreens.login("mona", "secret");
        seedThreeNotesOnAnOwnBook(port);

        EInkReaderActivity activity = ReaderScreens.open("eink/note", null);
        ReaderScreens.touch(activity, "港口来信");
        touchInTheRowOf(activity, "Letter 1", R.id.personal__note__detail_edit);
        ReaderScreens.type(activity, R.id.reading__idea_input_view__edittext, "Letter one, rewritten");
        ReaderScreens.touch(ReaderScreens.shownDialog().findViewById(R.id.reading__idea_input_view__send));
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains("Letter one, rewritten"));

        ReaderScreens.touch(activity, ReaderScreens.s(R.string.general__shared__back));
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains("共有3条想法"));
        ReaderScreens.touch(activity, "港口来信");
        java.util.List<String> texts = ReaderScreens.texts(activity);
        assertTrue(ReaderScreens.joined(activity), texts.contains("共3条想法") && texts.contains("Letter one, rewritten"));
        assertFalse(ReaderScreens.joined(activity), texts.contains("Letter 1"));
    }

    /**
     * A finger on the control of the note row that shows the text.
     */
    private static void touchInTheRowOf(EInkReaderActivity activity, String text, int id) throws Exception {
        android.view.View row = ViewTexts.findText(activity.getWindow().getDecorView(), text);
        while (row.findViewById(id) == null) {
            row = (android.view.View) row.getParent();
        }
        ReaderScreens.touch(row.findViewById(id));
    }

    /**
     * Three notes on a book of the user's own, synced from another device.
     */
    private static void seedThreeNotesOnAnOwnBook(int port) {
        State.SyncRecord record = WebApiServer.get(port).state.sync("mona", "own-harbour-letters", true);
        long now = System.currentTimeMillis() / 1000;
        record.bookName = "港口来信";
        StringBuilder notes = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            notes.append("<Annotation><Type>COMMENT</Type><ID>own-note-").append(i).append("</ID><CreateTime>").append(now)
                    .append("</CreateTime><LastModifyTime>").append(now).append("</LastModifyTime><BeginRefPos>0,").append(i * 10)
                    .append(",1,0,").append(i * 10).append("</BeginRefPos><EndRefPos>0,").append(i * 10 + 5).append(",1,0,")
                    .append(i * 10 + 5).append("</EndRefPos><RefContent>第").append(i).append("段</RefContent><Content>Letter ")
                    .append(i).append("</Content><Color>0</Color></Annotation>");
        }
        record.xml = "<BookInfo><BookID>own-harbour-letters</BookID><BookRevision>1</BookRevision><KernelVersion>1</KernelVersion>"
                + "<DeviceID>other</DeviceID><Annotations>" + notes + "</Annotations></BookInfo>";
        record.version = 1;
        record.updateTime = now;
    }

    private static int lockColor(EInkReaderActivity activity) {
        return ((GradientDrawable) ((ImageView) activity.findViewById(R.id.personal__note__detail_lock)).getDrawable()).getColor().getDefaultColor();
    }
}
