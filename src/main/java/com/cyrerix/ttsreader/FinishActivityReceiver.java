/*
 * Broadcast receiver that finishes the activity given to its constructor whenever any broadcast it
 * is registered for arrives; the intent's contents are ignored.
 */
package com.cyrerix.ttsreader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FinishActivityReceiver extends BroadcastReceiver {

    Activity activity;

    public FinishActivityReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
