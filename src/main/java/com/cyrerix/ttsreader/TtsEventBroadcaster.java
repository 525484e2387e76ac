/*
 * Turns each speech callback into an intent sent through LocalBroadcastManager, so a
 * TtsEventReceiver registered in the same process can relay the events to its own SpeechListener.
 * Each intent's action names the event, and the sequence and error callbacks also attach their int
 * arguments as extras. The action and extra strings here must stay identical to those the receiver
 * filters on and reads, or events are silently dropped or read with defaults.
 */
package com.cyrerix.ttsreader;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class TtsEventBroadcaster implements TtsManager.SpeechListener {


    Context context;

    TtsEventBroadcaster(Context context) {
        // Keeps the application context rather than the caller's, so holding this listener does
        // not keep an activity reachable.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onPaused() {
        Intent intent = new Intent("ON_PAUSED_ACTION");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void onEnd() {
        Intent intent = new Intent("ON_END_ACTION");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void onFileExportStart() {
        Intent intent = new Intent("ON_FILE_EXPORT_START_ACTION");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void onFileExportEnd() {
        Intent intent = new Intent("ON_FILE_EXPORT_END_ACTION");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void onNewSequence(int caretPos, int spoken) {
        Intent intent = new Intent("ON_START_NEW_SEQUENCE_ACTION");
        // The receiver falls back to 0 for the caret and 1 for the length when these extras are
        // missing.
        intent.putExtra("START_CARET_POSITION_EXTRA", caretPos);
        intent.putExtra("SEQ_LENGTH_EXTRA", spoken);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void onError(int errCode) {
        Intent intent = new Intent("ON_ERROR_ACTION");
        intent.putExtra("ERROR_EXTRA", errCode);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void onFinishedSequence(int newCaretPos) {
        Intent intent = new Intent("ON_FINISHED_SEQUENCE_ACTION");
        intent.putExtra("NEW_CARET_POSITION_EXTRA", newCaretPos);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void onReady() {
        Intent intent = new Intent("ON_READY_ACTION");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void onStarted() {
        Intent intent = new Intent("ON_STARTED_ACTION");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
}
