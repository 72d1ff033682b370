package com.evlerio.reader.domain.plugins.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlerio.einkreader.ReaderRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** R9's rules: the app's dictionary (after consent) finds a word by its base form, and says when it has no entry. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DictManagerTest {

    static WordSearchResult lookUp(String word) throws Exception {
        WordSearchResult[] found = new WordSearchResult[1];
        CountDownLatch done = new CountDownLatch(1);
        DictManager.get().searchWord(word, result -> {
            found[0] = result;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return found[0];
    }

    @Test
    public void aPluralIsFoundUnderItsBaseWordAndAnUnknownWordIsNot() throws Exception {
        ReaderRun.start();

        WordSearchResult rivers = lookUp("Rivers");
        assertTrue(rivers.success);
        assertEquals("river", rivers.correctedWord);
        assertEquals("a large natural stream of water (larger than a creek)",
                rivers.baseInfo.wordItemList.get(0).meanings.get(0).meanings);

        assertFalse(lookUp("qwzxv").success);
    }
}
