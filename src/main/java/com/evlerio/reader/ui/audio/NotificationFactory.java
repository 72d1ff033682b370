/*
 * Creates notification builders tied to the fixed channel id. On Android 8.0 and later it
 * registers a high-importance, silent channel with localized name and description on every call,
 * then builds on that channel. Older versions get a channel-less builder at default priority. The
 * builders are made with the application from DkApp.get(); the passed context is used only for
 * strings and the system service.
 */
package com.evlerio.reader.ui.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evlerio.reader.DkApp;
import com.evlerio.readercore.R;

public class NotificationFactory {
    public static final String CHANNEL_ID = "dk_notification";

    public static NotificationCompat.Builder createBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID,
                context.getResources().getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            );
            notificationChannel.setDescription(context.getResources().getString(R.string.notification_channel_desc));
            // Passing null sound and attributes makes notifications on this channel silent.
            notificationChannel.setSound(null, null);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // If the service is unavailable the channel is not registered, but a builder for the
            // channel id is still returned.
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }

            return new NotificationCompat.Builder(DkApp.get(), CHANNEL_ID);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(DkApp.get());
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            return builder;
        }
    }
}
