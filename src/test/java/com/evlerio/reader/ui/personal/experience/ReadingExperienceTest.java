package com.evlerio.reader.ui.personal.experience;

import static org.junit.Assert.assertTrue;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.reader.ui.personal.ReaderScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/** R16: the reading experience page (eink/experience) shows the signed-in user's reading statistics. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadingExperienceTest {

    @Test
    public void experienceShowsTheUserAndTheReadingStatistics() throws Exception {
        ReaderScreens.startApp();
        ReaderScreens.login("carol", "secret");

        EInkReaderActivity activity = ReaderScreens.open("eink/experience", null);

        List<String> texts = ReaderScreens.texts(activity);
        System.out.println("EXPERIENCE " + texts);
        assertTrue(texts.toString(), texts.contains("carol"));
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("阅读时长", "0时", "读完", "读过", "想法", "0条")));
    }
}
