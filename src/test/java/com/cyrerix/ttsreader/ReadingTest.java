/*
 * Follows reading aloud from the main screen. Menu items start NotificationService, the test
 * delivers each start command itself, and engine fires the utterance start and done events that
 * move the reading from chunk to chunk. The checks cover how text is split and selected while it
 * is spoken, pausing and resuming, and the notification's buttons. They also cover where the caret
 * is kept across service and activity restarts, the voice, engine and speed pickers, and saving
 * the text as audio. The user-preferences file carries the kept text, caret and speech rate
 * between launches.
 */
package com.cyrerix.ttsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaFormat;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.speech.tts.Voice;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The main screen reads aloud through NotificationService. */
public class ReadingTest extends AppTest {

    /**
     * Three sentences, which reading splits into three chunks that keep their trailing space:
     * "First sentence. ", "Second one! " and "Third?".
     */
    static final String TEXT = "First sentence. Second one! Third?";

    MainActivity activity;
    TextToSpeech tts;
    ServiceController<NotificationService> service;

    private ActivityController<MainActivity> startApp(String text) {
        ActivityController<MainActivity> controller = launch();
        activity = controller.get();
        // The engine is initialised before the text is set, and the caret then goes to 0 so
        // reading starts at the first chunk.
        tts = initEngine();
        activity.editText.setText(text);
        activity.editText.setSelection(0);
        return controller;
    }

    /** Runs what the menu item asked NotificationService to do, as the system would. */
    private void menuToService(int item) {
        // The menu item only starts the service. The test builds the service on first use and then
        // delivers each command to that same instance, as the system would.
        shadowOf(activity).clickMenuItem(item);
        Intent command = shadowOf(activity).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(NotificationService.class, command).create();
        }
        // Every command uses flags 0 and start id 1, and idle() follows so the command's effects
        // are in place before the test goes on.
        service.withIntent(command).startCommand(0, 1);
        idle();
    }

    private String selection() {
        return activity.editText.getText().subSequence(activity.editText.getSelectionStart(),
                activity.editText.getSelectionEnd()).toString();
    }

    @Test
    public void opensWithTheKeptTextAndCaret() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("user-preferences", 0).edit()
                .putString("text", "Kept text.").putInt("caret-position", 5).commit();
        ActivityController<MainActivity> controller = launch();
        assertEquals("Kept text.", controller.get().editText.getText().toString());
        assertEquals(5, controller.get().editText.getSelectionStart());
        Menu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        assertEquals("Play", menu.findItem(R.id.menu_play).getTitle());

        controller.get().editText.setText("Changed.");
        controller.pause().stop().destroy();
        assertEquals("Changed.", app.getSharedPreferences("user-preferences", 0).getString("text", ""));
    }

    @Test
    public void readsChunkByChunkSelectingEachThenEnds() {
        startApp(TEXT);
        menuToService(R.id.menu_play);
        // Playing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // Each onStart selects the chunk being spoken in the editor and each onDone moves on;
        // after the last done nothing is speaking.
        engine.onStart("tts");
        idle();
        assertEquals("First sentence. ", selection());
        engine.onDone("tts");
        engine.onStart("tts");
        idle();
        assertEquals("Second one! ", selection());
        engine.onDone("tts");
        engine.onStart("tts");
        idle();
        assertEquals("Third?", selection());
        engine.onDone("tts");
        idle();

        assertEquals(Arrays.asList("First sentence. ", "Second one! ", "Third?"), shadowOf(tts).getSpokenTextList());
        assertFalse(TtsManager.isSpeaking());
    }

    @Test
    public void pauseThenPlayResumesFromTheStoppedChunk() {
        startApp(TEXT);
        menuToService(R.id.menu_play);
        engine.onStart("tts");
        engine.onDone("tts");
        engine.onStart("tts");
        idle();

        menuToService(R.id.menu_pause);
        assertFalse(TtsManager.isSpeaking());
        menuToService(R.id.menu_play);
        engine.onStart("tts");
        idle();

        // Resuming speaks again the chunk that was cut off, not the one after it.
        assertEquals("Second one! ", shadowOf(tts).getLastSpokenText());
        assertEquals("Second one! ", selection());

        // After the service is destroyed, a finished-sequence broadcast with a later position must
        // leave the kept caret as it was; kept + 5 would show if it did not.
        int kept = service.get().caretPosition;
        service.destroy();
        new TtsEventBroadcaster(activity).onFinishedSequence(kept + 5);
        idle();
        assertEquals(kept, service.get().caretPosition);
    }

    @Test
    public void notificationButtonsPausePlayAndClose() throws Exception {
        startApp(TEXT);
        menuToService(R.id.menu_play);
        engine.onStart("tts");
        engine.onDone("tts");
        Context app = RuntimeEnvironment.getApplication();

        // Sends the broadcasts the notification's buttons carry, by action name.
        PendingIntent.getBroadcast(app, 123, new Intent("PAUSE_ACTION"), 0).send();
        idle();
        assertFalse(TtsManager.isSpeaking());
        assertTrue(NotificationReceiver.paused);

        shadowOf(tts).clearLastSpokenText();
        // Play after pause speaks the second chunk again, since the first one had already ended
        // when pause came.
        PendingIntent.getBroadcast(app, 123, new Intent("PLAY_ACTION"), 0).send();
        idle();
        assertEquals("Second one! ", shadowOf(tts).getLastSpokenText());
        assertTrue(TtsManager.isSpeaking());
        engine.onStart("tts");
        idle();

        PendingIntent.getBroadcast(app, 123, new Intent("CLOSE_ACTION"), 0).send();
        idle();
        assertFalse(TtsManager.isSpeaking());
        assertEquals(NotificationService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // 16 is the length of "First sentence. ", the start of the chunk being spoken when reading
        // was closed.
        assertEquals(16, app.getSharedPreferences("user-preferences", 0).getInt("caret-position", -1));
    }

    @Test
    public void reopenedMainScreenKeepsThePlaceOfAReadingFromTheMiddle() throws Exception {
        String text = "Rain falls on the hill. Birds sing at dawn! Is it late?";
        ActivityController<MainActivity> controller = startApp(text);
        // Reading starts at Birds, and closing while the next chunk is spoken keeps that chunk's
        // start, so the relaunched screen puts the caret at "Is it".
        activity.editText.setSelection(text.indexOf("Birds"));
        menuToService(R.id.menu_play);
        engine.onStart("tts");
        engine.onDone("tts");
        engine.onStart("tts");
        PendingIntent.getBroadcast(activity, 123, new Intent("CLOSE_ACTION"), 0).send();
        idle();
        service.destroy();
        controller.pause().stop().destroy();
        controller = launch();
        activity = controller.get();
        assertEquals(text.indexOf("Is it"), activity.editText.getSelectionStart());

        // Cleared so a new service instance is built for the second reading.
        service = null;
        activity.editText.setSelection(text.indexOf("Birds"));
        menuToService(R.id.menu_play);
        engine.onStart("tts");
        // This time the screen is destroyed while the service reads, and the relaunched screen
        // still follows the reading, selecting the next chunk when it starts.
        controller.pause().stop().destroy();
        activity = launch().get();
        engine.onDone("tts");
        engine.onStart("tts");
        idle();
        assertEquals("Is it late?", shadowOf(tts).getLastSpokenText());
        assertEquals("Is it late?", selection());
    }

    @Test
    public void pickedVoiceReachesTheEngineAndIsKept() {
        ShadowTextToSpeech.addVoice(new Voice("en-gb-a", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<String>()));
        ShadowTextToSpeech.addVoice(new Voice("en-us-b", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<String>()));
        ActivityController<MainActivity> controller = launch();
        activity = controller.get();

        shadowOf(activity).clickMenuItem(R.id.menu_voice);
        // Before the engine is ready no picker opens, only a toast.
        assertNull(latestDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No voice"));

        tts = initEngine();
        // The first added voice is used until another is picked.
        assertEquals("en-gb-a", shadowOf(tts).getCurrentVoice().getName());
        shadowOf(activity).clickMenuItem(R.id.menu_voice);
        AlertDialog picker = (AlertDialog) latestDialog();
        assertEquals(2, picker.getListView().getCount());
        shadowOf(picker).clickOnItem(1);
        assertEquals("en-us-b", shadowOf(tts).getCurrentVoice().getName());

        controller.pause().stop().destroy();
        // After newProcess(), a fresh engine starts with the picked voice instead of the first.
        newProcess();
        launch();
        assertEquals("en-us-b", shadowOf(initEngine()).getCurrentVoice().getName());
    }

    @Test
    public void pickedEngineAndSpeedReachTheEngine() {
        // Registers one installed TTS engine, so the engine picker lists it at position 0.
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "org.example.tts";
        engine.serviceInfo.name = "org.example.tts.Engine";
        engine.serviceInfo.applicationInfo = new ApplicationInfo();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        startApp(TEXT);

        shadowOf(activity).clickMenuItem(R.id.menu_engine);
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        TextToSpeech picked = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(picked != tts);
        // Picking starts a new TextToSpeech for that package; the requested engine is read from
        // the framework's private field.
        assertEquals("org.example.tts", org.robolectric.util.ReflectionHelpers.getField(picked, "mRequestedEngine"));

        shadowOf(activity).clickMenuItem(R.id.menu_speed);
        // Item 4 of the speed list is 1.5, which is applied at once and kept in preferences.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(4);
        assertEquals(1.5f, TtsManager.speechRate, 0);
        assertEquals(1.5f, app.getSharedPreferences("user-preferences", 0).getFloat("speech-rate", 0), 0);
    }

    @Test
    public void installVoicesAsksTheEngine() {
        startApp(TEXT);
        shadowOf(activity).clickMenuItem(R.id.menu_install_voices);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void saveAudioEndsInTheConvertersFile() throws Exception {
        startApp(TEXT);
        // exportFile() gives the temporary recording. An extractor track for that path and an AAC
        // encoder are registered so the conversion can run under Robolectric.
        File recorded = activity.exportFile();
        MediaFormat wav = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 22050, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(recorded.getAbsolutePath()), wav, new byte[0]);
        // The encoder copies its input to its output unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));

        tts.setOnUtteranceProgressListener(engine);
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        // A plain file standing where the storage directory should be makes saving fail, and the
        // recording is left in place.
        File storage = new File(MainActivity.STORAGE_DIR);
        storage.getParentFile().mkdirs();
        assertTrue(storage.createNewFile());
        assertEquals("Saving the audio failed.", saveAudio());
        assertTrue(recorded.exists());

        // Once that file is removed, saving succeeds, the toast names the saved file inside the
        // directory, and the temporary recording is deleted.
        assertTrue(storage.delete());
        String toast = saveAudio();
        assertTrue(toast, toast.startsWith("Audio saved to " + MainActivity.STORAGE_DIR + "/"));
        File saved = new File(toast.substring("Audio saved to ".length()));
        assertTrue(saved.length() > 0);
        assertFalse(recorded.exists());
    }

    /** Saves the editor's text as audio and waits for what the app says of it. */
    private String saveAudio() throws InterruptedException {
        // Reset so the first toast seen comes from this save.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_save_audio);
        // The whole editor text is synthesized to a file.
        assertEquals(TEXT, shadowOf(tts).getLastSynthesizeToFileText());
        String toast = null;
        // Polls up to 200 times at 20 ms, about four seconds, since the toast arrives only after
        // the click has returned.
        for (int i = 0; i < 200 && toast == null; i++) {
            Thread.sleep(20);
            idle();
            toast = ShadowToast.getTextOfLatestToast();
        }
        assertNotNull(toast);
        return toast;
    }
}
