package com.mivorio.dev638528.app722231;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only between onResume and onPause; changes to list preferences
 * are applied to that preference.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	// inflates the preference screen and looks up the default play mode preference
	@Override
	public final void a() {
		PreferenceScreen screen = null;
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		screen = this.a_4.a(d_3,
			this.a_4.c);
		final PreferenceManager manager = this.a_4;
		boolean screenChanged = false;
		if (screen != manager.c) {
			if (manager.c != null) {
				manager.c.l();
			}
			manager.c = screen;
			screenChanged = true;
		}

		if (screenChanged && screen != null) {
			this.b = true;
			if (this.c_3 && !this.e.hasMessages(1)) {
				this.e.obtainMessage(1).sendToTarget();
			}
		}
		// onResume dereferences this field, so it must be set before the fragment resumes.
		playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

	@Override
	public void onPause()
    {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(null != sp)
            sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
		playModePreference.a(playModePreference.f().toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(null != sp)
            sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Keys that are not list preferences are ignored.
        Preference pref = a(key);
        if(pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
