package com.evlerio.reader.domain.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evlerio.einkreader.services.ShelfAgentImpl;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.document.txt.TxtCharAnchor;
import com.evlerio.reader.domain.document.txt.TxtDocument;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.ui.personal.ReaderScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import webapi.Catalog;
import webapi.State;
import webapi.WebApiServer;

/**
 * R17: a signed-in reader's progress and notes go up to the web API and come down to a fresh copy of the book; the
 * user's purchased books come down at sign-in for the shelf.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudSyncTest {

    private static Book shelve(ShelfAgentImpl agent, File file) {
        String id = DkUtils.calcUniversalBookId(file.getPath());
        agent.syncBookFileToShelfByMap(Collections.singletonList(id + "," + file.getPath()));
        return Bookshelf.get().findBookByUuid(id);
    }

    @Test
    public void progressAndNotesSyncUpAndDown() throws Exception {
        int port = ReaderScreens.startApp();
        assertTrue(ReaderScreens.login("alice", "secret").isFinishing());
        File dir = new File(Environment.getExternalStorageDirectory(), "Books");
        dir.mkdirs();
        File file = new File(dir, "Sea Log.txt");
        Files.write(file.toPath(), "Day one. The sea was calm and grey.\nDay two. Wind from the north.\n".getBytes(StandardCharsets.UTF_8));
        ShelfAgentImpl agent = new ShelfAgentImpl();
        Book book = shelve(agent, file);

        // Read to "Day two" and note "Wind from the north".
        book.getReadingPosition().mAnchor = TxtDocument.getPointAnchor(36);
        book.getReadingPosition().mPercent = 50f;
        Comment note = (Comment) Annotation.newComment(UUID.randomUUID().toString());
        note.setStartAnchor(TxtDocument.getPointAnchor(45));
        note.setEndAnchor(TxtDocument.getPointAnchor(64));
        note.setSample("Wind from the north");
        note.setNoteText("Storm coming");
        note.setAddedDate(System.currentTimeMillis());
        note.setModifiedDate(System.currentTimeMillis());
        book.addAnnotation(note);
        book.flush();
        book.syncUpBookReadingInfo(book.getReadingPosition().mAnchor);

        String user = AccountManager.get().getUserAccount().getAccountUuid();
        State state = WebApiServer.get(port).state;
        for (int i = 0; i < 10 && (state.sync(user, book.getBookUuid(), false) == null
                || state.sync(user, book.getBookUuid(), false).xml == null
                || !state.sync(user, book.getBookUuid(), false).xml.contains("Storm coming")); i++) {
            ReaderScreens.settle();
        }
        State.SyncRecord record = state.sync(user, book.getBookUuid(), false);
        assertNotNull(record);
        assertTrue(String.valueOf(record.xml), record.xml != null && record.xml.contains("Storm coming"));

        // The same file put on the shelf afresh (a new device) takes both back from the web API.
        Bookshelf.get().removeBook(book, false);
        Book fresh = shelve(agent, file);
        assertEquals(0, fresh.getAnnotations().length);
        AtomicBoolean done = new AtomicBoolean();
        fresh.syncDownBookReadingInfo(new Book.SyncDownReadingInfoListener() {
            public void onSyncDownBookProgressOk(Book b, boolean changed) {
            }

            public void onSyncDownBookProgressError(Book b, String error) {
            }

            public void onSyncDownBookAnnotationOk(Book b, boolean changed) {
                done.set(true);
            }

            public void onSyncDownBookAnnotationError(Book b, String error) {
                done.set(true);
            }

            public void onLocalAnnotationsCalibrated(Book b) {
            }
        });
        for (int i = 0; i < 10 && !done.get(); i++) {
            ReaderScreens.settle();
        }
        assertEquals(36, ((TxtCharAnchor) fresh.getReadingPosition().mAnchor).getByteOffset());
        Annotation[] notes = fresh.getAnnotations();
        assertEquals(1, notes.length);
        assertEquals("Storm coming", ((Comment) notes[0]).getNoteText());
    }

    @Test
    public void purchasedBooksComeDownAtSignIn() throws Exception {
        int port = ReaderScreens.startApp();
        // The user bought a book on another device (nothing here pays: the test marks the order paid).
        WebApiServer.get(port).state.addOrder("erin", Catalog.B_LAKE, "", 1990).status = "paid";
        assertTrue(ReaderScreens.login("erin", "secret").isFinishing());

        ShelfAgentImpl agent = new ShelfAgentImpl();
        for (int i = 0; i < 10 && !agent.checkBookPurchased(new ShelfBookId(Catalog.B_LAKE, "")); i++) {
            ReaderScreens.settle();
        }
        assertTrue(agent.checkBookPurchased(new ShelfBookId(Catalog.B_LAKE, "")));
        assertFalse(agent.checkBookPurchased(new ShelfBookId(Catalog.B_CLOCK, "")));
    }
}
