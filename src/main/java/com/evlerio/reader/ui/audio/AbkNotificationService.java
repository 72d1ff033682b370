/*
 * Keeps an ongoing custom notification for the audiobook player, with title, speaker, cover and
 * control buttons. onCreate builds the RemoteViews only when the app is ready and a book is
 * loaded; each button fires a PendingIntent back into onStartCommand, which forwards the action to
 * AbkPlayer. A bound client drives the AbkBinder: it swaps the pause and resume buttons, holds a
 * partial wake lock during playback, refreshes the content when the book changes, and chooses
 * where a tap on the notification leads. mNotification, mNotificationView, mCurrentBookId and
 * mAttached are shared by all of these. Every method that touches the notification returns early
 * while mNotification is null. Unbinding stops the service and cancels the notification.
 */
package com.evlerio.reader.ui.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.domain.audio.AbkPlayer;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.readercore.R;

public class AbkNotificationService extends Service {

    /**
     * Intent actions that onStartCommand dispatches on; the notification buttons send five of
     * them.
     */
    public static final String ACTION_START = "com.evlerio.reader.domain.abk.START";
    public static final String ACTION_PAUSE = "com.evlerio.reader.domain.abk.PAUSE";
    public static final String ACTION_RESUME = "com.evlerio.reader.domain.abk.RESUME";
    public static final String ACTION_STOP = "com.evlerio.reader.domain.abk.STOP";
    public static final String ACTION_NEXT = "com.evlerio.reader.domain.abk.NEXT";
    public static final String ACTION_PREV = "com.evlerio.reader.domain.abk.PREV";

    /**
     * One fixed id, so each notify replaces the previous notification and onUnbind's cancel
     * removes it.
     */
    private final static int NOTIFICATION_ID = 1;

    private Bitmap mCoverBitmap;
    private Notification mNotification;
    private RemoteViews mNotificationView;
    /**
     * Holds the uuid of the book shown; updateView compares against it, and the detached deep link
     * embeds it.
     */
    private String mCurrentBookId = "";
    /**
     * Starts true, so the first tap target is the launcher entry until detach is called.
     */
    private boolean mAttached = true;

    /**
     * Created with the service instance, before onCreate; its wake lock comes from the application
     * context.
     */
    private AbkBinder mAbkBinder = new AbkBinder(DkApp.get());

    @Override
    public void onCreate() {
        super.onCreate();

        // Returning here leaves mNotification null, which turns every later notification update
        // into a no-op.
        if (!DkApp.get().isReady()) {
            return;
        }

        final AbkPlayer player = AbkPlayer.get();
        if (player == null || player.getBook() == null) {
            stopSelf();
            return;
        }

        final AbkBook book = player.getBook();
        mCurrentBookId = book.getBookUuid();

        // All five share request code 0 but carry different actions, so the system keeps them as
        // separate PendingIntents rather than replacing one with another.
        final PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(ACTION_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final PendingIntent resumePendingIntent = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(ACTION_RESUME), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(ACTION_NEXT), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final PendingIntent prevPendingIntent = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(ACTION_PREV), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mNotificationView = new RemoteViews(DkApp.get().getPackageName(), R.layout.reading__abk_notification_view);

        mNotification = NotificationFactory.createBuilder(DkApp.get())
                .setSmallIcon(R.drawable.mipush_small_notification)
                .setContent(mNotificationView)
                .setOngoing(true)
                .build();

        // Must run after mNotification is built, because bindIntent returns early while it is
        // null.
        bindIntent();

        mNotificationView.setTextViewText(R.id.reading__abk_notification_view__title, String.format(DkApp.get().getString(R.string.general__shared__book_title_marks), book.getItemName()));

        // The speaker falls back to the author; when both are empty the author row is hidden.
        String speaker = book.getSerialDetail().mSpeaker;
        if (TextUtils.isEmpty(speaker)) {
            speaker = book.getAuthor();
        }
        if (!TextUtils.isEmpty(speaker)) {
            mNotificationView.setTextViewText(R.id.reading__abk_notification_view__author, String.format(DkApp.get().getString(R.string.audio__abk_notification_view__author), speaker));
        } else {
            mNotificationView.setViewVisibility(R.id.reading__abk_notification_view__author, View.GONE);
        }

        // The cover arrives asynchronously; AbkNotificationTarget draws it into the view and posts
        // the notification again.
        Glide.with(DkApp.get().getApplicationContext())
                .load(book.getOnlineCoverUri())
                .asBitmap()
                .placeholder(R.drawable.mipush_small_notification)
                .into(new AbkNotificationTarget());

        // Both pause and resume get handlers; the binder decides which of the two is visible.
        mNotificationView.setOnClickPendingIntent(R.id.reading__abk_notification_view__pause, pausePendingIntent);
        mNotificationView.setOnClickPendingIntent(R.id.reading__abk_notification_view__resume, resumePendingIntent);
        mNotificationView.setOnClickPendingIntent(R.id.reading__abk_notification_view__close, stopPendingIntent);
        mNotificationView.setOnClickPendingIntent(R.id.reading__abk_notification_view__next, nextPendingIntent);
        mNotificationView.setOnClickPendingIntent(R.id.reading__abk_notification_view__prev, prevPendingIntent);

        // The light resources are used in dark mode or when the platform's default title text is
        // light. Example: a white title gives luminance 255, not dark, so the light set is chosen;
        // a black title gives 0, so the dark set is chosen.
        if (UiUtils.isDarkMode(this) || !(isColorDark(getNotificationColor()))) {
            mNotificationView.setTextColor(R.id.reading__abk_notification_view__title, getResources().getColor(R.color.reading__tts_notification_view__text_main_light));
            mNotificationView.setTextColor(R.id.reading__abk_notification_view__author, getResources().getColor(R.color.reading__tts_notification_view__text_secondary_light));

            mNotificationView.setImageViewResource(R.id.reading__abk_notification_view__resume, R.drawable.reading__tts_notification_view__resume_light);
            mNotificationView.setImageViewResource(R.id.reading__abk_notification_view__pause, R.drawable.reading__tts_notification_view__pause_light);
            mNotificationView.setImageViewResource(R.id.reading__abk_notification_view__close, R.drawable.reading__tts_notification_view__close_light);
            mNotificationView.setImageViewResource(R.id.reading__abk_notification_view__next, R.drawable.reading__abk_notification_view__next_light);
            mNotificationView.setImageViewResource(R.id.reading__abk_notification_view__prev, R.drawable.reading__abk_notification_view__prev_light);
        } else {
            mNotificationView.setTextColor(R.id.reading__abk_notification_view__title, getResources().getColor(R.color.reading__tts_notification_view__text_main_dark));
            mNotificationView.setTextColor(R.id.reading__abk_notification_view__author, getResources().getColor(R.color.reading__tts_notification_view__text_secondary_dark));

            mNotificationView.setImageViewResource(R.id.reading__abk_notification_view__resume, R.drawable.reading__tts_notification_view__resume_dark);
            mNotificationView.setImageViewResource(R.id.reading__abk_notification_view__pause, R.drawable.reading__tts_notification_view__pause_dark);
            mNotificationView.setImageViewResource(R.id.reading__abk_notification_view__close, R.drawable.reading__tts_notification_view__close_dark);
            mNotificationView.setImageViewResource(R.id.reading__abk_notification_view__next, R.drawable.reading__abk_notification_view__next_dark);
            mNotificationView.setImageViewResource(R.id.reading__abk_notification_view__prev, R.drawable.reading__abk_notification_view__prev_dark);
        }

        // First post; later posts come from the binder and the cover target.
        notifyNotification();
    }

    private void notifyNotification() {
        if (mNotification == null) return;

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, mNotification);
        }
    }

    private boolean isColorDark(int color) {
        // Weighted sum of the RGB channels, each 0–255. Example: pure red (255, 0, 0) gives 0.299
        // × 255 ≈ 76.2, below 186, so it is dark; gray (200, 200, 200) gives 200, so it is not.
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) < 186;
    }

    /**
     * Builds a throwaway default notification and inflates its content view to read the system
     * title color. Any failure along the way, such as a missing view, falls back to black.
     */
    private int getNotificationColor() {
        int color = Color.BLACK;
        try {
            Notification notification = NotificationFactory.createBuilder(this).build();
            LinearLayout group = new LinearLayout(this);
            ViewGroup viewGroup = (ViewGroup) notification.contentView.apply(this, group);
            TextView title = (TextView) viewGroup.findViewById(android.R.id.title);
            color = title.getCurrentTextColor();
        } catch (Throwable e) {
            color = getResources().getColor(android.R.color.black);
        }
        return color;
    }

    private void updateView() {
        final AbkPlayer player = AbkPlayer.get();
        // Nothing to update when onCreate never built the notification or no book is loaded.
        if (player == null || player.getBook() == null || mNotification == null || mNotificationView == null) {
            return;
        }

        final AbkBook book = player.getBook();
        // The same book means the content is already current, so the cover is not reloaded.
        if (book.getBookUuid().equals(mCurrentBookId)) {
            return;
        }
        // Set before bindIntent, because the detached deep link reads mCurrentBookId.
        mCurrentBookId = book.getBookUuid();
        bindIntent();

        mNotificationView.setTextViewText(R.id.reading__abk_notification_view__title, String.format(DkApp.get().getString(R.string.general__shared__book_title_marks), book.getItemName()));
        String speaker = book.getSerialDetail().mSpeaker;
        if (TextUtils.isEmpty(speaker)) {
            speaker = book.getAuthor();
        }
        if (!TextUtils.isEmpty(speaker)) {
            // Made visible again because an earlier book may have hidden the row.
            mNotificationView.setViewVisibility(R.id.reading__abk_notification_view__author, View.VISIBLE);
            mNotificationView.setTextViewText(R.id.reading__abk_notification_view__author, String.format(DkApp.get().getString(R.string.audio__abk_notification_view__author), speaker));
        } else {
            mNotificationView.setViewVisibility(R.id.reading__abk_notification_view__author, View.GONE);
        }

        Glide.with(DkApp.get().getApplicationContext())
                .load(book.getOnlineCoverUri())
                .asBitmap()
                .placeholder(R.drawable.mipush_small_notification)
                .into(new AbkNotificationTarget());
    }

    /**
     * Puts the notification's tap target in line with mAttached; it takes effect on the next
     * notifyNotification.
     */
    private void bindIntent() {
        if (mNotification == null) {
            return;
        }
        Intent contentIntent = null;
        if (mAttached) {
            contentIntent = new Intent(this, DkApp.get().getMainActivityClass())
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        } else {
            contentIntent = new Intent(this, DkApp.get().getMainActivityClass())
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("evlerio-reader://bookshelf/open?book_id=" + mCurrentBookId))
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }

        mNotification.contentIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Handed to bound clients; each method mutates the shared notification and reposts it.
     */
    public class AbkBinder extends Binder {
        private final PowerManager.WakeLock mWakeLock;

        public AbkBinder(Context context) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TTS");
            // Not reference counted, so repeated start or resume calls hold a single lock, and one
            // release frees it.
            mWakeLock.setReferenceCounted(false);
        }

        /**
         * The playing state shows pause and hides resume.
         */
        public void start() {
            if (mNotification == null || mNotification.contentView == null) {
                return;
            }
            mNotification.contentView.setViewVisibility(R.id.reading__abk_notification_view__resume, View.GONE);
            mNotification.contentView.setViewVisibility(R.id.reading__abk_notification_view__pause, View.VISIBLE);
            notifyNotification();

            // Acquired without a timeout; it stays held until pause or stop releases it.
            mWakeLock.acquire();
        }

        public void pause() {
            if (mNotification == null || mNotification.contentView == null) {
                return;
            }
            // The paused state shows resume and hides pause, then lets the CPU sleep.
            mNotification.contentView.setViewVisibility(R.id.reading__abk_notification_view__resume, View.VISIBLE);
            mNotification.contentView.setViewVisibility(R.id.reading__abk_notification_view__pause, View.GONE);
            notifyNotification();

            mWakeLock.release();
        }

        public void resume() {
            if (mNotification == null || mNotification.contentView == null) {
                return;
            }
            mNotification.contentView.setViewVisibility(R.id.reading__abk_notification_view__resume, View.GONE);
            mNotification.contentView.setViewVisibility(R.id.reading__abk_notification_view__pause, View.VISIBLE);
            notifyNotification();

            mWakeLock.acquire();
        }

        public void stop() {
            // Only releases the wake lock; the notification stays until onUnbind cancels it.
            mWakeLock.release();
        }

        public void update() {
            if (mNotification == null) {
                return;
            }
            updateView();
        }

        /**
         * Switches the tap target to the launcher entry and reposts.
         */
        public void attach() {
            mAttached = true;
            bindIntent();
            notifyNotification();
        }

        /**
         * Switches the tap target to the book deep link and reposts.
         */
        public void detach() {
            mAttached = false;
            bindIntent();
            notifyNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or empty action does nothing. START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return START_NOT_STICKY;
        }

        if (!DkApp.get().isReady()) {
            return START_NOT_STICKY;
        }

        final AbkPlayer player = AbkPlayer.get();
        if (player == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // START and RESUME both call player.resume.
        if (TextUtils.equals(action, ACTION_START)) {
            player.resume();
        } else if (TextUtils.equals(action, ACTION_PAUSE)) {
            player.pause();
        } else if (TextUtils.equals(action, ACTION_RESUME)) {
            player.resume();
        } else if (TextUtils.equals(action, ACTION_STOP)) {
            // Close stops the player while attached, and resets it while detached.
            if (mAttached) {
                player.stop();
            } else {
                player.reset();
            }
        } else if (TextUtils.equals(action, ACTION_NEXT)) {
            player.next();
        } else if (TextUtils.equals(action, ACTION_PREV)) {
            player.prev();
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder instance.
        return mAbkBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // stop service when unbind
        stopSelf();

        // cancel notification
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }

        // Dropping the bitmap makes the next cover load allocate a fresh one.
        if (mCoverBitmap != null) {
            mCoverBitmap = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * Receives each loaded cover and copies it into mCoverBitmap for the notification icon.
     */
    private class AbkNotificationTarget extends SimpleTarget<Bitmap> {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // Allocated at the first cover's size and reused afterwards; a later cover is scaled
            // into it. Example: the first cover is 300×300, so a later 400×600 cover is drawn at
            // 300×300.
            if (mCoverBitmap == null) {
                mCoverBitmap = BitmapUtils.safeCreateBitmap(resource.getWidth(), resource.getHeight(), resource.getConfig());
            }
            Canvas canvas = new Canvas(mCoverBitmap);
            canvas.drawBitmap(resource, null, new Rect(0, 0, mCoverBitmap.getWidth(), mCoverBitmap.getHeight()), null);

            if (mNotificationView != null) {
                mNotificationView.setImageViewBitmap(R.id.reading__abk_notification_view__icon, mCoverBitmap);
            }

            // Reposts so the new icon shows, provided onCreate built the notification.
            notifyNotification();
        }
    }
}
