/*
 * A foreground service that drives speech and shows the control notification while reading. Start
 * commands that carry the START_SERVICE action create TtsManager on first use and then start or
 * pause speech, and every command rebuilds the foreground notification. As a SpeechListener it
 * gets callbacks through a TtsEventReceiver: it pauses on end or error and tracks the caret
 * position of the current sequence. It saves that position to preferences when destroyed.
 */
package com.cyrerix.ttsreader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

public class NotificationService extends Service implements TtsManager.SpeechListener
{
    NotificationCompat.Builder builder;
    /**
     * The last caret position from onNewSequence or onFinishedSequence, saved as caret-position on
     * destroy.
     */
    public int caretPosition;
    private Context context;
    NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private TtsEventReceiver controller;
    
    public NotificationService() {
        this.caretPosition = 0;
    }
    
    private void startSpeech() {
        TtsManager.startSpeaking();
    }
    
    @Override
    public void onEnd() {
        // Both the end of speech and an error stop speech; the error code isn't used.
        this.pauseSpeech();
    }
    
    @Override
    public void onError(final int errCode) {
        this.pauseSpeech();
    }
    
    @Override
    public void onFileExportEnd() {
    }
    
    @Override
    public void onFileExportStart() {
    }
    
    @Override
    public void onFinishedSequence(final int caretPosition) {
        this.caretPosition = caretPosition;
    }
    
    @Override
    public void onNewSequence(final int caretPosition, final int spokenLength) {
        this.caretPosition = caretPosition;
    }
    
    @Override
    public void onPaused() {
    }
    
    @Override
    public void onReady() {
    }
    
    @Override
    public void onStarted() {
    }
    
    public void pauseSpeech() {
        TtsManager.stop();
    }
    
    public void startForegroundNotification() {
        this.context = this;
        final PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this, MainActivity.class), 0);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        this.remoteViews = new RemoteViews(this.getPackageName(), R.layout.custom_notification);
        NotificationHelper.addControlButtons(this, this.builder = new NotificationCompat.Builder(this.context), contentIntent, this.remoteViews);
        // Uses notification id 1, so each rebuild replaces the earlier notification.
        this.startForeground(1, this.builder.build());
    }
    
    @Override
    public IBinder onBind(final Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
    
    @Override
    public void onDestroy() {
        this.controller.unregister();
        final SharedPreferences.Editor edit = this.getApplicationContext().getSharedPreferences("user-preferences", MODE_PRIVATE).edit();
        // Saves the last caret position in the user-preferences file; commit writes synchronously.
        edit.putInt("caret-position", this.caretPosition);
        edit.commit();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Intents without this action, including null ones, skip speech control but still register
        // the receiver (once for the service's life) and go foreground.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.cyrerix.ttsreader.START_SERVICE")) {
            final String text = intent.getStringExtra("text_extra");
            final String voiceName = intent.getStringExtra("language_extra");
            final String action = intent.getStringExtra("action_extra");
            // Created only once; later commands reuse the static manager and change only the voice
            // and text. The new instance isn't kept in a field, since all later calls go through
            // TtsManager's static methods.
            if (!TtsManager.isReady()) {
                new TtsManager(this, voiceName, 1.0f, text, new TtsEventBroadcaster(this));
            }
            // These start intents must carry action_extra, and only the values "start" and "pause"
            // do anything.
            if (action.equals("start")) {
                TtsManager.setVoice(voiceName);
                TtsManager.setText(text);
                this.startSpeech();
            }
            else if (action.equals("pause")) {
                this.pauseSpeech();
            }
        }
        if (this.controller == null) {
            // Created once for the service's life, with this service as both of its arguments.
            this.controller = new TtsEventReceiver(this, this);
        }
        this.startForegroundNotification();
        // The system may restart a sticky service with a null intent. The check above handles that.
        return START_STICKY;
    }
}
