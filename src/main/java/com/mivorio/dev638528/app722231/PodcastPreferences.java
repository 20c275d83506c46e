/*
 * Hosts the podcast preference fragment under a toolbar that serves as the action bar with an up
 * button, and offers a static lookup of the stored default play mode.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	/**
	 * Reads DEFAULT_PLAY_MODE from the default shared preferences and falls back to STREAM when it
	 * is unset; a stored value must be a PlayMode constant name or valueOf throws.
	 */
	public static PlayMode getDefaultPlayMode(Context ctx)
	{
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(null != defaultPreferences)
			playMode = PlayMode.valueOf(defaultPreferences.getString("DEFAULT_PLAY_MODE",
				PlayMode.STREAM.name()));
		return playMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// replace swaps out any fragment already in the container, so the content holds a single
		// preference fragment.
		getSupportFragmentManager().beginTransaction().replace(
			R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		// use the toolbar as the action bar
		toolbar = findViewById(R.id.toolbar);
		if(toolbar != null)
			setSupportActionBar(toolbar);
		final ActionBar actionbar = getSupportActionBar();
		if(actionbar != null) {
			actionbar.show();
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);
			actionbar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AdLoader.onStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home (up) button finishes this activity and returns to the previous screen.
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	protected Toolbar toolbar;
}
