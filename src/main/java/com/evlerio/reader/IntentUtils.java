package com.evlerio.reader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evlerio.reader.domain.cloud.push.DkCloudPushMessage;

/**
 * Starting other screens and apps without failing when none can take the intent.
 */
public class IntentUtils {
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_MESSAGE_CONTENT = "message_content";
    public static final String EXTRA_MESSAGE_URL = "message_url";

    /**
     * Starts the intent; false when no activity takes it (or there is no activity to start from).
     */
    public static boolean startActivity(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /**
     * Opens the app market on the uri (an app's page); false when no market app takes it.
     */
    public static boolean jumpMiuiMarket(Activity activity, Uri uri) {
        if (uri == null) {
            return false;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startActivity(activity, intent);
    }

    /**
     * Starts the installed app's launcher screen; false when it isn't installed.
     */
    public static boolean launchApp(Activity activity, String packageName) {
        if (activity == null) {
            return false;
        }
        final Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startActivity(activity, intent);
    }

    /**
     * Opens the reader's main screen with a push message to act on: the action names what to do,
     * the extras carry the message and its link (none when the message has no URL action).
     */
    public static void startMessageNavigate(Context context, String action, String messageId,
                                            String content, DkCloudPushMessage message) {
        final Intent intent = new Intent(context, DkApp.get().getMainActivityClass());
        intent.setAction(action);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(EXTRA_MESSAGE_CONTENT, content);
        intent.putExtra(EXTRA_MESSAGE_URL, message == null ? null : message.getActionUrl());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no main screen to show it on
        }
    }
}
