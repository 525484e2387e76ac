/*
 * Handles the play, pause and close broadcasts from the playback notification. Static flags hold
 * the playback state for code in the whole process. Play and pause update those flags, rebuild the
 * notification and start or stop speech. Close stops speech, sets closed and stops
 * NotificationService, and any other action is ignored.
 */
package com.cyrerix.ttsreader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

public class NotificationReceiver extends BroadcastReceiver
{
    /**
     * Static, so every receiver instance and the rest of the process share these flags.
     */
    public static boolean active;
    public static boolean closed;
    public static boolean paused;
    public static boolean playing;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    
    /**
     * Builds a new manager, layout and builder on every call; tapping the notification opens
     * MainActivity.
     */
    private void showNotification(final Context context) {
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        this.builder = new NotificationCompat.Builder(context);
        NotificationHelper.showNotification(context, this.builder, this.remoteViews, contentIntent);
    }
    
    public static boolean isActive() {
        return NotificationReceiver.active;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("PLAY_ACTION".equals(action)) {
            // The flags change before the notification is rebuilt, so anything that reads them
            // during the rebuild sees the new state.
            NotificationReceiver.playing = true;
            NotificationReceiver.paused = false;
            NotificationReceiver.active = true;
            this.showNotification(context);
            TtsManager.startSpeaking();
            return;
        }
        if ("PAUSE_ACTION".equals(action)) {
            NotificationReceiver.paused = true;
            NotificationReceiver.playing = false;
            NotificationReceiver.active = false;
            TtsManager.stop();
            this.showNotification(context);
            return;
        }
        if ("CLOSE_ACTION".equals(action)) {
            TtsManager.stop();
            NotificationReceiver.closed = true;
            context.stopService(new Intent(context, NotificationService.class));
        }
    }
}
