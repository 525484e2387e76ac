/*
 * Tests TtsManager's text rules and the path speech events take to a listener. TtsManager keeps
 * its text and caret as static state, so the tests call it statically. Speech runs through
 * Robolectric's TextToSpeech shadow and AppTest's engine listener. Recorder writes each
 * SpeechListener callback as a string in call order, so whole event sequences can be compared at
 * once.
 */
package com.cyrerix.ttsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules reading aloud rests on: chunking, the caret, and speech events between parts. */
public class TtsRulesTest extends AppTest {

    /** Every SpeechListener call, as text. */
    static class Recorder implements TtsManager.SpeechListener {
        final List<String> calls = new ArrayList<>();

        public void onStarted() { calls.add("started"); }
        public void onPaused() { calls.add("paused"); }
        public void onReady() { calls.add("ready"); }
        public void onFinishedSequence(int caret) { calls.add("finished " + caret); }
        public void onNewSequence(int caret, int length) { calls.add("new " + caret + " " + length); }
        public void onError(int code) { calls.add("error " + code); }
        public void onEnd() { calls.add("end"); }
        public void onFileExportStart() { calls.add("export start"); }
        public void onFileExportEnd() { calls.add("export end"); }
    }

    @Test
    public void findSentenceEndPrefersSentenceThenClauseThenLastSpace() {
        // The result is the position just past the break and its space: "Hi. " gives 4, and the
        // newline after "Go home!" gives 9 before the later full stop is reached.
        assertEquals(4, TtsManager.findSentenceEnd("Hi. There, you"));
        assertEquals(9, TtsManager.findSentenceEnd("Go home!\nNow. Later"));
        // Without a sentence break, a comma wins over the parenthesis. Short text with no break
        // runs to its full length, 14.
        assertEquals(5, TtsManager.findSentenceEnd("One, two (three) four"));
        assertEquals(14, TtsManager.findSentenceEnd("no breaks here"));
        StringBuilder longText = new StringBuilder();
        // Sixty copies of "word " make exactly 300 characters. With "end" added, the 303-character
        // text is cut at 300, just past the last space.
        while (longText.length() < 300) {
            longText.append("word ");
        }
        longText.append("end");
        assertEquals(longText.length() - 3, TtsManager.findSentenceEnd(longText.toString()));
    }

    @Test
    public void speakNextSkipsLeadingPunctuationButMovesPastIt() {
        Recorder recorder = new Recorder();
        new TtsManager(RuntimeEnvironment.getApplication(), "", 1.0f, "\"(Quoted words. Next", recorder);
        TextToSpeech tts = initEngine();
        TtsManager.startSpeaking();
        // The leading quote and parenthesis are not spoken, but the sequence covers them: 2
        // skipped plus 14 spoken gives length 16, and the caret then moves to 16.
        assertEquals("Quoted words. ", shadowOf(tts).getLastSpokenText());
        // Start and then done on the engine listener end the utterance, and TtsManager speaks the
        // next part.
        engine.onStart("tts");
        engine.onDone("tts");
        assertEquals("Next", shadowOf(tts).getLastSpokenText());
        assertEquals("new 0 16", recorder.calls.get(2));
        assertEquals("finished 16", recorder.calls.get(3));
    }

    @Test
    public void defaultVoiceWithoutAnEngineIsTheUsLocale() {
        assertEquals(Locale.US.getDisplayName(), TtsManager.getDefaultVoiceName());
    }

    @Test
    public void caretWrapsToTheStartAtTheEnd() {
        TtsManager.setText("abc");
        // For "abc", 2 is accepted, while 3, the end of the text, is refused and the caret goes
        // back to 0.
        assertTrue(TtsManager.setCaretPosition(2));
        assertEquals(2, TtsManager.caretPosition);
        assertFalse(TtsManager.setCaretPosition(3));
        assertEquals(0, TtsManager.caretPosition);
    }

    @Test
    public void safeSubstringClampsItsBounds() {
        // An end of 10 becomes 5 and a start of -2 becomes 0. A start at or past the end gives an
        // empty string, not an exception.
        assertEquals("lo", TtsManager.safeSubstring("hello", 3, 10));
        assertEquals("he", TtsManager.safeSubstring("hello", -2, 2));
        assertEquals("", TtsManager.safeSubstring("hello", 5, 6));
        assertEquals("", TtsManager.safeSubstring("hello", 4, 2));
    }

    @Test
    public void broadcasterReachesReceiverWithItsExtrasAndTheirDefaults() {
        Context app = RuntimeEnvironment.getApplication();
        Recorder recorder = new Recorder();
        TtsEventReceiver receiver = new TtsEventReceiver(app, recorder);
        TtsEventBroadcaster broadcaster = new TtsEventBroadcaster(app);
        broadcaster.onReady();
        broadcaster.onStarted();
        broadcaster.onNewSequence(7, 12);
        broadcaster.onFinishedSequence(19);
        broadcaster.onPaused();
        broadcaster.onError(3);
        broadcaster.onEnd();
        broadcaster.onFileExportStart();
        broadcaster.onFileExportEnd();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        // Intents with no extras show the receiver's defaults: caret 0 and length 1 for a new
        // sequence, caret 0 when one finishes, and error -1.
        manager.sendBroadcast(new Intent("ON_START_NEW_SEQUENCE_ACTION"));
        manager.sendBroadcast(new Intent("ON_FINISHED_SEQUENCE_ACTION"));
        manager.sendBroadcast(new Intent("ON_ERROR_ACTION"));
        // sendBroadcast only queues delivery on the main looper, so nothing reaches the Recorder
        // until that queue runs.
        idle();
        assertEquals(List.of("ready", "started", "new 7 12", "finished 19", "paused", "error 3", "end",
                "export start", "export end", "new 0 1", "finished 0", "error -1"), recorder.calls);

        // Once unregistered, the receiver gets nothing more, so the count stays at 12.
        receiver.unregister();
        broadcaster.onEnd();
        idle();
        assertEquals(12, recorder.calls.size());
    }
}
