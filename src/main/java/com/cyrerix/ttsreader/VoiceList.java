/*
 * Builds a name-sorted list of the speech voices available through TtsManager and maps display
 * names back to entries. On API 21+ each Voice becomes an entry. Otherwise, or when no voices
 * load, each installed locale that TtsManager reports as available becomes an entry. Names come
 * from VoiceEntry, so nameOf, findVoice and getNames share one format.
 */
package com.cyrerix.ttsreader;

import android.os.Build;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class VoiceList {
    private ArrayList<VoiceEntry> voices;

    public VoiceList(){
        voices = new ArrayList<VoiceEntry>();
        // loadVoices is called twice, once for the null check and once to iterate. A null result
        // falls back to the locale scan.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && TtsManager.loadVoices() != null) {
            // These are API level 21+ voices
            for (Voice voice : TtsManager.loadVoices()) {
                this.voices.add(new VoiceEntry(voice));
            }
        }
        else {
            for (Locale locale : Locale.getAvailableLocales()) {
                if (TtsManager.isLanguageAvailable(locale)) {
                    this.voices.add(new VoiceEntry(locale));
                }
            }
        }
        // The sort fixes the order seen by getNames and by the first-match searches below.
        Collections.sort(this.voices, new VoiceComparator());
    }

    public VoiceEntry findVoice(String name){
        for(VoiceEntry v: this.voices){
            if(v.getName().equals(name)){
                return v;
            }
        }
        return null;
    }

    public String defaultVoiceName(){
        // First look for a British English voice
        for(VoiceEntry v: this.voices) {
            // Matches on the country "GB" only, whatever the language. Among several matches, the
            // name that comes first alphabetically wins.
            if (v.getLocale().getCountry().equals(new Locale("en","GB").getCountry())){
                return v.getName();
            }
        }

        // Then look for an English Voice
        for(VoiceEntry v: this.voices) {
            // The second pass accepts any English locale, whatever the country. If neither pass
            // matches, the first entry is used, and an empty list throws
            // IndexOutOfBoundsException.
            if (v.getLocale().getLanguage().equals(new Locale("en").getLanguage())){
                return v.getName();
            }
        }

        // Otherwise go with whatever's first in list.
        return voices.get(0).getName();
    }

    /**
     * Wraps the voice in a temporary entry so that the returned name has the same format that
     * findVoice searches for.
     */
    public String nameOf(Voice voice){
        return new VoiceEntry(voice).getName();
    }

    public String nameOf(Locale locale){
        return new VoiceEntry(locale).getName();
    }

    public String[] getNames(){

        // The array follows the sorted list order.
        String names[] = new String[this.voices.size()];
        int i=0;
        for(VoiceEntry v: voices){
            names[i] = v.getName();
            i++;
        }
        return names;
    }

    public class VoiceComparator implements Comparator<VoiceEntry>{
        public VoiceComparator(){
            super();
        }

        @Override
        public int compare(VoiceEntry obj1, VoiceEntry obj2){
            return compareEntries(obj1, obj2);
        }

        public int compareEntries(VoiceEntry t1, VoiceEntry t2){
            // Orders entries by case-sensitive lexicographic comparison of their display names.
            return t1.getName().compareTo(t2.getName());
        }
    }


    public class VoiceEntry {
        private String name;
        private Voice voice;
        private Locale locale;

        /**
         * Below API 21 the locale is left null and describeVoice returns an empty name.
         */
        public VoiceEntry(Voice voice){
            this.voice = voice;
            this.name = describeVoice(voice);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.locale = voice.getLocale();
            }
            else{
                this.locale = null;
            }
        }

        public VoiceEntry(Locale locale){
            this.voice = null;
            this.locale = locale;
            this.name = describeLocale(locale);
        }

        public String getName(){
            return this.name;
        }
        public String describeVoice(Voice voice){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Produces the display name, two spaces, then the engine's voice name in brackets,
                // which tells apart several voices that share one locale.
                return voice.getLocale().getDisplayName() + "  [" + voice.getName() + "]";
            }
            return "";
        }
        public String describeLocale(Locale locale){
            return locale.getDisplayName();
        }

        public Voice getVoice(){
            return this.voice;
        }

        public Locale getLocale(){
            return this.locale;
        }
    }
}
