package com.evlerio.reader.ui.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MediaSessionManager.MediaSessionManager;
import com.evlerio.core.sys.runtime.DkRouterImpl;
import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.domain.audio.AbkPlayer;
import com.evlerio.reader.domain.audio.AudioDevice;
import com.evlerio.readercore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * R21: an audio book opened from the store shows its page and plays; pause, resume, next and previous work from the
 * page's buttons, from the playback notification's buttons and from media buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AbkPageTest {
    private AbkNotificationService mService;

    @Test
    public void pageNotificationAndMediaButtonsDriveThePlayer() throws Exception {
        AudioDevice.waitProxyPortFree();
        ReaderRun.start();
        AudioDevice.start();
        EInkReaderActivity activity = ReaderRun.openPath("eink/experience");
        AbkPlayer player = AbkPlayer.get();

        // The store opens source type 9 (audio) through its router: the audio page comes up and plays chapter 1.
        new DkRouterImpl(activity).showBookHomePage(ManagedContext.of(activity), 9, "60000001", null);
        AudioDevice.until(player::isPlaying);
        assertTrue(player.isPlaying());
        View page = activity.getWindow().getDecorView();
        assertNotNull(ReaderRun.texts(activity).toString(), ReaderRun.findText(page, "雨夜电台"));

        // The page's buttons.
        tap(activity, R.id.audio__audio_player_view__audio_play, player::isPausing);
        tap(activity, R.id.audio__audio_player_view__audio_play, player::isPlaying);
        tap(activity, R.id.audio__audio_player_view__audio_next, () -> playing(player, 1));
        tap(activity, R.id.audio__audio_player_view__audio_prev, () -> playing(player, 0));

        // The notification the player's service shows, and its buttons.
        bindNotificationService();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        View shown = notification.contentView.apply(activity, new FrameLayout(activity));
        assertNotNull(ReaderRun.findText(shown, "主播：林远"));
        // Its title reads on the shade the system's own title colour tells (a dark title: a light shade).
        assertTrue(android.graphics.Color.luminance(((android.widget.TextView) ReaderRun.findText(shown, "《雨夜电台》")).getCurrentTextColor()) < 0.5f);
        notificationTap(notification, R.id.reading__abk_notification_view__pause, player::isPausing);
        notificationTap(notification, R.id.reading__abk_notification_view__resume, player::isPlaying);
        notificationTap(notification, R.id.reading__abk_notification_view__next, () -> playing(player, 1));
        notificationTap(notification, R.id.reading__abk_notification_view__prev, () -> playing(player, 0));

        // Media buttons, handed by the system to the app's active media session.
        MediaSession session = (MediaSession) session(activity).getMediaSession();
        mediaKey(session, KeyEvent.KEYCODE_MEDIA_PAUSE, player::isPausing);
        mediaKey(session, KeyEvent.KEYCODE_MEDIA_PLAY, player::isPlaying);
        mediaKey(session, KeyEvent.KEYCODE_MEDIA_NEXT, () -> playing(player, 1));
        mediaKey(session, KeyEvent.KEYCODE_MEDIA_PREVIOUS, () -> playing(player, 0));

        // The chapter list, opened while a chapter plays, takes the paid third programme: its purchase words show.
        tap(activity, R.id.audio__audio_player_view__menu, () -> ReaderRun.findText(page, "第3期 天亮") != null);
        com.evlerio.reader.ui.personal.ReaderScreens.touch(activity, "第3期 天亮");
        AudioDevice.until(() -> ReaderRun.findText(page, "0.30 元") != null);
        assertNotNull(ReaderRun.texts(activity).toString(), ReaderRun.findText(page, "购买"));
    }

    private static boolean playing(AbkPlayer player, int chapter) {
        return player.isPlaying() && player.getCurrentChapterIndex() == chapter;
    }

    private static void tap(EInkReaderActivity activity, int id, BooleanSupplier outcome) throws Exception {
        View view = activity.findViewById(id);
        assertNotNull(view);
        assertTrue(view.performClick());
        AudioDevice.until(outcome);
        assertTrue("after tapping " + activity.getResources().getResourceEntryName(id), outcome.getAsBoolean());
    }

    /** What the system does when the player binds its notification service: creates it and hands over its binder. */
    private void bindNotificationService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AbkNotificationService.class);
        mService = Robolectric.buildService(AbkNotificationService.class, intent).create().get();
        IBinder binder = mService.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection.getClass().getEnclosingClass() == AbkPlayer.class) {
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AudioDevice.until(() -> shadowOf(nm).getNotification(1) != null);
    }

    /** Taps a button of the notification's view; the system sends its pending intent to the service. */
    private void notificationTap(Notification notification, int id, BooleanSupplier outcome) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout shade = new FrameLayout(app);
        View view = notification.contentView.apply(app, shade);
        while (shadowOf(app).getNextStartedService() != null) {
            // services started before this tap are not its doing
        }
        assertTrue(view.findViewById(id).performClick());
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull("no intent sent for " + app.getResources().getResourceEntryName(id), sent);
        assertEquals(new ComponentName(app, AbkNotificationService.class), sent.getComponent());
        mService.onStartCommand(sent, 0, 1);
        AudioDevice.until(outcome);
        assertTrue("after the notification's " + app.getResources().getResourceEntryName(id), outcome.getAsBoolean());
    }

    private static MediaSessionCompat session(EInkReaderActivity activity) throws Exception {
        Field sessions = AbkController.class.getDeclaredField("mMediaSessionManager");
        sessions.setAccessible(true);
        Controller page = AbkController.createAudioPage(ManagedContext.of(activity), "60000001", null);
        MediaSessionManager manager = (MediaSessionManager) sessions.get(page);
        Field session = MediaSessionManager.class.getDeclaredField("mMediaSession");
        session.setAccessible(true);
        return (MediaSessionCompat) session.get(manager);
    }

    /** A media key as the system's media session service hands it to the session (its binder's media button call). */
    private static void mediaKey(MediaSession session, int key, BooleanSupplier outcome) throws Exception {
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton",
                android.media.session.MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        android.media.session.MediaSessionManager.RemoteUserInfo system =
                new android.media.session.MediaSessionManager.RemoteUserInfo("android", 1000, 1000);
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            dispatch.invoke(session, system, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
        }
        AudioDevice.until(outcome);
        assertTrue("after the media key " + KeyEvent.keyCodeToString(key), outcome.getAsBoolean());
    }
}
