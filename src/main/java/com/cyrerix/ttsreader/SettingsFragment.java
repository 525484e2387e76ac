/*
 * Builds the settings screen from the preferences resource and labels the text-size list entry
 * Custom when the stored size matches none of the preset sizes.
 */
package com.cyrerix.ttsreader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The size is stored as a string and parsed as a float; when unset it defaults to 18,
		// which is a preset, so the summary stays unchanged.
		float textSize = Float.parseFloat(sharedPrefs.getString("key_text_size", "18"));
		ListPreference listPreference = (ListPreference) getPreferenceManager().findPreference(
			getResources().getString(R.string.key_text_size)
		);
		// Comparison is exact: a stored "18.0" matches 18, while "17.5" matches nothing and gives
		// Custom.
		int textSizes[] = {12, 15, 18, 22, 30};
		boolean found = false;
		for (int size: textSizes) {
			if (textSize == size) {
				found = true;
				break;
			}
		}
		if (!found) {
			listPreference.setSummary("Custom");
		}
	}

}
