package com.evlerio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlerio.einkreader.ReaderRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.LinkedList;

/** The reader's environment keeps what one run of the app set for the next run, from the same files. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReaderEnvTest {

    @Test
    public void whatOneRunSetsTheNextRunFinds() throws Exception {
        ReaderRun.start();
        ReaderEnv env = ReaderEnv.get();
        assertTrue(env.isFreshInstall());
        env.setTeenagerMode(true);
        env.setBookshelfItemStyle(ReaderEnv.BookshelfItemStyle.SIMPLE);
        env.setLastPrivacyPolicyVersion(2);
        env.setGoToDkFreeCountdown("book-1", 3);
        env.getDb().writeObject("search_history", new LinkedList<>(Arrays.asList("灯塔", "古桥")));

        ProcessRestart.forgetMemory();
        ReaderEnv next = new ReaderEnv(DkApp.get());

        assertFalse(next.isFreshInstall());
        assertEquals(env.getVersionCode(), next.getFirstVersionCode());
        assertTrue(next.getTeenagerMode());
        assertEquals(ReaderEnv.BookshelfItemStyle.SIMPLE, next.getBookshelfItemStyle());
        assertEquals(2, next.getLastPrivacyPolicyVersion());
        assertEquals(3, next.getGoToDkFreeCountdown("book-1"));
        assertEquals(Arrays.asList("灯塔", "古桥"), next.getDb().readObject("search_history"));
        // What the app's own start wrote: the web API setting and the reader's first-start reading prompt.
        assertEquals("127.0.0.1:" + ReaderRun.port, next.getPrefString(BaseEnv.PrivatePref.STORE, "server_config_url", null));
        assertTrue(next.getPrefBoolean(BaseEnv.PrivatePref.READING, "reading_prompt_font", false));
    }
}
