/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, delete or share it. On start it binds an audio playback service and an audio
 * cache service and registers three broadcast receivers; on stop it saves the cache file, unbinds
 * both services and unregisters the receivers. Service callbacks and broadcasts all lead into
 * showTrack, syncPlayback, setStatusText and updateMenuItems, which read the shared fields
 * playlist, trackIndex, audioService and cacheService. Seek positions are stored per file through
 * the cache service's putInt, so an episode resumes where it was left. Binding finishes
 * asynchronously after onStart, so every update tolerates a null service, playlist or view.
 */
package com.mivorio.dev638528.app722231;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail screen. The shown episode is playlist.getItem(trackIndex), and -1 in trackIndex
 * means no episode has been chosen yet.
 */
public class Podcast29904_Episode extends MivorioActivity {

	/**
	 * Static, so one instance is shared by every instance of this activity; only isParentReachable
	 * reads it.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * Static switch that gates the download entries in both the context menu and
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Position of this activity's class name in the parent class list, computed once in onCreate;
	 * it stays -1 when the name is not in the list.
	 */
	int parentIndex = -1;
	
	/**
	 * Index of the shown episode in playlist. It is written only by showTrack, which requires an
	 * existing item, and by instance-state restore, which stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean showShare = true;
	/**
	 * Starts as STREAM and is replaced in onStart by the preference value; the play button and the
	 * context play entry both pass it to playWithMode.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * audioBound becomes true only once onServiceConnected obtains a live service.
	 * audioBindRequested stops onStart from calling bindService again while a bind is pending.
	 * onStop resets both flags.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	
	private AudioService audioService;
	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Tint for the controls and texts on the coloured header; applyToolbarColor replaces it with a
	 * theme colour or a swatch tint.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private TextView totalTimeText;
	/**
	 * The cache-service flags follow the same protocol as audioBound and audioBindRequested.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private FileDownloaderReceiver downloaderReceiver;
	private boolean cacheBound;
	/**
	 * Filled in onCreateOptionsMenu. They stay null until the options menu exists, so
	 * updateGotoMenu and updateMenuItems do nothing before that.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Reconciles this screen's playlist with the one the audio service holds, then brings the
	 * controls up to date.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			// If the binder's reference yields no service, the callback does nothing and
			// audioBound stays false.
			audioService = (AudioService) sb.serviceReference.get();
			if (audioService != null) {
				audioBound = true;
				// The seek bar and buttons are synced before the playlists are reconciled, so they
				// reflect the service's state right away.
				syncPlayback();
				Playlist audioServicePlaylist;
				if (playlist != null) {
					audioServicePlaylist = audioService.getPlaylist();
					// If the service holds no episodes, this screen's playlist becomes the
					// service's playlist, and player type 2 is recorded with it.
					if (audioServicePlaylist == null || 
							audioServicePlaylist.size() == 0) {
						//if playlist here but audioservice has no playlist, sync it with this one
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						if (playlist != null) {
							// For the same playlist, the service's instance is adopted so that
							// both sides share one current index and one playback state.
							if (playlist.isSamePlaylist(audioServicePlaylist)) {
								playlist = audioServicePlaylist;
							} else if (!(audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
									audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
									audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
								//other playlist is not active, so take it over
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					
					// The goto-track item depends on whether the playlists now match, so the
					// options menu is rebuilt.
					supportInvalidateOptionsMenu();

					if (audioService != null) {
						// If the service is paused on exactly the shown episode, the current time
						// starts blinking to show the pause.
						if (playlist.getCurrentIndex() == trackIndex && 
							audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								if (currentItem.matches(audioService.getCurrentItem())) {
									startBlinking();
								}
							}
						}
					}
					
					//note we do not reset the playlist to having our index as the current one
				} else {
					// Without its own playlist, the screen adopts the service's playlist only when
					// it has items, was set with player type 2, and records this class's name or a
					// fragment of it. The screen then shows the service's current track.
					audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null &&	audioServicePlaylist.size() > 0 &&
							audioService.getPlayerType() == 2) {
						//only take over the playlist if it belongs to this activity
						String myClassName = Podcast29904_Episode.this.getClass().getName();
						if (myClassName.equals(audioServicePlaylist.className) ||
							myClassName.contains(audioServicePlaylist.classNameFragment)) {
							playlist = audioServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Called when the service process goes away; clearing the reference sends every later
		// check down its no-service path.
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Once bound, loads the named cache file and refreshes the status, saved position and menus
	 * for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			cacheService = (AudioCacheService) sb.serviceReference.get();

			cacheBound = true;

			if (cacheService != null) {
				// The same file name is checked in AudioCacheServiceReceiver, where the matching
				// LOADED broadcast triggers updateMenuItems, and it is saved again in onStop.
				cacheService.request("Podcast29904_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.file);
						
						// The stored position is shown only when the audio service is not on this
						// very track; otherwise it would overwrite the live position that
						// syncPlayback already placed on the seek bar.
						boolean samePlaylist = false;
						if (audioService != null) {
							samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.currentTrackIndex == trackIndex;
						}
						
						if (!samePlaylist) {
							updateSavedProgress(item.file);
						}						
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Looks up the control views and registers them for the context menu, so a long press on the
	 * play or pause button or the button bar opens the playback actions.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast29904_activity_title);
		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Linear search of the parent class list for this activity's fixed class name, with each
		// entry prefixed by the package name. If the entry at index 3 matches, parentIndex becomes
		// 3, and the labelled break leaves both loops at the first match.
		if (parentIndex == -1) {
			// position of this activity within the parent class list, -1 if absent
			int[] parentArrays = { R.array.activity_000_classes };
			int found = -1;
			search:
			for (int arrayId : parentArrays) {
				String[] classNames = getResources().getStringArray(arrayId);
				String prefix = getPackageName() + ".";
				for (int index = 0; index < classNames.length; index++) {
					if ("com.mivorio.dev638528.app722231.Podcast29904".equals(prefix + classNames[index])) {
						found = index;
						break search;
					}
				}
			}
			parentIndex = found;
		}

		// Restores the episode index. If playlist is still null here, display waits for onStart,
		// which calls showTrack(trackIndex) once the playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		// if current index not set then check if there's an intent telling us
		// which episode to play
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int idx = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast29904_PlaylistManager.getLoadedPlaylist();
				showTrack(idx);
			}
		}

		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyToolbarColor to derive the tint from the toolbar theme attribute.
		applyToolbarColor(-1);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast29904_activity_title);
	}

	/**
	 * Fills the header, description, cache status, saved position and duration for the given
	 * index, then mirrors the service's playback state. An index with no item, such as -1 or one
	 * past the end, changes nothing, including trackIndex.
	 */
	private void showTrack(int track) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(track);
			if (audioItem != null) {
				trackIndex = track;
				
				String title = audioItem.title;
				String description = audioItem.description;
				String formattedDate;
				// A parseable date is rendered relative to now at minute granularity with
				// abbreviated units. An unparseable date is shown as its raw text. An empty or
				// null date produces "", which hides the date view below.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date parsedDate = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (parsedDate != null) {
						formattedDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(); 
					} else {
						formattedDate = audioItem.date; 
					}
				} else {
					formattedDate = "";
				}
				
				TextView text;
				
				text = findViewById(R.id.title_text);
				if (text != null) {
					text.setText(title);
				}
				
				text = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Uses a 1-based position: trackIndex 4 in a 10-item playlist passes 5 and 10
					// to x_of_y.
					String xOfY = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (text != null) {
						text.setText(xOfY);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				text = findViewById(R.id.date_text);
				if (formattedDate != null && formattedDate.length() > 0) {
					if (text != null) {
						text.setText(formattedDate);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				text = findViewById(R.id.description_text);
				if (text != null) {
					if (description != null) {
						text.setText(description);
					} else {
						text.setText(getString(R.string.no_description));
					}
				}

				text = findViewById(R.id.artist_heading);
				View line =  findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);
				if ("".length() > 0) {
					if (text != null) {
						text.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The cache status is shown first and the saved position second; the later
				// playback-state branch can override both when the service is active.
				updateCacheStatus(audioItem.file);
				
				updateSavedProgress(audioItem.file);

				// The item duration is multiplied by 1000 so the seek bar shares the scale of the
				// positions it receives; a duration of 90 gives a maximum of 90000. A zero or
				// negative duration leaves the previous maximum in place.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// A track change can alter every menu item's visibility, so both the goto and the
				// cache items are recomputed.
				updateGotoMenu();
				
				updateMenuItems();
				
				// Mirrors the service's current state with the same branches the STATE_CHANGED
				// broadcast uses, so a screen opened mid-playback looks like one that received the
				// broadcasts.
				if (audioService != null) {
					updateButtons(audioService.isPlaying());

					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Playing) {
						syncPlayback();
						stopBlinking();
						// resolveCacheState keeps a specific cache status, such as STREAMING or
						// DOWNLOADED, and falls back to PLAYING only when the cache reports NONE.
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem audioItem2 = playlist.getItem(trackIndex);
							if (audioItem2 != null) {
								// a downloadable item that is not cached yet is buffering
								boolean isBuffering = false;
								// A downloadable item is treated as buffering while preparing,
								// unless it is already in the cache. It is also treated as
								// buffering when the cache is unbound and cannot be asked.
								if (audioItem2.isDownloadable()) {
									if (cacheService != null) {
										if (!cacheService.isDownloaded(audioItem2.file)) {
											isBuffering = true;
										}
									} else {
										isBuffering = true;
									}
								}
								
								if (isBuffering) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ThemeHelper.getName(this, parentIndex)).append(")");
			}
		}
	}
	
	/**
	 * True only when the cache is bound and the file is not queued, downloading, downloaded or
	 * playing. An unbound cache gives false, which hides the download entries.
	 */
	private boolean isStreamable(String file) {
		boolean streamable = false;

		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getItemType(file);
			if (status != CacheItem.CacheStatus.QUEUED && 
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING) {
				streamable = true;
			}
		}

		return streamable;
	}
	
	/**
	 * Recomputes the visibility of the download, cancel and delete items. The menu is invalidated
	 * only when some visibility actually changed, so frequent progress broadcasts do not rebuild
	 * it every time.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;

		if (cacheService != null && playlist != null) {
			String file = getCurrentFile();

			AudioItem audioItem = playlist.getItem(trackIndex);
			// Here "downloadable" means the item can be downloaded and is not yet in the cache;
			// delete uses the opposite condition.
			boolean downloadable = false;
			if (audioItem != null) {
				if (audioItem.isDownloadable()) {
					if (!cacheService.isDownloaded(file)) {
						downloadable = true;
					}
				}
			}
			
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean shouldBeVisible = false;
				if (downloadable && isStreamable(file)) {
					shouldBeVisible = true;
				}
				if (currentVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = false;
				// Cancel is shown here only while the file is DOWNLOADING, whereas
				// onPrepareOptionsMenu also shows it while the file is QUEUED.
				if (downloadable && cacheService != null &&
						cacheService.getItemType(file) == CacheItem.CacheStatus.DOWNLOADING) {
					shouldBeVisible = true;
				}
				if (currentVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean shouldBeVisible = false;
				if (!downloadable && cacheService.isDownloaded(getCurrentFile())) {
					shouldBeVisible = true;
				}
				if (currentVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * True for a file that is waiting in the download queue or downloading; false when the cache
	 * is unbound.
	 */
	private boolean isQueued(String file) {
		boolean queued = false;
		
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getItemType(file);
			if (status == CacheItem.CacheStatus.QUEUED ||
					status == CacheItem.CacheStatus.DOWNLOADING) {
				queued = true;
			}
		}
		return queued;
	}

	/**
	 * Goto-track is shown only when a track is displayed, the service holds the same playlist and
	 * its current index differs from the shown one. For example, the service is playing index 2
	 * while the user views index 5.
	 */
	private void updateGotoMenu() {
		boolean invalidate = false;
		if (gotoTrackItem != null) {
			boolean currentVisible = gotoTrackItem.isVisible();
			
			boolean shouldBeVisible = false;
			if (audioService != null && trackIndex != -1 && isPlaylistActive() && 
				(playlist == null || playlist.getCurrentIndex() != trackIndex)) {
				shouldBeVisible = true;
			}
			
			if (currentVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				invalidate = true;
			}
			
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shared with buttonsView, whose click listener updateButtons swaps between this one and the
	 * pause listener.
	 */
	class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playWithMode(playMode);
		}
	}
	
	class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Requires a playlist that contains trackIndex. The playlist is handed to the service and
	 * marked active before the PLAY intent is sent, so the service resolves TRACK_INDEX against
	 * this playlist.
	 */
	private void playWithMode(PlayMode mode) {
		if (playlist != null && playlist.hasIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocal() || audioItem.isEmbedded() || audioItem.isRemoteOnly()) {
					// local or embedded files and live streams are always played directly
					Intent intent = new Intent("com.mivorio.dev638528.app722231.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev638528.app722231.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev638528.app722231.extra.PLAYER_TYPE", 2);
					
					// Playback starts at the current seek-bar progress. The same value is stored
					// for the file, so updateSavedProgress restores it if the screen is shown
					// again.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev638528.app722231.extra.SEEK_TO", seekTo);
					
					if (cacheService != null) {
						cacheService.putInt(audioItem.file, seekTo);
					}
					
					//show playing status in case audio comes up fast
					setStatusText(CacheItem.CacheStatus.PLAYING);
					
					startAndBind(intent);
				} else {
					if (!audioItem.isRemoteOnly() && audioItem.isDownloadable()) {
						if (cacheService != null) {
							if (cacheService.isDownloaded(audioItem.file)) {
								// file is already in the cache, play it from there
								Intent playOffline = new Intent("com.mivorio.dev638528.app722231.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playOffline.putExtra("com.mivorio.dev638528.app722231.extra.TRACK_INDEX", trackIndex);
								playOffline.putExtra("com.mivorio.dev638528.app722231.extra.PLAYER_TYPE", 2);

								int seekTo = getSeekPosition();
								playOffline.putExtra("com.mivorio.dev638528.app722231.extra.SEEK_TO", seekTo);

								cacheService.putInt(audioItem.file, seekTo); 
								
								// When the service's current item is this file and it is
								// streaming, the status reads STREAMING even though the file is
								// cached.
								boolean isCachingFile = false;
								if (audioService != null) {
									String audioUri = audioService.getCurrentItem().file;
									if (isCurrentFile(audioUri)) {
										if (audioService.isStreaming()) {
											isCachingFile = true;
										}
									}
								}
								if (isCachingFile) {
									setStatusText(CacheItem.CacheStatus.STREAMING);
								} else {
									setStatusText(CacheItem.CacheStatus.PLAYING);
								}
								
								startAndBind(playOffline);
							} else if (mode == PlayMode.STREAM) {
								Intent stream = new Intent("com.mivorio.dev638528.app722231.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								stream.putExtra("com.mivorio.dev638528.app722231.extra.TRACK_INDEX", trackIndex);
								stream.putExtra("com.mivorio.dev638528.app722231.extra.PLAYER_TYPE", 2);

								int seekTo = getSeekPosition();
								stream.putExtra("com.mivorio.dev638528.app722231.extra.SEEK_TO", seekTo);

								cacheService.putInt(audioItem.file, seekTo); 
								
								boolean isPlayingFile = false;
								if (audioService != null) {
									if (isCurrentFile(audioService.getCurrentItem().file)) {
										if (audioService.isPlayingLocal()) {
											isPlayingFile = true;
										}
									}
								}
								if (isPlayingFile) {
									setStatusText(CacheItem.CacheStatus.PLAYING);
								} else {
									setStatusText(CacheItem.CacheStatus.STREAMING);
								}
								
								startAndBind(stream);
							} else if (isStreamable(audioItem.file)) {
								// not cached and not streaming: download and play when finished
								if (audioItem.file != null && audioItem.file.length() > 0) {
									// The third argument to download is true, like AUTOPLAY in the
									// "download and play" context item, so the DOWNLOADED
									// broadcast later starts playback through
									// AudioCacheServiceReceiver.
									if (NetworkChecker.isAvailable()) {

										cacheService.putInt(audioItem.file, getSeekPosition());
										
										// A false return means the download could not be started,
										// and the user gets a long toast.
										if (!cacheService.download(audioItem.file, false, true)) {
											Toast.makeText(this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(
												this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whatever its track. isServiceOnCurrentTrack
	 * adds the requirement that the track index matches.
	 */
	private boolean isPlaylistActive() {
		boolean playlistActive = false;
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
			playlistActive = true;
		}
		return playlistActive;
	}
	
	/**
	 * Handles broadcasts from the audio service. State changes update the controls only when they
	 * concern this screen's player type and the shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev638528.app722231.broadcast.STATE_CHANGED".equals(action)) {
				String stateAsString = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.STATE");

				int audioServicePlayerType = intent.getIntExtra(
						"com.mivorio.dev638528.app722231.extra.PLAYER_TYPE", 0);

				
				AudioItem audioServiceAudioItem = intent.getParcelableExtra(
						"com.mivorio.dev638528.app722231.extra.CURRENT_ITEM");
				
				// The state counts as this screen's only when player type is 2, the playlist's
				// current index equals the shown track, and the broadcast item matches the
				// playlist's current item.
				boolean sameTrack = false;
				if (audioServicePlayerType == 2 && playlist != null) {
					if (audioServiceAudioItem != null) {
						if (playlist.getCurrentIndex() == trackIndex) {
							if (audioServiceAudioItem.matches(playlist.getCurrentItem())) {
								sameTrack = true;
							}
						}
					}
				}

				if (sameTrack) {					
					// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
					// null or unknown name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState
							.valueOf(stateAsString);
					
					updateButtons(playbackState == AudioService.PlaybackState.Playing);
					
					if (playbackState == AudioService.PlaybackState.Playing) {
						syncPlayback();
						stopBlinking();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								if (audioItem.isDownloadable()) {
									if (cacheService == null ||
											!cacheService.isDownloaded(audioItem.file)) {
									
										showStatus(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// Once playing begins, the service's current index may differ from the shown
					// one, so the goto item is refreshed.
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateGotoMenu();
					}
				} else {
					// A state for another track or player resets the controls to a stopped look,
					// so they never show another episode's progress.
					resetProgress();
					updateButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev638528.app722231.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for the shown file move the seek bar and are stored per file, so
				// leaving and returning resumes at the last reported position.
				String uri = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.FILE");
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra("com.mivorio.dev638528.app722231.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (cacheService != null) {
						cacheService.putInt(uri, position);
					}
				}
			} else if ("com.mivorio.dev638528.app722231.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to show for now playing text
			} else if ("com.mivorio.dev638528.app722231.broadcast.TRACK_CHANGED".equals(action)) {
				// The service moved to another track and the screen follows it. A -1 index changes
				// nothing, because showTrack ignores indexes that have no item.
				int track = intent.getIntExtra("com.mivorio.dev638528.app722231.extra.TRACK_INDEX", -1);
				if (track != trackIndex) {
					showTrack(track);
				}
			} else if ("com.mivorio.dev638528.app722231.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}				
			}
		}
	}

	/**
	 * Polls the service's position once a second while it plays this track. It reposts itself only
	 * while isPlaying is true, so pausing ends the loop until syncPlayback or a Playing state
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null) {
				return;
			}
			if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean sameTrack = false;
				if (playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (audioService.currentTrackIndex == trackIndex) {
							sameTrack = true;
						}
					}
				}
				if (sameTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The running flag keeps at most one blink post pending, however often this is called.
	 */
	private void startBlinking() {
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.delay);
				blinker.running = true;
			}
		}
	}

	/**
	 * Removes pending blink posts and forces the time visible, so it never stays hidden in the
	 * middle of a blink; nothing happens while the time view has not been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Flips on each run of the blink task, alternating the current time between VISIBLE and
	 * INVISIBLE.
	 */
	private boolean blinkOn;
	// blinks the current time while paused
	private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * The seek bar is looked up again because onStop clears the field. When the service has a
	 * duration and is on this track, its live position and duration are shown; otherwise the
	 * position saved in the cache for the shown file is used.
	 */
	private void syncPlayback() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean sameTrack = false;
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.currentTrackIndex == trackIndex) {
						sameTrack = true;
					}
				}
			}

			if (audioService.hasDuration() && sameTrack) {
				// The service's duration replaces the item duration that showTrack set, since the
				// service reports the decoded length.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (cacheService != null && audioItem != null) {
					int position = cacheService.getInt(audioItem.file);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Installed only once the audio service is bound. A user drag seeks the service only
			// when it is on this track; otherwise it just changes the saved start position, which
			// playWithMode reads through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean sameTrack = false;
							if (playlist != null) {
								if (playlist.isSamePlaylist(audioService.getPlaylist())) {
									if (audioService.currentTrackIndex == trackIndex) {
										sameTrack = true;
									}
								}
							}
							if (sameTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));

							if (cacheService != null) {
								cacheService.putInt(getCurrentFile(), progress);
							}
						}
					}
				}
			});

			// Pause is shown only when the service is playing this very track; playback of any
			// other track shows play.
			updateButtons(audioService.isPlaying() && sameTrack);
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons and points a tap on the button bar at the
	 * matching action, so the whole bar toggles playback.
	 */
	private void updateButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private int getSeekPosition() {
		int currentPos = 0;
		if (getSeekBar() != null) {
			currentPos = seekBar.getProgress();
		}
		return currentPos;
	}
	
	/**
	 * Without a bound cache, the status text is left unchanged.
	 */
	private void updateCacheStatus(String file) {
		if (cacheService != null) {
			setStatusText(cacheService.getItemType(file));
		}
	}

	/**
	 * STOPPED and READY give a blank status line; every other status shows the text from
	 * status.describe.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			if (status != CacheItem.CacheStatus.STOPPED &&
					status != CacheItem.CacheStatus.READY) { 
				statusText.setText(status.describe(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Returns "" when no valid track is shown. isCurrentFile also rejects empty input, so an empty
	 * or missing URI in a broadcast never matches.
	 */
	private String getCurrentFile() {
		return playlist != null && playlist.hasIndex(trackIndex) ? playlist.getItem(trackIndex).file : "";
	}
	
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 &&
				file.equals(getCurrentFile());
	}
	
	/**
	 * Applies only positive stored positions; 0 or a missing entry leaves the seek bar where it
	 * is.
	 */
	private void updateSavedProgress(String file) {
		if (cacheService != null) {
			int position = cacheService.getInt(file);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True only when the service holds this playlist and its current index is the shown track.
	 */
	private boolean isServiceOnCurrentTrack() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * startService keeps the audio service running beyond this binding. A bind is made only when
	 * none exists; otherwise the controls are synced at once, because onServiceConnected will not
	 * fire again.
	 */
	private void startAndBind(Intent serviceIntent) {
		startService(serviceIntent);

		if (!audioBound) {
			audioBindRequested = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		} else {
			syncPlayback();
		}
	}

	/**
	 * Acts only when the service is on this track. PAUSED is recorded for the file in the cache
	 * before the PAUSE intent is sent to the service.
	 */
	private void pausePlayback() {		
		if (audioService != null && playlist != null) {
			boolean sameTrack = false;
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.currentTrackIndex == trackIndex) {
					sameTrack = true;
				}
			}
			if (sameTrack) {
				if (cacheService != null) {
					cacheService.putItem(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
				}

				Intent intent = new Intent("com.mivorio.dev638528.app722231.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * The item ids 11 to 19 added here are the same ones handled in onContextItemSelected. No
	 * entries are added until both the cache and the playlist are available.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				// This branch covers a downloadable item that is not yet cached, where download,
				// cancel and stream choices apply.
				if (audioItem != null && audioItem.isDownloadable() && !cacheService.isDownloaded(getCurrentFile())) {
					// downloadable item that is not in the cache yet
					if (downloadEnabled && isStreamable(getCurrentFile())) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}

					if (isQueued(getCurrentFile())) {
						addMenuItem(menu, 13,
								R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused; this check is stricter than isStreamable.
					String file = getCurrentFile();
					boolean isStreamable = false;
					if (cacheService != null) {
						CacheItem.CacheStatus cacheStatus = cacheService.getItemType(file);
						if (cacheStatus != CacheItem.CacheStatus.STREAMING &&
								cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
								cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
								cacheStatus != CacheItem.CacheStatus.PLAYING &&
								cacheStatus != CacheItem.CacheStatus.PAUSED) {
							isStreamable = true;
						}
					}
					if (isStreamable) {
						addMenuItem(menu, 14,
								R.string.audio_context_menu_stream);
					}

					if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}

					if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				} else {
					if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered only after progress has moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (cacheService.isDownloaded(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	/**
	 * An id that is already in the menu is skipped, so repeated calls never add duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int itemCode, int stringId) {
		if (menu.findItem(itemCode) == null) {
			menu.add(Menu.NONE, itemCode, Menu.NONE, stringId);
		}
	}

	/**
	 * When the cache is unbound, download and delete are still carried out as intents to the cache
	 * service with the file URI; the AUTOPLAY extra mirrors the third argument of download.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = true;
		
		switch (item.getItemId()) {
		case 11:
			// download and play
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, true);
			} else {
				Intent intent = new Intent("com.mivorio.dev638528.app722231.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev638528.app722231.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev638528.app722231.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		// Seeks the service to 0 and zeroes the saved position of the playlist's current item,
		// which is the one the service plays. The seek bar is reset only when it shows that same
		// track.
		case 18:
			// rewind
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.putInt(audioItem.file, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isServiceOnCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case 12:
			// download
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev638528.app722231.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev638528.app722231.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev638528.app722231.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 16:
			// pause
			if (isServiceOnCurrentTrack()) {
				pausePlayback();
			}
			break;
		case 15:
			// play
			playWithMode(playMode);
			break;
		case 17:
			// stop
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev638528.app722231.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case 14:
			// stream
			playWithMode(PlayMode.STREAM);
			break;
		case 19:
			// delete
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev638528.app722231.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev638528.app722231.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;
		case 13:
			// cancel download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		default:
			processed = super.onContextItemSelected(item);
		}
		
		return processed;
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items, so later broadcasts can
	 * change their visibility without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected boolean isToolbarEnabled() {
    	return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The delete, download, rewind and stop entries repeat the matching context-menu actions, so
	 * both menus behave the same.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;

		// Handle item selection.
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev638528.app722231.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev638528.app722231.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.putInt(audioItem.file, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isServiceOnCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			handled = true;
			break;
		// Jumps the view to the playlist's current index; -1 means nothing is current and produces
		// a toast.
		case R.id.goto_current_track:
			if (playlist != null) {
				int current = playlist.getCurrentIndex();
				if (current != -1) {
					showTrack(current);
				} else {
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			} else {
				intent = new Intent("com.mivorio.dev638528.app722231.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev638528.app722231.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev638528.app722231.extra.AUTOPLAY", false);
				startService(intent);
			}
			handled = true;
			break;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			handled = true;
			break;
		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev638528.app722231.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			handled = true;
			break;
		// Builds "title (artist, album, date) file" and leaves out missing parts. With artist "A",
		// no album and a parseable date, the text is "title (A, formatted date) file". The date is
		// added only when DateParser accepts it.
		case R.id.share:
			String title = "";
			String activityTitle = getTitle().toString();

			
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean hasArtist = false;
					boolean hasAlbum = false;
					boolean hasDate = false;
					if (artist != null && artist.length() > 0) {
						hasArtist = true;
					}
					if (album != null && album.length() > 0) {
						hasAlbum = true;
					}
					if (date != null && date.length() > 0) {
						hasDate = true;
					}
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									title += ", " + DateUtils.formatDateTime(this,
											parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									title += ", " + DateUtils.formatDateTime(this,
											parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date parsedDate = DateParser.parse(date);
							if (parsedDate != null) {
								title += DateUtils
										.formatDateTime(
												this,
												parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}

					title += " ";
					title += audioItem.file;
				}

			} else {
				// Without a playlist, the shared text uses the activity title.
				title = activityTitle;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
					title));

			startActivity(intent);

			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Recomputes every visibility from scratch each time the menu is prepared. Goto-track needs
	 * matching playlists and a current index that is set and differs from the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null) {
				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int current = playlist.getCurrentIndex();
					gotoTrackItem.setVisible(samePlaylist && current != -1 &&
							current != trackIndex);
				} else {
					gotoTrackItem.setVisible(false);
				}
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && cacheService != null && playlist != null) {
			String file = getCurrentFile();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = false;
			if (audioItem != null) {
				if (audioItem.isDownloadable()) {
					if (!cacheService.isDownloaded(file)) {
						downloadable = true;
					}
				}
			}
			
			if (downloadItem != null) {
				if (downloadable && isStreamable(file)) {
					downloadItem.setVisible(true);
				} else {
					downloadItem.setVisible(false);
				}
			}
			
			if (cancelDownloadItem != null) {
				if (downloadable && isQueued(file)) {
					cancelDownloadItem.setVisible(true);
				} else {
					cancelDownloadItem.setVisible(false);
				}
			}
			
			if (deleteItem != null) {
				if (!downloadable && cacheService.isDownloaded(getCurrentFile())) {
					deleteItem.setVisible(true);
				} else {
					deleteItem.setVisible(false);
				}
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A reused instance takes the new intent through setIntent, so later getIntent calls in
	 * onStart see the new TRACK_INDEX. A missing index keeps the current episode.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// get index, if it is set, and update this
		if (intent != null) {
			setIntent(intent);

			Playlist loadedPlaylist = Podcast29904_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}

			int idx = intent.getIntExtra("TRACK_INDEX", -1);
			if (idx != -1) {
				showTrack(idx);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * -1 derives the tint from the toolbar theme attribute; if that attribute resolves to 0, the
	 * previous tint stays. Any other value is used directly as the tint.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarThemeAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0) {
				tintColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeFromResource(this, toolbarThemeAttrId));
			}
		} else {
			tintColor = color;
		}
		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(tintColor,	PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
	}

	/**
	 * A colour of -1 leaves the header backgrounds alone, but the tint is always applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int tintColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(tintColor);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Runs in this order: load the playlist, show the episode, read the play-mode preference, bind
	 * both services, register the receivers, then sync. The final syncPlayback does nothing until
	 * the audio service is bound, and onServiceConnected calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast29904_PlaylistManager.getLoadedPlaylist();
		}
		
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int idx = intent.getIntExtra("TRACK_INDEX", -1);
					if (idx != -1) {
						showTrack(idx);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The requested flag blocks a second bind when onStart runs again before the first
		// connection arrives.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev638528.app722231.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev638528.app722231.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev638528.app722231.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers exist only between onStart and onStop; a null field means none is registered.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev638528.app722231.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev638528.app722231.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev638528.app722231.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev638528.app722231.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev638528.app722231.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev638528.app722231.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev638528.app722231.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev638528.app722231.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev638528.app722231.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev638528.app722231.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev638528.app722231.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev638528.app722231.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev638528.app722231.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev638528.app722231.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev638528.app722231.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev638528.app722231.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev638528.app722231.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		
		syncPlayback();
	}

	/**
	 * Saves the cache under the same file name that was requested at bind time, or sends a
	 * SAVE_CACHE intent when the cache is unbound.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (cacheService != null) {
			cacheService.saveCache("Podcast29904_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev638528.app722231.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev638528.app722231.extra.FILENAME", "Podcast29904_cache.dat");
			startService(intent);
		}
		
		// Clearing the service fields makes every later call take its no-service path until the
		// next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are dropped, so the next lookups call findViewById again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Reports downloader progress, cancellation and errors, but only for the shown episode's file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev638528.app722231.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						long progress = intent.getLongExtra("com.mivorio.dev638528.app722231.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev638528.app722231.extra.TOTAL_BYTES", 0);
						if (total > 0) {
							showStatus(TimeFormatter.formatBytesProgress(
									context, progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize)));
							// Byte counts pass through toProgressUnits before reaching the
							// int-based ProgressBar. The bar hides once progress reaches the
							// total, and with a total of 0 or less only the byte count is shown.
							int progressUnits = TimeFormatter.toProgressUnits(progress);
							int totalUnits = TimeFormatter.toProgressUnits(total);
							if (downloadProgress == null) {
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalUnits);
								downloadProgress.setProgress(progressUnits);
								downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
							}
						} else {
							showStatus(TimeFormatter.formatBytesWith(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev638528.app722231.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev638528.app722231.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String msg = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							showStatus(context.getString(R.string.error_message, msg));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {	
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Handles cache-service broadcasts; apart from LOADED, each one is ignored unless its FROM_URI
	 * or FILE is the shown episode's file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev638528.app722231.AudioCache.broadcast.LOADED".equals(action)) {
				String source = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.FILENAME");
				// Only the LOADED broadcast for this screen's own cache file refreshes the menus,
				// because the service may also load other files.
				if (source != null && source.equals("Podcast29904_cache.dat")) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev638528.app722231.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev638528.app722231.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.mivorio.dev638528.app722231.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						
						updateMenuItems();
						
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev638528.app722231.extra.AUTOPLAY", false);
						
						// With AUTOPLAY set, the finished download starts playback right away,
						// after PLAYING is recorded for the file.
						if (autoplay) {
							Intent play = new Intent("com.mivorio.dev638528.app722231.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							
							//prematurely set status text to playing - it may get reset
							setStatusText(CacheItem.CacheStatus.PLAYING);
							
							if (fromUri != null && cacheService != null) {
								if (playlist != null) {
									int position;
									// -1 marks an unbound audio service; in that case only the
									// status is stored and the file's saved position is kept.
									if (audioService != null) {
										position = audioService.getPosition();
									} else {
										position = -1;
									}
									if (position != -1) {
										cacheService
											.putTypedInt(
												fromUri,
												position,
												CacheItem.CacheStatus.PLAYING);
									} else {
										cacheService.putItem(fromUri, 
												CacheItem.CacheStatus.PLAYING);
									}
								}
							}
							
							// The PLAY intent carries no SEEK_TO, unlike the intents in
							// playWithMode.
							play.putExtra("com.mivorio.dev638528.app722231.extra.TRACK_INDEX", trackIndex);
							play.putExtra("com.mivorio.dev638528.app722231.extra.PLAYER_TYPE", 2);
							startAndBind(play);
						} else {
							setStatusText(CacheItem.CacheStatus.DOWNLOADED);
							
							if (fromUri != null && cacheService != null) {
								if (playlist != null) {
									int position;
									if (audioService != null) {
										position = audioService.getPosition();
									} else {
										position = -1;
									}
									if (position != -1) {
										cacheService
											.putTypedInt(
												fromUri,
												position,
												CacheItem.CacheStatus.DOWNLOADED);
									} else {
										cacheService.putItem(fromUri, 
												CacheItem.CacheStatus.DOWNLOADED);
									}
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev638528.app722231.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						showStatus(context.getString(R.string.status_deleted));
						
						// "Deleted" stays visible for 4.5 seconds. The status is then recomputed
						// from the audio service, or from the cache when the service is idle or
						// unbound.
						if (handler != null) {
							// restore the normal status text after a while
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheStatus.PAUSED);
										} else if (cacheService != null) {
											setStatusText(cacheService.getItemType(getCurrentFile()));
										}
									} else if (cacheService != null){
										setStatusText(cacheService.getItemType(getCurrentFile()));
									}

									updateMenuItems();
								}
							}, 4500);
						}
						
						Toast.makeText(Podcast29904_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev638528.app722231.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev638528.app722231.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String msg = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							showStatus(context.getString(R.string.error_message, msg));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev638528.app722231.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String status = intent.getStringExtra("com.mivorio.dev638528.app722231.extra.STATUS");
						if (status != null) {
							// The STATUS extra must name a CacheStatus constant; Enum.valueOf
							// throws on an unknown name.
							setStatusText(CacheItem.CacheStatus.valueOf(status));
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Writes raw text, such as buffering or byte progress, where setStatusText would write a
	 * described CacheStatus.
	 */
	private void showStatus(String status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Returns the cache's status for the file unless it is NONE or the cache is unbound. For
	 * example, DOWNLOADED is returned as is, while NONE with a default of PLAYING gives PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheState(String file, 
			CacheItem.CacheStatus defaultState) {
		CacheItem.CacheStatus status;
		if (cacheService != null) {
			status = cacheService.getItemType(file);
		} else {
			status = CacheItem.CacheStatus.NONE;
		}
		if (status == CacheItem.CacheStatus.NONE) {
			status = defaultState;
		}
		return status;
	}
}
