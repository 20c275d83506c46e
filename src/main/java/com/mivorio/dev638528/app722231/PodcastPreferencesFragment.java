/*
 * Inflates the podcast preference screen and keeps each list preference's summary showing its
 * chosen entry, listening for shared-preference changes only while the fragment is resumed.
 */
package com.mivorio.dev638528.app722231;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	// inflates the preference screen and looks up the default play mode preference
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		// Needed in onResume, which sets its summary once because the change listener fires only
		// on later edits.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

	@Override
	public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume, so no changes are handled while the fragment is
        // paused.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(null != sp)
            sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
		// When the stored value matches no entry, getEntry returns null and this call throws.
		playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(null != sp)
            sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Keys with no preference on this screen give null, which fails the instanceof test and is
        // skipped.
        Preference pref = findPreference(key);
        if(pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
