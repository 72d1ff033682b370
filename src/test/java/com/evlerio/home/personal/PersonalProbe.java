package com.evlerio.home.personal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PersonalProbe {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        HomeScreens.startApp();
        DkHomeActivity activity = HomeScreens.launch(null);
        for (String c : System.getProperty("probe.click", "Agree,个人").split(",")) {
            if (c.equals("wait")) { for (int k = 0; k < 5; k++) AppHarness.settle(); continue; }
            System.out.println("PROBE tap " + c);
            HomeScreens.tap(activity, c);
        }
        dump(activity.getWindow().getDecorView(), "");
        if (HomeScreens.shownDialog() != null) { System.out.println("PROBE dialog"); dump(HomeScreens.shownDialog().getWindow().getDecorView(), ""); }
    }

    static void dump(View v, String ind) {
        if (v.getVisibility() == View.GONE) return;
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
        System.out.println("PROBE " + ind + v.getClass().getSimpleName() + " " + id + (v.getVisibility() != View.VISIBLE ? " [" + v.getVisibility() + "]" : "")
                + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
