package com.evlerio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.sys.ServiceBinding;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import webapi.WebApiServer;

/**
 * The system's part of a run, for the start and the job tests: the process an application starts in, the web API
 * stand-in and the setting that points the app at it, and the binding of the reader's declared agent service.
 * A test that runs home's and the reader's code together (a sign-in in one seen by the other) also names
 * ProcessShadows in its @Config, so each process's classes find their own account and privacy managers.
 */
public final class AppHarness {
    public static final String PACKAGE = "com.evlerio.einkreader";
    public static final String READER_PROCESS = PACKAGE + ":reader";

    static volatile Object sReaderPrivacy;
    static volatile Object sReaderAccount;
    static volatile Object sHomePrivacy;
    static volatile Object sHomeAccount;

    private static Field accountManagerStatic() throws NoSuchFieldException {
        Field field = com.evlerio.reader.domain.account.BaseAccountManager.class.getDeclaredField("mSingleton");
        field.setAccessible(true);
        return field;
    }

    private AppHarness() {
    }

    /**
     * Runs a step of the reader process started beside home (startReaderProcessBesideHome) with that process's own
     * privacy and account managers in the statics both processes' classes share; home's are given back afterwards.
     */
    public static void inReaderProcess(Runnable step) throws Exception {
        Field privacy = com.evlerio.reader.BasePrivacyManager.class.getDeclaredField("mSingleton");
        privacy.setAccessible(true);
        Object homePrivacy = privacy.get(null);
        privacy.set(null, sReaderPrivacy);
        Field account = accountManagerStatic();
        Object homeAccount = account.get(null);
        account.set(null, sReaderAccount);
        try {
            step.run();
        } finally {
            privacy.set(null, homePrivacy);
            account.set(null, homeAccount);
        }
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
        // The device the process runs on has its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        // Each process has its own privacy manager, kept by both in one static of their common base class.
        Field privacy = com.evlerio.reader.BasePrivacyManager.class.getDeclaredField("mSingleton");
        privacy.setAccessible(true);
        Object homePrivacy = privacy.get(null);
        privacy.set(null, null);
        // So is its account manager (home's and the reader's).
        Field account = accountManagerStatic();
        Object homeAccount = account.get(null);
        if (homePrivacy instanceof com.evlerio.home.HomePrivacyManager) {
            sHomePrivacy = homePrivacy;
        }
        if (homeAccount instanceof com.evlerio.home.domain.account.AccountManager) {
            sHomeAccount = homeAccount;
        }
        setProcessName(READER_PROCESS);
        final DkHomeApp reader = new DkHomeApp();
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        // In its own process the application context is the reader's own application, not home's.
        Context base = new ContextWrapper(RuntimeEnvironment.getApplication().getBaseContext()) {
            @Override
            public Context getApplicationContext() {
                return reader;
            }
        };
        attach.invoke(reader, base);
        reader.onCreate();
        // The reader's start finishes on its main thread (its ready queue) before home goes on.
        for (int i = 0; i < 200 && !com.evlerio.reader.DkApp.get().isReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (privacy.get(null) instanceof com.evlerio.reader.PrivacyManager) {
            sReaderPrivacy = privacy.get(null);
        }
        privacy.set(null, homePrivacy);
        if (account.get(null) instanceof com.evlerio.reader.domain.account.AccountManager) {
            sReaderAccount = account.get(null);
        }
        account.set(null, homeAccount);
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
        IBinder binder = inReaderProcessCalls(service.onBind(intent));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        // A bind made before the reader's process was up waits for it: once the service is published, the system
        // hands its binder to those binds too (Robolectric answered them at once with no binder).
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            if (connection.getClass().getEnclosingClass() != ServiceBinding.class) {
                continue;
            }
            try {
                Field outer = connection.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                ServiceBinding<?> binding = (ServiceBinding<?>) outer.get(connection);
                if (binding.getComponent().equals(intent.getComponent()) && binding.getInterface() == null) {
                    connection.onServiceConnected(intent.getComponent(), binder);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The reader agent's binder as another process holds it: the account service it hands out runs each call in the
     * reader's process (its account and privacy managers), as a binder call runs in the process that serves it.
     */
    private static IBinder inReaderProcessCalls(final IBinder agent) {
        final com.evlerio.reader.services.IDkReaderAgent local =
                com.evlerio.reader.services.IDkReaderAgent.Stub.asInterface(agent);
        final android.os.Binder wrapper = new android.os.Binder();
        Object proxy = java.lang.reflect.Proxy.newProxyInstance(AppHarness.class.getClassLoader(),
                new Class<?>[]{com.evlerio.reader.services.IDkReaderAgent.class}, (self, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return wrapper;
                    }
                    Object result = invoke(method, local, args);
                    if (result instanceof com.evlerio.reader.services.IDkAccountService) {
                        return readerCalls((com.evlerio.reader.services.IDkAccountService) result);
                    }
                    return result;
                });
        wrapper.attachInterface((android.os.IInterface) proxy, "com.evlerio.reader.services.IDkReaderAgent");
        return wrapper;
    }

    private static com.evlerio.reader.services.IDkAccountService readerCalls(
            final com.evlerio.reader.services.IDkAccountService service) {
        final android.os.Binder wrapper = new android.os.Binder();
        Object proxy = java.lang.reflect.Proxy.newProxyInstance(AppHarness.class.getClassLoader(),
                new Class<?>[]{com.evlerio.reader.services.IDkAccountService.class}, (self, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return wrapper;
                    }
                    final Object[] result = new Object[1];
                    final Throwable[] error = new Throwable[1];
                    inReaderProcess(() -> {
                        try {
                            result[0] = invoke(method, service, args);
                        } catch (Throwable e) {
                            error[0] = e;
                        }
                    });
                    if (error[0] != null) {
                        throw error[0];
                    }
                    return result[0];
                });
        wrapper.attachInterface((android.os.IInterface) proxy, "com.evlerio.reader.services.IDkAccountService");
        return (com.evlerio.reader.services.IDkAccountService) proxy;
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Runs what the main looper has queued, giving the app's pooled threads time to post back. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
