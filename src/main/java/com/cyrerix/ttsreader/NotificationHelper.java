/*
 * Builds and posts an ongoing notification whose custom RemoteViews carry play/pause and close
 * buttons. Each button sends a broadcast with an action string (PLAY_ACTION, PAUSE_ACTION or
 * CLOSE_ACTION). The PendingIntents share request code 123 but have different actions, so they do
 * not replace one another. Both public entry points end in configureBuilder; only showNotification
 * also posts the notification, under the fixed id 1.
 */
package com.cyrerix.ttsreader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

public class NotificationHelper {

    /**
     * Wires the close action and always binds PAUSE_ACTION to play/pause, without changing the
     * icon. It does not post anything, so the caller must notify with the builder.
     */
    public static void addControlButtons(Context context, NotificationCompat.Builder builder,
                                         PendingIntent pi, RemoteViews expandedView) {
        // close notification
        PendingIntent pendingClose = PendingIntent.getBroadcast(context, 123, new Intent("CLOSE_ACTION"), 0);
        expandedView.setOnClickPendingIntent(R.id.closeNotification, pendingClose);
        // pause / play
        PendingIntent pendingPause = PendingIntent.getBroadcast(context, 123, new Intent("PAUSE_ACTION"), 0);
        expandedView.setOnClickPendingIntent(R.id.play_pause, pendingPause);

        configureBuilder(builder, expandedView, pi);
    }

    public static void showNotification(Context context, NotificationCompat.Builder builder,
                                        RemoteViews expandedView, PendingIntent pi) {
        // While NotificationReceiver reports active, the button shows a pause icon and sends
        // PAUSE_ACTION. Otherwise it shows a play icon and sends PLAY_ACTION.
        if (NotificationReceiver.isActive()) {
            PendingIntent pauseIntent =
                    PendingIntent.getBroadcast(context, 123, new Intent("PAUSE_ACTION"), 0);
            expandedView.setImageViewResource(R.id.play_pause, R.drawable.ic_pause_circle_outline_black_36dp);
            expandedView.setOnClickPendingIntent(R.id.play_pause, pauseIntent);
        } else if (!NotificationReceiver.isActive()) {
            PendingIntent playIntent =
                    PendingIntent.getBroadcast(context, 123, new Intent("PLAY_ACTION"), 0);
            expandedView.setImageViewResource(R.id.play_pause, R.drawable.ic_play_circle_outline_black_36dp);
            expandedView.setOnClickPendingIntent(R.id.play_pause, playIntent);
        }

        // close notification
        PendingIntent pendingClose = PendingIntent.getBroadcast(context, 123, new Intent("CLOSE_ACTION"), 0);
        expandedView.setOnClickPendingIntent(R.id.closeNotification, pendingClose);

        configureBuilder(builder, expandedView, pi);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        int mId = 1;
        // Reusing id 1 means each call replaces the notification that is already shown.
        notificationManager.notify(mId, builder.build());
    }

    /**
     * Shared setup for both entry points. Ongoing keeps the user from swiping the notification
     * away, and tapping it fires contentPi.
     */
    public static void configureBuilder(NotificationCompat.Builder builder,
                                        RemoteViews expandedView, PendingIntent contentPi) {
        // Set up the notification.
        builder.setSmallIcon(R.drawable.ic_volume_down_white_24dp);
        builder.setContentTitle("TTSReader");
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setContent(expandedView);
        builder.setContentIntent(contentPi);

        // Black text on newer Android versions
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            expandedView.setTextColor(R.id.titleNotification, Color.BLACK);
            expandedView.setTextColor(R.id.summaryNotification, Color.BLACK);
        }
    }

}
