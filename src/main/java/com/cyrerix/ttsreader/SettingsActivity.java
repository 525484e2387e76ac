/*
 * Hosts SettingsFragment. While resumed, it keeps the summaries of the text-type and text-size
 * list preferences showing their chosen entries and refreshes the example-text preview whenever
 * either changes. On pause, it records false for was-last-activity-main in the user-preferences
 * store.
 */
package com.cyrerix.ttsreader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class SettingsActivity extends Activity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    SettingsFragment fragment;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new SettingsFragment();
        // The fragment is kept in a field because the change listener looks up preferences through
        // it.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                fragment).commit();
        // Keeps this window from interacting with the input method.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listens only between onResume and onPause, so changes made while paused update no
        // summary.
        PreferenceManager.getDefaultSharedPreferences(this).
                unregisterOnSharedPreferenceChangeListener(this);
        // Save the state of the activity in shared preferences.
        SharedPreferences sharedPrefs =
                getApplicationContext().getSharedPreferences("user-preferences", MODE_PRIVATE);
        sharedPrefs.edit().putBoolean("was-last-activity-main", false).commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Both keys must name ListPreferences, and key_example_text must name a PreviewPreference,
        // or the casts fail.
        if (key.equals(getResources().getString(R.string.key_text_type)) ||
                key.equals(getResources().getString(R.string.key_text_size))) {
            ListPreference pref = (ListPreference) fragment.findPreference(key);
            // The summary becomes the label of the chosen entry rather than its stored value.
            pref.setSummary(pref.getEntry());
            ((PreviewPreference)fragment.findPreference("key_example_text")).refreshText();
        }
    }

}
