package com.evlerio.reader.ui.personal.account;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountProbe {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        AppHarness.setProcessName(AppHarness.READER_PROCESS);
        RuntimeEnvironment.getApplication();
        AppHarness.pointAtWebApi();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        System.out.println("PROBE web=" + com.evlerio.reader.DkApp.get().isWebAccessEnabled());
        Intent intent = new Intent().setComponent(new ComponentName(AppHarness.PACKAGE, EInkReaderActivity.class.getName()));
        intent.putExtra("path", System.getProperty("probe.path", "eink/login"));
        Activity activity = Robolectric.buildActivity(EInkReaderActivity.class, intent).setup().get();
        for (int i = 0; i < 10 && activity.getWindow().getDecorView().findViewById(android.R.id.content) != null && ((ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content)).getChildCount() == 0; i++) {
            AppHarness.settle();
            System.out.println("PROBE ready=" + com.evlerio.reader.DkApp.get().isReady());
        }
        if (!com.evlerio.reader.DkApp.get().isReady()) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                System.out.println("THREAD " + e.getKey().getName());
                for (StackTraceElement el : e.getValue()) System.out.println("    " + el);
            }
        }
        String clicks = System.getProperty("probe.click", "");
        for (String c : clicks.split(",")) {
            if (c.isEmpty()) continue;
            if (c.startsWith("set:")) {
                String[] kv = c.substring(4).split("=", 2);
                int id = activity.getResources().getIdentifier(kv[0], "id", activity.getPackageName());
                View t = activity.getWindow().getDecorView().findViewById(id);
                System.out.println("PROBE set " + kv[0] + " -> " + t);
                ((TextView) t).setText(kv[1]);
                continue;
            }
            if (c.startsWith("id:")) {
                int id = activity.getResources().getIdentifier(c.substring(3), "id", activity.getPackageName());
                View t = activity.getWindow().getDecorView().findViewById(id);
                System.out.println("PROBE click id " + c + " -> " + t);
                t.performClick(); AppHarness.settle();
                continue;
            }
            if (c.equals("wait")) { for (int k = 0; k < 5; k++) AppHarness.settle(); continue; }
            View v = find(activity.getWindow().getDecorView(), c);
            android.app.Dialog dd = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (v == null && dd != null && dd.isShowing()) v = find(dd.getWindow().getDecorView(), c);
            System.out.println("PROBE click " + c + " -> " + v);
            while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            if (v != null) { v.performClick(); AppHarness.settle(); }
        }
        if (System.getProperty("probe.path2") != null) {
            Intent i2 = new Intent().setComponent(new ComponentName(AppHarness.PACKAGE, EInkReaderActivity.class.getName()));
            i2.putExtra("path", System.getProperty("probe.path2"));
            activity = Robolectric.buildActivity(EInkReaderActivity.class, i2).setup().get();
            for (int k = 0; k < 4; k++) AppHarness.settle();
            for (String c : System.getProperty("probe.click2", "").split(",")) {
                if (c.isEmpty()) continue;
                if (c.startsWith("set:")) {
                    String[] kv = c.substring(4).split("=", 2);
                    int id = activity.getResources().getIdentifier(kv[0], "id", activity.getPackageName());
                    ((TextView) activity.getWindow().getDecorView().findViewById(id)).setText(kv[1]);
                    continue;
                }
                View v = find(activity.getWindow().getDecorView(), c);
                android.app.Dialog dd = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (v == null && dd != null && dd.isShowing()) v = find(dd.getWindow().getDecorView(), c);
                System.out.println("PROBE click2 " + c + " -> " + v);
                while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                if (v != null) { v.performClick(); for (int k = 0; k < 3; k++) AppHarness.settle(); }
            }
        }
        dump(activity.getWindow().getDecorView(), "");
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null) { System.out.println("PROBE dialog showing=" + d.isShowing()); dump(d.getWindow().getDecorView(), ""); }
        System.out.println("PROBE finishing=" + activity.isFinishing());
    }

    static View find(View v, String t) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && t.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), t); if (f != null) return f; }
        return null;
    }

    static void dump(View v, String ind) {
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
        System.out.println("PROBE " + ind + v.getClass().getSimpleName() + " " + id + (v.getVisibility() != View.VISIBLE ? " [" + v.getVisibility() + "]" : "")
                + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
