package com.evlerio.einkreader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.evlerio.einkreader.ReaderRun;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.services.ShelfBookId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/** The shelf agent's rules as home uses them: scanned files become database rows, categories move, rename, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShelfAgentRulesTest {

    static File book(String name, String text) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Books");
        dir.mkdirs();
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static int rows() {
        File db = new File(ReaderEnv.get().getDatabaseDirectory(), "bookshelf.db");
        try (SQLiteDatabase read = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = read.rawQuery("SELECT COUNT(*) FROM books", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void scannedBooksMoveRenameAndDelete() throws Exception {
        ReaderRun.start();
        ShelfAgentImpl agent = new ShelfAgentImpl();
        File first = book("River Song.txt", "The river sang all night.\n");
        File second = book("Mountain Air.txt", "Thin air, clear views.\n");
        String firstId = DkUtils.calcUniversalBookId(first.getPath());
        String secondId = DkUtils.calcUniversalBookId(second.getPath());
        int before = rows();

        assertTrue(agent.syncBookFileToShelfByMap(Arrays.asList(firstId + "," + first.getPath(), secondId + "," + second.getPath())));
        assertEquals(before + 2, rows());
        // The same scan again adds nothing.
        agent.syncBookFileToShelfByMap(Arrays.asList(firstId + "," + first.getPath(), secondId + "," + second.getPath()));
        assertEquals(before + 2, rows());

        agent.moveBookToCategory(Arrays.asList(new ShelfBookId(firstId, firstId), new ShelfBookId(secondId, secondId)), "Travel");
        BookCategory travel = Bookshelf.get().getCategoryByName("Travel");
        assertNotNull(travel);
        assertEquals(2, travel.getBooks().length);

        agent.renameCategory("Travel", "Voyages");
        assertNull(Bookshelf.get().getCategoryByName("Travel"));
        assertEquals(2, Bookshelf.get().getCategoryByName("Voyages").getBooks().length);

        agent.deleteBooks(Collections.singletonList(new ShelfBookId(firstId, firstId)), true);
        assertFalse(first.exists());
        agent.deleteBooks(Collections.singletonList(new ShelfBookId(secondId, secondId)), false);
        assertTrue(second.exists());
        assertNull(Bookshelf.get().findBookByUuid(firstId));
        assertNull(Bookshelf.get().findBookByUuid(secondId));
        assertEquals(before, rows());
    }

    @Test
    public void aFolderListedAgainAfterAnotherKeepsAllItsBooks() throws Exception {
        ReaderRun.start();
        ShelfAgentImpl agent = new ShelfAgentImpl();
        File first = book("Poems/Autumn.txt", "Leaves fall.\n");
        File other = book("Tales/Fox.txt", "A fox ran.\n");
        File second = book("Poems/Winter.txt", "Snow lies.\n");

        agent.syncBookFileToShelfByMap(Arrays.asList(
                DkUtils.calcUniversalBookId(first.getPath()) + "," + first.getPath(),
                DkUtils.calcUniversalBookId(other.getPath()) + "," + other.getPath(),
                DkUtils.calcUniversalBookId(second.getPath()) + "," + second.getPath()));

        assertEquals(2, Bookshelf.get().getCategoryByName("Poems").getBooks().length);
        assertEquals(1, Bookshelf.get().getCategoryByName("Tales").getBooks().length);
    }

    @Test
    public void aCoverForABookNoLongerOnTheShelfIsEmpty() throws Exception {
        ReaderRun.start();
        ShelfAgentImpl agent = new ShelfAgentImpl();
        File gone = book("Old Maps.txt", "Roads that are no more.\n");
        String goneId = DkUtils.calcUniversalBookId(gone.getPath());

        assertEquals("", agent.loadBookCover(new ShelfBookId(goneId, goneId)));
    }
}
