package com.evlerio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.Process;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.einkreader.services.DkReaderAgentService;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.DkHomeEnv;
import com.evlerio.home.utils.ServerConfig;
import com.evlerio.home.utils.ServerUriConfig;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.ReaderEnv;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import webapi.WebApiServer;

/**
 * The system's part of a run, for the start and the job tests: the process an application starts in, the web API
 * stand-in and the setting that points the app at it, and the binding of the reader's declared agent service.
 */
public final class AppHarness {
    public static final String PACKAGE = "com.evlerio.einkreader";
    public static final String READER_PROCESS = PACKAGE + ":reader";

    private AppHarness() {
    }

    /**
     * Names the process the next application starts in: the system's process table, which Robolectric keeps in
     * ShadowActivityManager's static list (the first entry with this pid is the one the app finds).
     */
    @SuppressWarnings("unchecked")
    public static void setProcessName(String name) throws Exception {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, Process.myPid(), null);
        Field processes = ShadowActivityManager.class.getDeclaredField("processes");
        processes.setAccessible(true);
        List<ActivityManager.RunningAppProcessInfo> table = (List<ActivityManager.RunningAppProcessInfo>) processes.get(null);
        table.clear();
        table.add(info);
    }

    /** Starts the web API stand-in on a free port of 127.0.0.1 and points the running process's app at it. */
    public static int pointAtWebApi() throws Exception {
        int port = WebApiServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String server = "127.0.0.1:" + port;
        if (ManagedApp.get() instanceof DkHomeApp) {
            DkHomeEnv.get().setServerConfig(ServerUriConfig.PUBLIC_TEST);
            ServerConfig.getBaseUri();
            DkHomeEnv.get().setPrefString(BaseEnv.PrivatePref.STORE, "server_config_url", server);
        }
        if (ReaderEnv.get() != null) {
            ReaderEnv.get().setPrefString(BaseEnv.PrivatePref.STORE, "server_config_url", server);
        }
        return port;
    }

    /**
     * Starts the reader process beside the running home process, as the system starts a second process of the
     * package: a new DkHomeApp attached in a process named ":reader". This JVM holds both, so the one static that
     * both processes' base class sets (the current ManagedApp) is given back to the home process afterwards.
     */
    public static DkHomeApp startReaderProcessBesideHome() throws Exception {
        ManagedApp home = ManagedApp.get();
        setProcessName(READER_PROCESS);
        DkHomeApp reader = new DkHomeApp();
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(reader, RuntimeEnvironment.getApplication().getBaseContext());
        reader.onCreate();
        setProcessName(PACKAGE);
        Field instance = ManagedApp.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, home);
        return reader;
    }

    /** Binds the reader's declared agent service as the system does: created once, its binder handed to callers. */
    public static void registerReaderAgentService() {
        Intent intent = new Intent().setComponent(new ComponentName(PACKAGE, DkReaderAgentService.class.getName()));
        DkReaderAgentService service = Robolectric.buildService(DkReaderAgentService.class, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                intent.getComponent(), service.onBind(intent));
    }

    /** Runs what the main looper has queued, giving the app's pooled threads time to post back. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
