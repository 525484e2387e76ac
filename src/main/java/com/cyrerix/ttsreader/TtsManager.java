/*
 * Reads a stored text aloud through one TextToSpeech engine, chunk by chunk, with all state in
 * static fields shared by every instance. startSpeakingAt sets the caret and calls speakNext,
 * which sends the next chunk as cut by findSentenceEnd. The utterance listener from InitListener
 * then advances the caret on each onDone and calls speakNext again until the text runs out,
 * reporting each step to the single SpeechListener. exportToFile reuses the engine to write the
 * text to a file, and the exporting flag routes the same engine events to the export callbacks.
 */
package com.cyrerix.ttsreader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TtsManager {

    public static final String logTag = TtsManager.class.getName();

    public interface SpeechListener {
        void onStarted();

        void onPaused();

        void onReady();

        void onFinishedSequence(int newCaretPos);

        void onNewSequence(int startCaretPos, int spokenLength);

        void onError(int errCode);

        void onEnd();

        void onFileExportStart();

        void onFileExportEnd();
    }

    public static VoiceList voiceLookup;

    private static int maxChunkLength = 200;

    private static TextToSpeech tts;
    static float speechRate;
    private static Set<Voice> voices = null;
    private static Set<Locale> locales = null;
    /**
     * True from startSpeakingAt until stop; while false, speakNext sends nothing and onDone ends
     * instead of continuing.
     */
    private static boolean speaking = false;
    /**
     * Set by the first successful onInit and never cleared.
     */
    private static boolean ready = false;
    static Context appContext;
    static String text, voiceName;
    /**
     * caretPosition is where the current chunk starts in text, and spokenLength is that chunk's
     * length before leading punctuation was trimmed; onDone adds the two to get the next start.
     */
    static int caretPosition, spokenLength;
    static InitListener initListener;
    static SpeechListener listener;
    /**
     * Set by exportToFile and cleared by startSpeakingAt or by the export's onDone.
     */
    static boolean exporting = false;

    /**
     * Overwrites the shared text, voice, rate and listener and rewinds the caret, so text must not
     * be null; the engine is built only when none exists yet.
     */
    public TtsManager(Context context, String voiceName, float speechRate, String text, SpeechListener listener) {
        appContext = context.getApplicationContext();
        TtsManager.voiceName = voiceName;
        TtsManager.speechRate = speechRate;
        TtsManager.text = text;
        TtsManager.listener = listener;
        initListener = new InitListener();

        setCaretPosition(0);

        if (tts == null) {
            tts = new TextToSpeech(appContext, initListener, "com.google.android.tts");
        }
    }

    /**
     * Writes the whole stored text, not only the part after the caret, and returns the File at
     * once, before synthesis ends; completion comes as onFileExportEnd. Text over the engine limit
     * is cut to the limit minus one character.
     */
    public static File exportToFile(File file) {
        String cutText = text;
        if (text.length() > TextToSpeech.getMaxSpeechInputLength()) {
            cutText = safeSubstring(text, 0, TextToSpeech.getMaxSpeechInputLength() - 1);
            Toast.makeText(appContext, "Text too long, will export partially.", Toast.LENGTH_SHORT).show();
        }
        exporting = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.synthesizeToFile(cutText, null, file, "tts");
            Log.i(TtsManager.logTag, "Got to speak. Version >= 21");
        } else {
            HashMap<String, String> myHashRender = new HashMap();
            myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "tts");
            tts.synthesizeToFile(cutText, myHashRender, file.getPath());
            Log.i(TtsManager.logTag, "Got to speak. Version < 21");
        }
        return file;
    }

    public static String substringFrom(String text, int start) {
        return safeSubstring(text, start, text.length());
    }

    /**
     * Clamps both ends to the string instead of throwing: for "hello", (2, 99) gives "llo", (-3,
     * 2) gives "he", and (5, 9) or (3, 3) give an empty string.
     */
    public static String safeSubstring(String text, int start, int end) {
        String res = "";
        if (start < end && start < text.length()) {
            res = text.substring(Math.max(0, start), Math.min(text.length(), end));
        }
        return res;
    }

    /**
     * Since stop leaves the caret at the start of the chunk that was playing, resuming reads that
     * chunk again from its beginning.
     */
    public static void startSpeaking() {
        Log.i(TtsManager.logTag, "Got to startSpeaking()");
        startSpeakingAt(caretPosition);
    }

    public static void setSpeechRate(float speechRate) {
        TtsManager.speechRate = speechRate;
        if (tts != null) {
            tts.setSpeechRate(speechRate);
        }
    }

    /**
     * A position at or past the end resets the caret to 0, so reading starts over; onStarted fires
     * after the first chunk is handed to the engine.
     */
    public static void startSpeakingAt(int fromPos) {
        exporting = false;
        Log.i(TtsManager.logTag, "Got to startSpeaking(int ...)");
        setCaretPosition(fromPos);
        TtsManager.speaking = true;
        if (tts != null) {
            speakNext();
            listener.onStarted();
        } else {
            Log.i(TtsManager.logTag, "Sorry, mTts is null...");
        }
    }

    /**
     * Runs when an engine built with it finishes binding, including one built by setEngine. On
     * success it caps the chunk size, installs the listener that drives chunk-by-chunk reading,
     * builds voiceLookup, sets ready and calls onReady; on failure it only logs.
     */
    public class InitListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {
            if (status != TextToSpeech.ERROR) {
                Log.i(TtsManager.logTag, "Init TTS alright.");
                // For example, with any engine limit above 200 the cap stays 200.
                maxChunkLength = Math.min(maxChunkLength, TextToSpeech.getMaxSpeechInputLength());

                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onDone(String utteranceId) {

                        Log.d(logTag, "Successfully finished speaking or writing to file.");
                        boolean relocated = false;
                        if (exporting) {
                            listener.onFileExportEnd();
                            exporting = false;
                        } else {
                            if (speaking) {
                                relocated = setCaretPosition(caretPosition + spokenLength);
                            }
                            listener.onFinishedSequence(caretPosition);
                            if (speaking && relocated) {
                                speakNext();
                            } else {
                                listener.onEnd();
                            }
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        Log.i(TtsManager.logTag, "Error in TTS");
                        // The engine's cause is dropped; the code passed on is always 0.
                        listener.onError(0);
                    }

                    @Override
                    public void onStart(String utteranceId) {
                        Log.d(logTag, "Started speaking or writing to file.");
                        if (exporting) {
                            listener.onFileExportStart();
                        } else {
                            listener.onNewSequence(caretPosition, spokenLength);
                        }
                    }
                });

                setVoice(voiceName);

                voiceLookup = new VoiceList();
                ready = true;

                listener.onReady();

            } else {
                Log.i(TtsManager.logTag, "Init TTS FAILED:" + status);
            }
        }
    }

    /**
     * True only when the engine supports the locale's language and country or better; any
     * exception, such as a missing engine, gives false.
     */
    public static boolean isLanguageAvailable(Locale locale) {
        boolean result = false;
        try {
            result = tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_COUNTRY_AVAILABLE;
        } catch (Exception ex) {
            Log.d(logTag, "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Always clears the reading flag and returns the caret; onPaused fires only if the engine was
     * speaking.
     */
    public static int stop() {
        TtsManager.speaking = false;
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
            listener.onPaused();
        }
        return caretPosition;
    }

    public static void installVoiceData(Context context) {
        Intent checkIntent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        checkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        checkIntent.setPackage("com.google.android.tts");
        try {
            Log.v(TtsManager.logTag, "Installing voice data: " + checkIntent.toUri(0));
            context.startActivity(checkIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TtsManager.logTag, "Failed to install TTS data, no activity found for " + checkIntent
                    + ")");
        }
    }

    /**
     * Returns the cached voices whose locale equals the given one exactly, or an empty set when
     * none match; returns null below API 21 or before loadVoices has run. An en_GB voice does not
     * match plain en.
     */
    public static Set<Voice> findVoices(Locale locale) {
        Set<Voice> relevantVoices = new HashSet<Voice>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && voices != null) {
            for (Voice candidate : voices) {
                Log.d(logTag, "Voice " + candidate.getLocale());
                if (candidate.getLocale().equals(locale)) {
                    relevantVoices.add(candidate);
                    Log.d(logTag, "Found voice: " + candidate.getName());
                }
            }
        } else {
            relevantVoices = null;
        }
        return relevantVoices;
    }

    /**
     * Keeps only positions below the text length and returns true; any other position resets the
     * caret to 0 and returns false. For example, with 10 characters, 9 is kept and 10 becomes 0.
     */
    public static boolean setCaretPosition(int pos) {
        boolean result = false;
        if (pos < text.length()) {
            result = true;
            caretPosition = pos;
        } else {
            caretPosition = 0;
        }
        return result;
    }

    public static void setText(String text) {
        TtsManager.text = text;
        setCaretPosition(0);

    }

    /**
     * An empty name is ignored; otherwise the name is saved, and true means the engine is ready
     * and voiceLookup knows the name. On API 21 and later an entry's Voice is applied, else only
     * its locale is set.
     */
    public static boolean setVoice(String name) {
        boolean result = false;
        if (!name.equals("")) {
            voiceName = name;

            if (ready && voiceLookup != null) {
                VoiceList.VoiceEntry v = voiceLookup.findVoice(name);
                if (v != null) {
                    result = true;
                    if (v.getVoice() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tts.setVoice(v.getVoice());
                    } else {
                        tts.setLanguage(v.getLocale());
                        Log.v(TtsManager.logTag, v.getLocale().toString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns how many leading characters form one chunk. The earliest strong break wins: a
     * newline, cut after it, or . ! ? : followed by a space, newline or [, cut after both
     * characters. Only when there is no strong break anywhere does the earliest comma-space,
     * parenthesis or bracket count. Failing both, text of at most maxChunkLength is taken whole,
     * and longer text is cut after its last space.
     */
    static int findSentenceEnd(String text) {
        // One past the end means not found, so any real break is smaller.
        int result = text.length() + 1;

        int value = text.indexOf("\n");
        if (value > -1 && value < result) {
            result = value + 1;
        }
        value = text.indexOf(". ");
        if (value > -1 && value < result) {
            result = value + 2;
        }
        value = text.indexOf("! ");
        if (value > -1 && value < result) {
            result = value + 2;
        }
        value = text.indexOf("? ");
        if (value > -1 && value < result) {
            result = value + 2;
        }

        value = text.indexOf(": ");
        if (value > -1 && value < result) {
            result = value + 2;
        }

        value = text.indexOf(".\n");
        if (value > -1 && value < result) {
            result = value + 2;
        }

        value = text.indexOf("!\n");
        if (value > -1 && value < result) {
            result = value + 2;
        }
        value = text.indexOf("?\n");
        if (value > -1 && value < result) {
            result = value + 2;
        }

        value = text.indexOf(":\n");
        if (value > -1 && value < result) {
            result = value + 2;
        }

        value = text.indexOf(".[");
        if (value > -1 && value < result) {
            result = value + 2;
        }

        value = text.indexOf("![");
        if (value > -1 && value < result) {
            result = value + 2;
        }
        value = text.indexOf("?[");
        if (value > -1 && value < result) {
            result = value + 2;
        }

        value = text.indexOf(":[");
        if (value > -1 && value < result) {
            result = value + 2;
        }

        // A strong break beats an earlier weak one: "a, b. c" gives 6, the chunk "a, b. ", not 3.
        if (result > text.length()) {
            value = text.indexOf(", ");
            if (value > -1 && value < result) {
                result = value + 2;
            }
            value = text.indexOf("(");
            if (value > -1 && value < result) {
                result = value + 1;
            }
            value = text.indexOf(")");
            if (value > -1 && value < result) {
                result = value + 1;
            }

            value = text.indexOf("[");
            if (value > -1 && value < result) {
                result = value + 1;
            }
            value = text.indexOf("]");
            if (value > -1 && value < result) {
                result = value + 1;
            }
        } else {
            return result;
        }
        if (result > text.length()) {
            // When called from speakNext the text never exceeds maxChunkLength, so the whole chunk
            // is kept here.
            if (text.length() <= maxChunkLength) {
                result = text.length();
            } else {
                value = text.lastIndexOf(" ");
                if (value > -1 && value < result) {
                    result = value + 1;
                }
            }
        } else {
            return result;
        }
        if (result > text.length()) {
            result = text.length();
        }
        return result;
    }

    /**
     * The new engine gets the stored InitListener, so onInit runs again and reinstalls the
     * progress listener.
     */
    public static void setEngine(int engineIndex) {
        // engineIndex follows the order of getEngineNames(). The previous engine is shut down.
        tts.shutdown();
        tts = new TextToSpeech(appContext, initListener, getEngineNames()[engineIndex]);
    }

    public static boolean isSpeaking() {
        return speaking;
    }

    /**
     * Flushes whatever the engine had queued; text over the engine limit is cut to the limit minus
     * one character.
     */
    public static void speak(String text) {
        if (text.length() > TextToSpeech.getMaxSpeechInputLength()) {
            text = safeSubstring(text, 0, TextToSpeech.getMaxSpeechInputLength() - 1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "tts");
            Log.i(TtsManager.logTag, "Got to speak. Version > 19");
        } else {
            HashMap<String, String> myHashRender = new HashMap();
            myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashRender);
            Log.i(TtsManager.logTag, "Got to speak. Version < 19");
        }
    }

    /**
     * Refreshes the cache read by findVoices and getDefaultVoiceName; below API 21, or if the call
     * throws, the cache becomes null.
     */
    public static Set<Voice> loadVoices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                voices = tts.getVoices();
            } catch (Exception ex) {
                Log.d(logTag, "Exception:" + ex.getMessage());
                voices = null;
            }

        } else {
            voices = null;
        }
        return voices;
    }

    /**
     * When the engine has no default voice, falls back to the first named UK voice, then the first
     * named US one; the result stays empty below API 21, without loaded voices, or when nothing
     * matches.
     */
    public static String getDefaultVoiceName() {
        String result = "";
        if (tts == null) {
            // With no engine there is no voiceLookup yet, and isLanguageAvailable returns false,
            // so this branch always names Locale.US through a list of its own.
            VoiceList names = new VoiceList();
            if (isLanguageAvailable(Locale.UK)) {
                result = names.nameOf(Locale.UK);
            } else {
                result = names.nameOf(Locale.US);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && voices != null) {
                Voice defaultVoice = tts.getDefaultVoice();
                if (defaultVoice != null) {
                    result = voiceLookup.nameOf(defaultVoice);
                } else {
                    Log.d(logTag, "Really? Default voice is null??? Come on Android!");
                    for (Voice voice : findVoices(Locale.UK)) {
                        if (voice != null) {
                            Log.i(logTag, "Found voice " + voice.toString());
                            if (voice.getName() != null) {
                                Log.i(logTag, "Found voice name: " + voice.getName());
                                return voiceLookup.nameOf(voice);
                            }
                        }
                    }
                    for (Voice voice : findVoices(Locale.US)) {
                        if (voice != null && voice.getName() != null) {
                            result = voiceLookup.nameOf(voice);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public static String[] getEngineNames() {
        List<TextToSpeech.EngineInfo> engineList = tts.getEngines();
        String[] result = new String[engineList.size()];
        int i = 0;
        for (TextToSpeech.EngineInfo engine : engineList) {
            result[i] = engine.name;
            i++;
        }
        return result;
    }

    /**
     * Takes up to maxChunkLength characters from the caret, cuts them at findSentenceEnd, and
     * stores that untrimmed length as spokenLength before stripping leading punctuation and
     * newlines, so the next caret skips those characters too. For example, at caret 0 in "  Hello.
     * World" the chunk "  Hello. " gives spokenLength 9, "Hello. " is spoken, and the next chunk
     * starts at 9.
     */
    private static void speakNext() {
        if (speaking) {
            tts.setSpeechRate(speechRate);

            String nextText = substringFrom(text, caretPosition);
            String firstChunk = safeSubstring(nextText, 0, maxChunkLength);
            firstChunk = safeSubstring(firstChunk, 0, findSentenceEnd(firstChunk));
            String remainingText = substringFrom(nextText, firstChunk.length());
            spokenLength = firstChunk.length();
            if (firstChunk.length() > 1) {
                // At least one character is kept, so a chunk made only of these characters still
                // speaks its last one.
                while (" .,\"'/<>()?;:".indexOf(firstChunk.charAt(0)) != -1 || firstChunk.startsWith("\n")) {
                    if (firstChunk.length() <= 1) {
                        break;
                    } else {
                        firstChunk = substringFrom(firstChunk, 1);
                    }
                }
            }
            if (firstChunk.length() > 0) {
                speak(firstChunk);
            } else {
                if (remainingText.length() > 0) {
                    boolean relocated = setCaretPosition(caretPosition + spokenLength);
                    if (relocated) {
                        speakNext();
                    }
                } else {
                    listener.onEnd();
                }
            }
        }
    }


    public static boolean isReady() {
        return ready;
    }
}
