package com.evlerio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ScreenWalk;
import com.evlerio.testing.ViewTexts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/** A phone of 360 by 740 dp: from the first screen, by finger, each screen's texts and controls can be used. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    @Test
    public void eachScreenFromTheStartCanBeUsedByFinger() throws Exception {
        HomeScreens.startApp();
        DkHomeActivity activity = HomeScreens.launch(null);
        List<String> faults = new ArrayList<>();
        walk(activity, faults, "同意", "排行", "分类", "个人", "设置", "青少年模式", "返回", "返回", "书架", "菜单");
        assertEquals("", String.join("\n", faults));
    }

    /** Checks the screen, then taps each text in turn (on the dialog on top, else the window) and checks again. */
    private static void walk(Activity activity, List<String> faults, String... steps) throws Exception {
        check(activity, "start", faults);
        for (String step : steps) {
            Dialog dialog = HomeScreens.shownDialog();
            View view = dialog == null ? null : ViewTexts.findText(dialog.getWindow().getDecorView(), step);
            if (view == null) {
                view = ViewTexts.findText(activity.getWindow().getDecorView(), step);
            }
            assertNotNull("no view shows " + step, view);
            ScreenWalk.tap(view);
            AppHarness.settle();
            check(activity, step, faults);
        }
    }

    private static void check(Activity activity, String after, List<String> faults) {
        List<String> found = new ArrayList<>();
        ScreenWalk.faults(activity.getWindow().getDecorView(), found);
        Dialog dialog = HomeScreens.shownDialog();
        if (dialog != null) {
            ScreenWalk.faults(dialog.getWindow().getDecorView(), found);
        }
        for (String fault : found) {
            faults.add("after " + after + ": " + fault);
        }
    }
}
