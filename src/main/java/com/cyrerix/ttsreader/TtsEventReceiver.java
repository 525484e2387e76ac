/*
 * Receiving end of the app-local speech events: the constructor registers the receiver with
 * LocalBroadcastManager for the nine event actions, and onReceive maps each action back onto the
 * matching SpeechListener method. Registration lasts until unregister is called, so the owner
 * should call it once it no longer wants events.
 */
package com.cyrerix.ttsreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class TtsEventReceiver extends BroadcastReceiver {

    Context context;
    TtsManager.SpeechListener callback;

    public TtsEventReceiver(Context context, TtsManager.SpeechListener callback) {
        super();
        this.context = context;
        this.callback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ON_READY_ACTION");
        filter.addAction("ON_STARTED_ACTION");
        filter.addAction("ON_PAUSED_ACTION");
        filter.addAction("ON_ERROR_ACTION");
        filter.addAction("ON_START_NEW_SEQUENCE_ACTION");
        filter.addAction("ON_FINISHED_SEQUENCE_ACTION");
        filter.addAction("ON_END_ACTION");
        filter.addAction("ON_FILE_EXPORT_START_ACTION");
        filter.addAction("ON_FILE_EXPORT_END_ACTION");
        // Only intents sent through LocalBroadcastManager in this process reach the receiver, not
        // system-wide broadcasts.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, filter);
    }



    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter limits delivered actions to those below, so every intent that arrives matches
        // one case.
        switch (intent.getAction()) {
            case "ON_STARTED_ACTION":
                callback.onStarted();
                break;

            case "ON_PAUSED_ACTION":
                callback.onPaused();
                break;

            case "ON_READY_ACTION":
                callback.onReady();
                break;

            case "ON_FINISHED_SEQUENCE_ACTION":
                try {
                    // A missing extra gives caret position 0.
                    int newCaretPos = intent.getIntExtra("NEW_CARET_POSITION_EXTRA", 0);
                    callback.onFinishedSequence(newCaretPos);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case "ON_START_NEW_SEQUENCE_ACTION":
                try {
                    int startCaretPos = intent.getIntExtra("START_CARET_POSITION_EXTRA", 0);
                    // A missing length defaults to 1 rather than 0.
                    int spokenLength = intent.getIntExtra("SEQ_LENGTH_EXTRA", 1);
                    callback.onNewSequence(startCaretPos, spokenLength);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case "ON_ERROR_ACTION":
                // Without the extra the callback receives -1; the hasExtra test and the
                // getIntExtra default give the same value.
                int errorCode = intent.hasExtra("ERROR_EXTRA") ?
                        intent.getIntExtra("ERROR_EXTRA", -1) : -1;
                callback.onError(errorCode);
                break;

            case "ON_END_ACTION":
                callback.onEnd();
                break;

            case "ON_FILE_EXPORT_START_ACTION":
                callback.onFileExportStart();
                break;

            case "ON_FILE_EXPORT_END_ACTION":
                callback.onFileExportEnd();
                break;
        }
    }

}
