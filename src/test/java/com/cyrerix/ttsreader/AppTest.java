package com.cyrerix.ttsreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does, with Robolectric's shadows as the speech engine. The app's
 * static state lives as long as its process, so each test begins with a new one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(TtsManager.class, "tts", null);
        ReflectionHelpers.setStaticField(TtsManager.class, "ready", false);
        ReflectionHelpers.setStaticField(TtsManager.class, "speaking", false);
        ReflectionHelpers.setStaticField(TtsManager.class, "voices", null);
        TtsManager.exporting = false;
        TtsManager.voiceLookup = null;
        NotificationReceiver.active = false;
        MainActivity.fileChooserOpen = false;
        PurchaseActivity.sku = null;
        PurchaseActivity.billingHelper = null;
        PurchaseActivity.inventory = null;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** TtsManager's utterance listener, which the test calls as the engine would. */
    static UtteranceProgressListener engine;

    /**
     * Initialises the engine of the last TtsManager. The shadow engine would report every
     * utterance at once, so its listener is taken from it and called by the test, chunk by chunk.
     */
    static TextToSpeech initEngine() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        engine = shadowOf(tts).getUtteranceProgressListener();
        tts.setOnUtteranceProgressListener(null);
        idle();
        return tts;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
