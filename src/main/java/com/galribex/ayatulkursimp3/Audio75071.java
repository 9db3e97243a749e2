/*
 * Runs an audio player screen that shows a playlist, drives playback through a bound audio
 * service, and offers per-track actions such as set as ringtone, notification or alarm sound,
 * share, download, cache management and track info. The playlist comes from one of three sources:
 * the playlist manager service's in-memory copy, an asynchronous load or expansion by that
 * service, or the bundled resource arrays. onStart binds the player and cache services and
 * registers local broadcast receivers, and the connection callbacks reconcile this activity's
 * playlist with the service's and start any requested auto-play. The receivers then keep the
 * controls and list in step with player state and swap in newly loaded or expanded playlists, and
 * onStop saves, unbinds and unregisters. Several multi-step flows share fields across callbacks:
 * the permission request code and track index, the auto-play flags, the refresh flags and the
 * pending track-info item.
 */
package com.galribex.ayatulkursimp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The click, track-selected and track-context interfaces let the playlist adapter report row taps
 * and long-presses back here, so list rows and the media buttons reach the same playTrack and
 * context-menu logic.
 */
public class Audio75071 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.OnTrackContextListener {

	/**
	 * Launch-intent extra naming a track index to start playing once the player service is
	 * connected; onCreate reads it with a default of -1, meaning no specific track.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * When the launch intent carries true here, onCreate leaves autoPlayPending false, so
	 * reopening the screen this way does not start track 0.
	 */
	private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * set-as-sound action that was waiting for that permission.
	 */
	private static final int REQ_CODE_WRITE_SETTINGS = 50;

	private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

	/**
	 * The same file name goes into load, save and expand intents, so all three playlist manager
	 * actions work on one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio75071_playlist.json";

	// Intent extras
	private static final String EXTRA_TRACK_INDEX = "com.galribex.ayatulkursimp3.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.galribex.ayatulkursimp3.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.galribex.ayatulkursimp3.extra.FROM_URI";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.galribex.ayatulkursimp3.PlaylistManager.extra.FILENAME";

	// Keys for preferences
	private static final String PREFS_NAME = "com.galribex.ayatulkursimp3.AudioActivity";
	/**
	 * Both mode keys store an enum constant's name(); getRepeatMode and getShuffleMode turn it
	 * back with valueOf, so renaming an enum constant makes older stored values unreadable.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	// Keys for icicles (savedInstanceState)
	private static final String ICICLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Holds lastFetchedHtml across recreation so isDifferentHtml can still compare against it
	 * afterwards.
	 */
	private static final String ICICLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String ICICLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String ICICLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String ICICLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String ICICLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String ICICLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String ICICLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String ICICLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String ICICLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	/**
	 * Saves refreshPending so a refresh animation requested before the menu existed still starts
	 * after the activity is recreated.
	 */
	private static final String ICICLE_PROGRESS_PENDING_ACTION = "StartProgressWhenActionReady";
	private static final String ICICLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * Saves whether the playlist is manager-built, which onStop and onRestart check before saving
	 * or reloading it.
	 */
	private static final String ICICLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String ICICLE_STATUS_TEXT = "StatusText";

	/**
	 * Ids for the legacy showDialog mechanism: onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills it every time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static AndromoActivity.CompatHelper compatHelper = new AndromoActivity.CompatHelper();

	// Playlist
	private Playlist playlist;
	/**
	 * Position of this class in the activity_000_classes array, found once in onCreate; it stays
	 * -1 when no entry matches and is passed to ActivityTitles.getTitle for the share fallback
	 * text.
	 */
	int activityIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist is built by the playlist manager service rather than from bundled
	 * resource arrays; only then does onStop save it and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;

	// Permissions
	private static final int SET_RINGTONE_PERMISSIONS = 1;
	/**
	 * These three codes serve both as set-as-sound selectors and as requestPermissions request
	 * codes, so onRequestPermissionsResult can switch on the same values.
	 */
	private static final int SET_NOTIFICATION_SOUND_PERMISSIONS = 2;
	private static final int SET_ALARM_SOUND_PERMISSIONS = 3;
	/**
	 * The pending set-as-sound action and its track, kept alive across the rationale dialog, the
	 * system settings screen and the permission callback; -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	// Stream mode
	private StreamMode streamMode = StreamMode.STREAM;

	// Activity lifecycle
	private boolean retainingInstance;
	/**
	 * True on a fresh launch not opened from the notification; refreshPlaylistView or
	 * onServiceConnected clears it once it has decided whether to start track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent; reset to -1 after it is played, or after it was skipped
	 * because something else was playing.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	// Current track info (optional)
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be visible; both dialog buttons and cancel
	 * clear it, and it is saved so the dialog is refilled after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is set before showing the progress dialog, read in
	 * onPrepareDialog, saved in instance state so the fetch can restart, and cleared when results
	 * arrive or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	MetadataTask metadataTask;
	/**
	 * Compared with a track URI in isDifferentHtml; volatile because metadata tasks may touch
	 * state off the main thread.
	 */
	volatile String lastFetchedHtml;
	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity;
	 * metadata callbacks post through it before touching dialogs.
	 */
	private final Handler handler = new Handler();

	// Refresh action
	private MenuItem refreshActionItem;
	/**
	 * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
	 * starts the animation and clears it.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is set only for
	 * manager-built playlists.
	 */
	private boolean needRefresh;

	// Player UI
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle; refreshPlayerUi and the receiver compare it against the
	 * no_track string to decide whether to overwrite it.
	 */
	private String statusText;

	// Music control colors
	private int primaryColor = -536870913;
	private int iconTint = -536870913;

	// Audio service
	private AudioService audioService;
	/**
	 * serviceBound means a connection has been delivered; bindRequested means bindService was
	 * called and onStop still owes an unbindService, even if the connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Only ever cleared here, when the cache service disconnects.
	 */
	private ServiceHandle serviceHandle;

	// Broadcast receivers, etc
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	// Cache sync task
	private CacheSyncTask cacheSyncTask;

	// Enabling/disabling certain pieces of the activity
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * A single Toast is reused, so a rapid series of mode changes replaces the visible message
	 * instead of queueing several.
	 */
	private Toast toast = null;
	private int toolbarColor;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                                     IBinder service) {
			// The binder exposes the service through serviceRef; the null check below covers the
			// case where it yields no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before playlist reconciliation, so the controls first reflect whatever the
			// service is already doing.
			refreshPlayerUi();

			if (audioService != null) {
				// When the service sits paused on this activity's playlist, the elapsed time
				// starts blinking to mark the pause.
				if (isCurrentPlaylistLoaded() &&
						(audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
					startBlink();
				}

				// See if we need to switch from one playlist to another
				if ((playlist != null) && (audioService != null)) {
					Playlist dataSourcePlaylist = audioService.getPlaylist();
					// The service has nothing loaded, so it takes this activity's playlist from
					// the start with no resume position and no automatic resume.
					if ((dataSourcePlaylist == null) ||
							(dataSourcePlaylist.getCount() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
					} else {
						// When both playlists count as the same one, the activity adopts the
						// service's object so that both share one instance, and the adapter is
						// rebound to it so its current index and states match the player.
						if (playlist.isSamePlaylist(dataSourcePlaylist)) {
							// The playlists are considered "identical"
							// so now we need to switch over to this
							// new playlist
							playlist = dataSourcePlaylist;
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(dataSourcePlaylist);
							}
						}
					}

					// Auto-play happens only after the playlist has been settled above; an
					// explicit track wins over the generic pending flag, and both are cleared so a
					// later reconnection does not replay.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// The indicators are drawn from the persisted modes, which hold even when no playlist
			// exists yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference and bindRequested
			// stays set, so onStop still calls unbindService.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                                     IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Switch the cache service over to this activity's cache file
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!cacheFilename.equals(audioCacheService.currentFile)) {
						if ((audioCacheService.currentFile == null) || (audioCacheService.currentFile.length() <= 0)) {
							audioCacheService.setCurrentFile(cacheFilename, true);
						} else {
							audioCacheService.saveCache(audioCacheService.currentFile);
							audioCacheService.unloadCache(audioCacheService.currentFile);
							audioCacheService.setCurrentFile(cacheFilename, false);
						}
					}
				} else {
					audioCacheService.setCurrentFile(cacheFilename, false);
				}
			}

			// If there is a different version of the cache from the
			// old direct download implementation, merge it into the
			// current cache
			String oldCacheFilename = "Audio75071_cache.dat";
			if ((oldCacheFilename.length() > 0) &&
					!AudioCacheService.isNotFound(audioCacheService, oldCacheFilename) &&
					!oldCacheFilename.equals(audioCacheService.currentFile)) {
				Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				loaderIntent.putExtra("com.galribex.ayatulkursimp3.extra.FILENAME", oldCacheFilename);
				loaderIntent.putExtra("com.galribex.ayatulkursimp3.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(loaderIntent);
			}

			// A fresh sync task runs on every cache connection and reconciles cache entries with
			// files on disk and with the player; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio75071.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Clears the cache flag and the service handle; audioCacheService itself keeps its
			// reference.
			serviceHandle = null;
		}
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible. startBlink and stopBlink
	 * post and remove this runnable through the scheduler's handler, and stopBlink leaves the view
	 * visible.
	 */
	private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
		private boolean visible = false;

		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(visible ?
						View.VISIBLE : View.INVISIBLE);

				visible = !visible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays and reposts itself only while isPlaying is
	 * true, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int p = audioService.getCurrentPosition();
					// A position of -1 means the service has none; SeekBar clamps the negative
					// progress to its minimum, and the label shows 0:00.
					if (p != -1) {
						seekBar.setProgress(p);
						setCurrentTime(TimeFormat.format(p));
					} else {
						seekBar.setProgress(p);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// 1 second from now
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Named preferences shared by the repeat and shuffle modes; this is a separate store from
	 * getPreferences, which holds the list scroll position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * SEQUENTIAL and unknown modes reset the plain shuffle icon tinted with iconTint; SHUFFLE
	 * keeps the current drawable and tints it with primaryColor to mark it as active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconTint;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS first sets a filter from the theme's
	 * colorPrimary, which the final setColorFilter then replaces with primaryColor; OFF and
	 * unknown modes use iconTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconTint;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is set on both the activity's playlist and the service's playlist, because the
	 * service may hold a different object or none; the activity copy matters when no service is
	 * connected.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		// Set the shuffle mode on the activity's current playlist,
		// in case this activity is not connected to a player service.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Re-shuffle the tracks
				playlist.shuffle();
			}
		}

		// Set the shuffle mode on the player service's persistent
		// playlist (if connected), to save in preferences.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Re-shuffle the tracks
				boolean preserved = false;
				// To keep one shuffle order, the activity's order is copied when the service
				// playlist is empty or has the same size. For example, with 10 shuffled activity
				// items and 10 service items the order is copied; with 12 service items the
				// service reshuffles on its own.
				if ((playlist != null) &&
						(playlist.shuffleOrder != null) &&
						((servicePlaylist.items == null) ||
								(servicePlaylist.items.size() == 0) ||
								(playlist.shuffleOrder.size() == servicePlaylist.items.size())
						)
						) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					preserved = true;
				}

				if (!preserved) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// commit writes synchronously, so getShuffleMode, which reads this preference first, sees
		// the new mode right away.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * The service is told through setRepeatMode, the local playlist gets the field directly, and
	 * the stored preference is what getRepeatMode reads back afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared toast is created once with an empty
	 * text, then updated and shown.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A defaultColor of -1 means the color comes from the toolbar theme's primary text color; if
	 * no toolbar theme is set, primaryColor keeps its previous value. iconTint starts as
	 * primaryColor and becomes the theme's secondary text color when a toolbar theme exists.
	 */
	private void applyToolbarColors(int defaultColor) {
		if (defaultColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = defaultColor;
		}

		iconTint = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		// Play, pause, previous, next, title and time labels take primaryColor, while the shuffle
		// and repeat indicators take the dimmer iconTint, matching how updateShuffleIndicator and
		// updateRepeatIndicator mark inactive modes.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

	}

	/**
	 * The time label is looked up lazily and cached; unlike titleView and seekBar, onStop does not
	 * clear this cache.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}


	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Request to set the track as a sound (ringtone, notification, or
	 * alarm sound), asking for the storage permission first if needed.
	 */
	private void requestSetAsSound(int setRequestCode, int trackIndex) {
		// Stored first so the rationale dialog, the permission result or a later pass through
		// onActivityResult knows which action and track to resume.
		permissionRequestCode = setRequestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(Audio75071.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission to save the file is required
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user first; the permission
				// is requested if the user agrees.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// OK
										ActivityCompat.requestPermissions(Audio75071.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
				// The flow continues in the dialog listener above, and from there in
				// onRequestPermissionsResult; nothing is set yet.
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					setRequestCode);
			// The result arrives in onRequestPermissionsResult under the same request code, which
			// then starts the set-ringtone service.
			return;
		}

		// Permission to save the file has already been granted.
		switch (setRequestCode) {
			case SET_RINGTONE_PERMISSIONS:
				startSetRingtoneService(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND_PERMISSIONS:
				startSetRingtoneService(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_SOUND_PERMISSIONS:
				startSetRingtoneService(trackIndex,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;

		}

		// Clears the pending action once it has been handled; unknown codes fall through and are
		// cleared the same way.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Show a title string as appropriate for the audio service's status.
	 */
	private void setTrackTitle(String title) {
		// Keeps the text in statusText even when the view is missing, so it can be saved in
		// instance state and restored in onCreate.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// First fully visible row; -1, which is returned when no row is fully visible, is
			// stored as 0 so refreshPlaylistView scrolls to the top.
			int firstVisiblePosition = layoutManager.
					findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex",
							firstVisiblePosition);

					if (playlist != null) {
						// Player state and current index are stored next to the scroll position in
						// the activity's own preferences.
						prefsEditor.putString("playerState",
								playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The stored name wins, defaulting to OFF when none is stored; the playlist, service and OFF
	 * fallbacks below run only if prefs is null. valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		// See if we have a persisted default repeat mode set
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.
					valueOf(prefs.getString(PREF_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					// If no player service instance is available, use the "off" state
					result = Playlist.RepeatMode.OFF;
				}
			}
		}

		return result;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		// See if we have a persisted default shuffle mode set
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.
					valueOf(prefs.getString(PREF_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					// If no player service instance is available, use the "sequential" state
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return result;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing the dialog by other means goes to the cancel listener.
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
						.setPositiveButton(android.R.string.ok, listener);
		// Cancel button
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when the service is playing this activity's playlist; playing
		// another playlist still shows Play here. Exactly one of the two buttons is visible after
		// this method.
		boolean playingThisAudio = playing && isCurrentPlaylistLoaded();

		// Show "Pause" while this activity's playlist is playing,
		// otherwise show "Play".
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingThisAudio) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingThisAudio) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a connected service and a local playlist that isSamePlaylist considers equal
	 * to the service's.
	 */
	private boolean isCurrentPlaylistLoaded() {
		return
				(audioService != null) &&
						(playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// Moves the local cursor first, so the list reflects the selection even when no
			// service is connected.
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is looked up through the adapter's playlist, which may be a different object
		// from this.playlist; with no adapter or no item, nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem selectedItem = null;
		if ((adapter != null) && (adapter.playlist != null)) {
			selectedItem = adapter.playlist.getItem(trackIndex);
		}

		if (selectedItem != null) {
			if (audioService != null) {
				// The service gets this playlist with a zeroed resume position and auto-resume
				// off, so the chosen track starts from its beginning.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);

				// Ask the service to play the selected track
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				serviceIntent.putExtra(EXTRA_TRACK_INDEX,
						trackIndex);
				startService(serviceIntent);

				// Clearing the cached title view makes refreshPlayerUi replace the title with the
				// service's now-playing text, even if an older status is still set.
				titleView = null;

				// Starting the service alone does not give this activity a reference to it, so a
				// bind is requested when none exists; onServiceConnected then refreshes the UI.
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	private static String getEventName() {
		// Gives "audio_event" for the current type string.
		return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	private boolean canWriteSettings() {
		boolean result = true;

		// WRITE_SETTINGS needs an explicit grant only from API 23 on; earlier versions report
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Check if the device running the activity includes cellular radio.
	 *
	 * @return Returns true if the device contains cellular radio, false
	 * if there is no cellular radio (e.g. it is a Wifi-only tablet, not
	 * a phone).
	 */
	private boolean hasCellularRadio() {
		boolean result = false;

		// A phone type of PHONE_TYPE_NONE means no cellular radio; this controls whether the
		// ringtone option is offered and whether a ringtone may be set.
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			if (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				result = true;
			}
		} else {
			// If there is no access to the telephony manager,
			// just assume we have cellular radio capabilities.
			result = true;
		}

		return result;
	}

	/**
	 * Asks the user whether to open Android's settings page to
	 * enable WRITE_SETTINGS permission (needed to set the ringtone)
	 */
	private void requestWriteSettings(int setRequestCode, int trackIndex) {
		// Records the pending action before showing the dialog, because the settings screen
		// returns through onActivityResult, which then resumes via requestSetAsSound.
		permissionRequestCode = setRequestCode;
		permissionTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// OK
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// A package: URI opens the write-settings page for this app only.
								intent.setData(Uri.parse("package:com.galribex.ayatulkursimp3"));
								startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}

					}

				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	private void startRefreshAnimation() {
		if (refreshActionItem != null) {
			// Swaps the menu item's view for a progress layout; when the item does not exist yet,
			// the flag lets onCreateOptionsMenu start the animation later.
			android.support.v4.view.MenuItemCompat.setActionView(refreshActionItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			// The menu isn't ready yet; start the animation once it is
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshActionItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshActionItem, null);
		}
		// Always cleared, so an animation stopped before the menu existed does not start once the
		// menu appears.
		refreshPending = false;
	}

	private void expandPlaylist() {
		// Asks the playlist manager service to rebuild the playlist from the track resource arrays
		// and to save it afterwards. The outcome arrives as a PLAYLIST_EXPANDED or ERROR
		// broadcast, where PlaylistManagerReceiver adopts the playlist and stops the animation.
		Intent playlistIntent = new Intent("com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio75071_PlaylistManager.class);

		// Create playlist object
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The id and class name here match those used in onCreate's resource-built playlist, which
		// lets isSamePlaylist treat the two as the same list.
		builder.id = "Audio75071/playlist_505143_504518_75071";
		builder.loadStrategy = Playlist.LoadStrategy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		// Pre-load some data into the playlist manager
		Audio75071_PlaylistManager.setCurrentPlaylist(builder.build());

		// Start play list service
		playlistIntent.putExtra("com.galribex.ayatulkursimp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio75071_track_files);

		playlistIntent.putExtra("com.galribex.ayatulkursimp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio75071_track_titles);

		playlistIntent.putExtra("com.galribex.ayatulkursimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio75071_track_descriptions);

		playlistIntent.putExtra("com.galribex.ayatulkursimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio75071_track_types);

		playlistIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
				PLAYLIST_FILENAME);

		playlistIntent.putExtra("com.galribex.ayatulkursimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		// Start refresh button animation
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		int scrollPosition = 0;

		// Without a recycler view nothing is shown and auto-play is not attempted either.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later given replacement playlists, which keeps the same
		// adapter and layout manager in use.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Retrieve list view position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the row saved by savePlaylistState, defaulting to the top.
			scrollPosition = prefs.getInt("listIndex",
					0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}

		// Auto-play needs a connected service; if it is missing, the flags stay set and
		// onServiceConnected handles them instead.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				// A specific track was requested to auto-play. Play it if
				// the player is stopped, or paused on another playlist.
				boolean currentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				// The requested track plays only if the player is stopped, or paused on a
				// different playlist; a pause on this same playlist is left alone and the request
				// is dropped.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				// Nothing was requested, so the method returns without changing autoPlayPending,
				// which is already false.
				return;
			} else {
				boolean currentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
			}

			// Both auto-play paths end here, so the request is consumed whether or not playback
			// started.
			autoPlayPending = false;
		}

	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager service to read the saved playlist file. PLAYLIST_LOADED
		// adopts the result, and PLAYLIST_NOT_LOADED falls back to expandPlaylist; onCreate passes
		// 0 instead of a day while track info is being shown or fetched.
		Intent playlistIntent = new Intent("com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.action.LOAD",
				null, this, Audio75071_PlaylistManager.class);

		playlistIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
				PLAYLIST_FILENAME);

		playlistIntent.putExtra("com.galribex.ayatulkursimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(playlistIntent);
	}

	/**
	 * Null input counts as not different; otherwise this is a plain string inequality against
	 * lastFetchedHtml.
	 */
	private boolean isDifferentHtml(String newHtml) {
		// If the HTML content for a track's URI is identical to the HTML
		// content for the previously displayed track info, we can just
		// re-show the info.
		return
				(newHtml != null) &&
						(!newHtml.equals(lastFetchedHtml));
	}

	/**
	 * Resolves the name against the cache map's directory; an empty or null name, or no connected
	 * cache service, gives false.
	 */
	private boolean cachedFileExists(String filename) {
		return (audioCacheService != null) &&
				(filename != null) &&
				(filename.length() > 0) &&
				new File(audioCacheService.cacheMap.getDirectory(), filename).exists();
	}

	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		// Setting a sound requires mounted external storage; otherwise a toast names the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				// An out-of-range index leaves item null, which leads to the could-not-get-item
				// toast below.
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null) {
				// Live streams cannot become sounds, and a ringtone is refused on devices without
				// cellular radio; notification and alarm sounds are still allowed there.
				if (item.trackType.isLiveStream()) {
					// Don't allow user to set a live stream as sound
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSetAsTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else if (!hasCellularRadio() &&
						(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					// Don't allow user to set audio as ringtone on Wifi-only
					// tablet or other device with no phone
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();

				} else {
					// The service receives the item, the playlist's audio folder and the
					// RingtoneManager type; its outcome comes back as a broadcast that
					// SetRingtoneReceiver listens for.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.galribex.ayatulkursimp3.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.galribex.ayatulkursimp3.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					setRingtoneIntent.putExtra("com.galribex.ayatulkursimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(setRingtoneIntent);

				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSetAsTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Fills the track info fields from a stream's metadata.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastInfo;
		// empty() acts as a sentinel compared by reference, so only real metadata builds the
		// status block.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			// The song title is appended after a blank line. For example, item "Radio" with song
			// "Track" gives "Radio", newline, newline, "Track"; with no song title just "Radio" is
			// used.
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
					item.title + newline + newline + metadata.getSongTitle() :
					item.title;
			// Builds five lines for online state, current and unique listeners, peak, maximum and
			// bitrate, in that order, each from a formatted string resource.
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.online != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showStreamTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Cleared before posting, so a save of instance state made in between no longer records
		// the fetch as pending.
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Posted to the main-thread handler because this can be called from a metadata task's
			// callback; the progress dialog is removed before the info dialog is shown.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands a newly loaded playlist over to the audio service, keeping
	 * the service's current track selected in it.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The ten-field comparison below decides whether the activity's playlist already
				// matches the service's; when both fields hold the same object, identical stays
				// true and the index search is skipped.
				Playlist.prepareCompare();
				Playlist current = playlist;
				boolean identical = true;
				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(servicePlaylist.className, current.className)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.loadStrategy, current.loadStrategy)
								|| !ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.source, current.source)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.lastModified, current.lastModified)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							identical = false;
						}
					} else {
						identical = false;
					}
				}

				if (!identical) {
					// When the service is on an unrelated playlist, nothing is changed at all, not
					// even the service's playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's own index is kept when it still points at the item being
					// played; otherwise the new playlist is searched, first by equals and then by
					// a case-insensitive URI match.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							// Look for the same item in the new playlist
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								// Example: the service is playing an item with URI A at index 3,
								// and the reloaded list holds it at index 5, so index becomes 5
								// and the new playlist's cursor moves there.
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}

							// Otherwise look for an item with the same URI
							if (index == -1) {
								String uri = currentItem.uri;
								if ((newPlaylist.items != null) && (uri != null)) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					// The found index is applied only when the new playlist accepts it as valid;
					// the service's player state is copied either way.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// The service receives the new playlist even when it had none before, with a zeroed
			// resume position.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/*===========================================================================*
	 * Overrides
	 *===========================================================================*/

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio75071_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only under the material style.
		return compatHelper.isStyle(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == REQ_CODE_WRITE_SETTINGS) {
			// The user has come back from the settings screen; a grant resumes the stored action
			// through requestSetAsSound, which may still ask for storage permission.
			if (canWriteSettings()) {
				// The user just came back to the player with WRITE_SETTINGS permission,
				// so we can go ahead and set the ringtone now if we know which track to set as ringtone.
				if ((permissionRequestCode != -1) &&
						(permissionTrackIndex != -1)) {
					requestSetAsSound(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				// The user came back to the player without enabling WRITE_SETTINGS
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		/*
		 * Media button onClick handlers
		 */
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist each time and starts at the playlist's
					// current index, or 0 without a playlist; unlike playTrack it does not bind.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					// Service does the playing from the playlist (as specified by
					// the track index extra).
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					serviceIntent.putExtra(EXTRA_TRACK_INDEX,
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(serviceIntent);

					// Analytics event details (results unused)
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When this playlist is in the player, the service moves to the previous track;
				// otherwise only the local cursor moves and the list is redrawn, without playing
				// anything.
				if (isCurrentPlaylistLoaded()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

				}
			} else if (id == R.id.next) {
				// Mirrors the previous branch, moving forward with a MANUAL advance reason when
				// the player is on another playlist.
				if (isCurrentPlaylistLoaded()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// Switch to SHUFFLE
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					// Switch to SEQUENTIAL
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle repeat mode, repeating through ALL of the
				// possible repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
					case OFF:
						// Switch to ONE_TRACK
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						// Switch to OFF
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						// Switch to ALL_TRACKS
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
				}


			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// populateTrackContextMenu puts the track position into the item id and the action into
		// the group id; an id of -1 is not a track action and goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case 1:
				// Set as ringtone
				if (ringtoneAllowed) {
					// Setting a sound needs WRITE_SETTINGS first; requestSetAsSound then deals
					// with storage permission, while requestWriteSettings detours through the
					// system settings screen and resumes in onActivityResult.
					if (canWriteSettings()) {
						requestSetAsSound(SET_RINGTONE_PERMISSIONS, position);
					} else {
						requestWriteSettings(SET_RINGTONE_PERMISSIONS, position);
					}
				}
				return true;
			case 2:
				// Set as notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(SET_NOTIFICATION_SOUND_PERMISSIONS, position);
					} else {
						requestWriteSettings(SET_NOTIFICATION_SOUND_PERMISSIONS, position);
					}
				}
				return true;
			case 3:
				// Set as alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(SET_ALARM_SOUND_PERMISSIONS, position);
					} else {
						requestWriteSettings(SET_ALARM_SOUND_PERMISSIONS, position);
					}
				}
				return true;
			case 4:
				// Share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The share text uses the track's title, details and public URI; the
							// activity-title sentence is used only when formatting gives an empty
							// string.
							String trackDesc = formatTrackDescription(audioItem);
							if (trackDesc.length() == 0) {
								trackDesc = getString(R.string.listening_to,
										ActivityTitles.getTitle(this, activityIndex));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDesc);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only remote, non-live tracks can be downloaded; other items leave the menu
					// action doing nothing.
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						// A fresh request code per PendingIntent keeps this autoplay intent from
						// replacing one created earlier for another track.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.galribex.ayatulkursimp3.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, position);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.galribex.ayatulkursimp3.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.galribex.ayatulkursimp3.extra.PLAYLIST_MANAGER_PREFIX",
								Audio75071_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.galribex.ayatulkursimp3.extra.TITLE", title);
						}
						// A second PendingIntent that reloads the saved playlist travels inside
						// the play intent, together with the playlist id and manager prefix.
						Intent loadIntent = Audio75071_PlaylistManager.createLoadIntent(this,
								PLAYLIST_FILENAME);
						playIntent.putExtra("com.galribex.ayatulkursimp3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service downloads directly and is handed the autoplay
						// intent; otherwise a DOWNLOAD intent with the same autoplay extras starts
						// it.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.galribex.ayatulkursimp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							downloadIntent.putExtra("com.galribex.ayatulkursimp3.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.galribex.ayatulkursimp3.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(downloadIntent);
						}

						// Analytics event details (results unused)
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						// Same routing as download-and-play, but without the autoplay intent.
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.galribex.ayatulkursimp3.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						downloadIntent.putExtra("com.galribex.ayatulkursimp3.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;
			case 13:
				// Cancel download
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String uri = audioItem.uri;
						if ((audioCacheService.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
							CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
							// A cancel is sent only for entries that are queued or downloading; it
							// goes to FileDownloader with the URI, the current time and the active
							// cache file name.
							if ((status == CacheItem.Status.QUEUED) ||
									(status == CacheItem.Status.DOWNLOADING)) {
								Intent cancelIntent = new Intent("com.galribex.ayatulkursimp3.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra(EXTRA_FROM_URI, uri);
								cancelIntent.putExtra("com.galribex.ayatulkursimp3.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.galribex.ayatulkursimp3.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFile);
								audioCacheService.startService(cancelIntent);
							}
						}
					}
				}
				return true;
			case 14:
			case 15:
				// Play
				playTrack(position);

				// Analytics event details (results unused)
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case 17:
				// Stop
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case 18:
				// Restart from the beginning
				if ((audioService != null) && (playlist != null)) {
					boolean handled = false;
					// For the current track, the service seeks to 0 and the cached resume position
					// is zeroed; for any other track, only the cached position is zeroed, which
					// needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The bound cache service deletes directly; otherwise a DELETE intent
						// carries the URI.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.galribex.ayatulkursimp3.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						startService(deleteIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		/* Set the toolbar title */
		setToolbarTitle(R.string.Audio75071_activity_title);

		/*
		 * Set up listeners for media buttons, playlist track clicks
		 */
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The stub is inflated before any button lookup, because the play, pause and other
			// controls live in the inflated layout.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);

			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		/*
		 * Set up the list
		 */
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		/*
		 * Find this activity's index in the app's list of activity classes
		 */
		if (activityIndex == -1) {
			String thisClass = getClass().getName();
			String localPackage = getPackageName() + ".";
			String[] allClasses =
					getResources().getStringArray(
							R.array.activity_000_classes);

			int count = allClasses.length;
			for (int i = 0; i < count; i++) {
				// For example, an entry "Audio75071" matches
				// "com.galribex.ayatulkursimp3.Audio75071". If no entry matches, activityIndex
				// stays -1.
				if (thisClass.equals(localPackage + allClasses[i])) {
					activityIndex = i;
					break;
				}
			}
		}


		boolean creatingTrackInfo = false;

		if (savedInstanceState != null) {
			// Restore showing/not showing of track info/playlist info dialog
			showingTrackInfo =
					savedInstanceState.getBoolean(ICICLE_SHOWING_TRACK_INFO);
			// A restored track info dialog or a pending fetch counts as track info activity; it
			// later makes loadPlaylist get 0 instead of a day.
			creatingTrackInfo = showingTrackInfo;

			lastFetchedHtml =
					savedInstanceState.getString(ICICLE_LAST_BAD7_HTML);

			pendingTrackItem =
					savedInstanceState.getParcelable(ICICLE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				creatingTrackInfo = true;
			}

			trackInfoTitle =
					savedInstanceState.getString(ICICLE_TRACK_INFO_TITLE);

			trackInfoAlbum =
					savedInstanceState.getString(ICICLE_TRACK_INFO_ALBUM);

			trackInfoArtist =
					savedInstanceState.getString(ICICLE_TRACK_INFO_ARTIST);

			trackInfoYear =
					savedInstanceState.getString(ICICLE_TRACK_INFO_YEAR);

			trackInfoShoutcast =
					savedInstanceState.getString(ICICLE_TRACK_INFO_SHOUTCAST);

			trackInfoDescription =
					savedInstanceState.getString(ICICLE_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY =
					savedInstanceState.getInt(ICICLE_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(ICICLE_STATUS_TEXT);
			// The restored status is pushed into the title view before the service connects, so an
			// error message survives rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean(ICICLE_PROGRESS_PENDING_ACTION);

			needRefresh = savedInstanceState.getBoolean(ICICLE_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(ICICLE_PLAYLIST_EXPANDABLE);
		}

		boolean startFromNotification = false;
		Intent cmdIntent = getIntent();
		if (cmdIntent != null) {
			autoPlayTrack = cmdIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			startFromNotification = cmdIntent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
		}

		// Auto-play is wanted only on a first creation that did not come from the notification.
		autoPlayPending = (savedInstanceState == null) && !startFromNotification;
		// Three cases: the manager already holds this playlist, so it is reused; the playlist is
		// expandable, so an asynchronous load is started; or it is built right away from the
		// bundled resource arrays.
		if (!Audio75071_PlaylistManager.isPlaylistLoaded(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefresh = true;

				// Reload the playlist if it is older than a day, unless
				// track info is being shown or fetched.
				long maxAgeMillis;
				if (!showingTrackInfo && !creatingTrackInfo) {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				} else {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio75071/playlist_505143_504518_75071";
				builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;

				Resources res = this.getResources();
				builder.setTracks(res.getStringArray(R.array.Audio75071_track_files),
						res.getStringArray(R.array.Audio75071_track_titles),
						res.getStringArray(R.array.Audio75071_track_descriptions),
						res.getStringArray(R.array.Audio75071_track_types));

				builder.loadStrategy = Playlist.LoadStrategy.AUTOMATIC;

				// A resource-built playlist takes the persisted shuffle and repeat modes, the same
				// as expanded playlists do when they arrive.
				builder.shuffleMode = getShuffleMode();

				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				playlist = builder.build();

				// Fill out the playlist view with the items from the playlist
				refreshPlaylistView();
			}
		} else {
			playlist = Audio75071_PlaylistManager.getCurrentPlaylist();
			refreshPlaylistView();

			// On recreation, needRefresh and playlistExpandable keep their restored values rather
			// than being computed again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefresh = playlistExpandable;
			}

			if (Audio75071_PlaylistManager.isExpanding(this)) {
				// An expansion task is already going on, start the refresh animation
				startRefreshAnimation();
			}
		}

		/*
		 * Set up audio stream
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Default toolbar colors
		applyToolbarColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				// The progress dialog is later removed rather than dismissed, so the next
				// showDialog builds it again and onPrepareDialog starts a new fetch.
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Stop fetching the track info
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = pdialog;
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				// Dialog title
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			default:
				// Let the base class try to show the dialog
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; any animation requested earlier
		// starts now that the item exists.
		if (needRefresh) {
			refreshActionItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshActionItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Show the initial set of ads
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A fetch still running when the activity is destroyed is cancelled, and the service
		// reference is dropped.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;

		int itemId = item.getItemId();

		if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(serviceIntent);
			}
			handled = true;
		} else if (itemId == R.id.goto_current_track) {
			// Going to the current track only shows a toast here.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false for the shuffle items, so the item also goes on to
			// super.onOptionsItemSelected.
			handled = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat items are acted on only with a playlist present; without one they fall
			// through to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.refresh) {
			// The scroll position is saved before expanding, so refreshPlaylistView can restore it
			// when the expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();

			// Analytics event details (results unused)
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		} else if (itemId == R.id.share) {
			String trackDesc = "";

			// Share text prefers the service's now-playing line plus a public URI, then the local
			// current item, and finally a sentence built from the activity title.
			if ((audioService != null) && audioService.hasTrack()) {

				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) &&
						(!title.equals(getString(R.string.no_track)))) {

					trackDesc = getString(R.string.listening_to, title);
				}

				AudioItem trackInfo = audioService.getCurrentItem();
				if ((trackInfo != null) && trackInfo.hasPublicUri()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += trackInfo.uri;
				}
			} else {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					trackDesc = formatTrackDescription(currentItem);
				}
			}

			if (trackDesc.length() == 0) {
				trackDesc = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDesc);

			startActivity(intent);

			handled = true;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here means the scroll position and player state are stored before the activity
		// can be killed in the background.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;

		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Live streams fetch stream metadata; when the URI equals lastFetchedHtml, an
					// empty metadata result is shown at once instead of fetching.
					if (trackItem.trackType.isLiveStream()) {
						// Fetch the stream's metadata, unless it's already known
						if (isDifferentHtml(trackItem.uri)) {
							pendingTrackItem = trackItem;
							StreamMetadataTask streamTask = new StreamMetadataTask(
									new StreamMetadataTask.MetadataListener() {
										@Override
										public void onMetadataLoaded(StreamMetadata metadata) {
											showStreamTrackInfo(trackItem, metadata);
										}
									});
							metadataTask = streamTask;
							streamTask.execute(trackItem.uri);
							break;
						}
						showStreamTrackInfo(trackItem, StreamMetadata.empty());
						break;
					}

					pendingTrackItem = trackItem;
					MetadataTask.Listener listener = new MetadataTask.Listener() {
						@Override
						public void onTrackInfoLoaded(String title, String album, String artist, String year) {
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : trackItem.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						metadataTask = assetTask;
						try {
							String uri = trackItem.uri;
							String audioFolder = playlist.audioFolder;
							// Assets are opened below the playlist's audio folder when one is set.
							// For example, folder "audio" and URI "a.mp3" give "audio/a.mp3"; with
							// no folder the URI is used as is.
							String path = ((audioFolder != null) && !"".equals(audioFolder)) ?
									audioFolder + "/" + uri : uri;
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still shows what the item
							// itself carries, its title and description, through the stream-info
							// fill with empty metadata.
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								// Show what is known about the track
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setStreamTrackInfo(trackItem, StreamMetadata.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
						break;
					}

					// All remaining local or remote items are read by FileMetadataTask from their
					// URI.
					FileMetadataTask fileTask = new FileMetadataTask(listener);
					metadataTask = fileTask;
					fileTask.execute(trackItem.uri);
				} else if (handler != null) {
					// Nothing to fetch
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			case DIALOG_TRACK_INFO:
				// Each section, with its heading, line and text, is shown only when its field is
				// non-empty; the title alone falls back to a no-title string.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							textView.setText((trackInfoTitle != null) &&
											(trackInfoTitle.length() > 0) ?
											trackInfoTitle :
											getString(R.string.track_has_no_title)
							);

						}

						View section = trackInfoView.findViewById(R.id.artist_heading);
						View sectionLine = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (section != null) {
								section.setVisibility(View.VISIBLE);
							}

							if (sectionLine != null) {
								sectionLine.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}

						} else {
							if (section != null) {
								section.setVisibility(View.GONE);
							}

							if (sectionLine != null) {
								sectionLine.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						section = trackInfoView.findViewById(R.id.album_heading);
						sectionLine = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (section != null) {
								section.setVisibility(View.VISIBLE);
							}

							if (sectionLine != null) {
								sectionLine.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}

						} else {
							if (section != null) {
								section.setVisibility(View.GONE);
							}

							if (sectionLine != null) {
								sectionLine.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						section = trackInfoView.findViewById(R.id.year_heading);
						sectionLine = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);

						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (section != null) {
								section.setVisibility(View.VISIBLE);
							}

							if (sectionLine != null) {
								sectionLine.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}

						} else {
							if (section != null) {
								section.setVisibility(View.GONE);
							}

							if (sectionLine != null) {
								sectionLine.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}

						}

						section = trackInfoView.findViewById(R.id.shoutcast_heading);
						sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (section != null) {
								section.setVisibility(View.VISIBLE);
							}

							if (sectionLine != null) {
								sectionLine.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}

						} else {
							if (section != null) {
								section.setVisibility(View.GONE);
							}

							if (sectionLine != null) {
								sectionLine.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}

						}

						section = trackInfoView.findViewById(R.id.description_heading);
						sectionLine = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (section != null) {
								section.setVisibility(View.VISIBLE);
							}

							if (sectionLine != null) {
								sectionLine.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);


								// Restore this dialog's scroll position
								final ScrollView scrollView = (ScrollView)
										trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted rather than applied at once, so the restored offset
									// is set on a later message after the text has been filled;
									// scroll is restored only when a description exists.
									scrollView.post(new Runnable() {
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}

							}

						} else {
							if (section != null) {
								section.setVisibility(View.GONE);
							}

							if (sectionLine != null) {
								sectionLine.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}

				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the right item status when tapping the shuffle/repeat mode menus
		int itemId;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Marks the submenu entry matching the persisted modes each time the menu is about
				// to show.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem subitem = submenu.findItem(itemId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem subitem = submenu.findItem(itemId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSIONS:
				// Only the first grant result is checked; a denial does nothing apart from the
				// reset below.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted: set the track they wanted to
					// set as ringtone
					startSetRingtoneService(permissionTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND_PERMISSIONS:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted: set the track they wanted to
					// set as notification sound
					startSetRingtoneService(permissionTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND_PERMISSIONS:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted: set the track they wanted to
					// set as alarm sound
					startSetRingtoneService(permissionTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the current permission request codes
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-built playlists are refreshed on return; a freshly expanded one is expanded
		// again, while a saved one is reloaded if it is older than a day.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistManagerStatus status = Audio75071_PlaylistManager.getStatus(this);
			// EXPANDED means the manager holds a freshly expanded playlist, which is expanded
			// again. SAVED means it is on disk and is reloaded if older than a day.
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				// Attempt to load the playlist again...
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A pending fetch is saved so onCreate can mark track info activity and onPrepareDialog
		// can start the fetch again.
		if (pendingTrackItem != null) {
			outState.putParcelable(ICICLE_GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(ICICLE_LAST_BAD7_HTML, lastFetchedHtml);

		// Showing the track info dialog
		outState.putBoolean(ICICLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			// The scroll offset is read from the live dialog view, and only while the dialog is
			// showing.
			if (trackInfoView != null) {
				View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
				if (scrollViewLayout != null) {
					trackInfoScrollY = scrollViewLayout.getScrollY();
					outState.putInt(ICICLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
				}
			}
		}

		outState.putString(ICICLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(ICICLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(ICICLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(ICICLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(ICICLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(ICICLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(ICICLE_PROGRESS_PENDING_ACTION, refreshPending);

		outState.putBoolean(ICICLE_NEED_REFRESH_ACTION, needRefresh);

		outState.putBoolean(ICICLE_PLAYLIST_EXPANDABLE, playlistExpandable);

		// Used for displaying error messages and other things in the audio
		// player.
		outState.putString(ICICLE_STATUS_TEXT, statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// The stream mode is read again on each start, so changes made in preferences take effect
		// when returning.
		streamMode = PodcastPreferences.getStreamMode(this);

		// bindRequested stops a second bind while one is already outstanding, for example after
		// playTrack has bound; the cache service, by contrast, is bound on every start.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;

				Intent audioServiceIntent = new Intent(
						"com.galribex.ayatulkursimp3.audio.action.START", null, this,
						AudioService.class);

				audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

				bindService(audioServiceIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
			// app's process reach them; each is registered once per start and dropped in onStop.
			String[] actions = new String[]{
					"com.galribex.ayatulkursimp3.broadcast.STATE_CHANGED",
					"com.galribex.ayatulkursimp3.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"com.galribex.ayatulkursimp3.broadcast.POSITION_CHANGED",
					"com.galribex.ayatulkursimp3.broadcast.TRACK_CHANGED",
					"com.galribex.ayatulkursimp3.broadcast.ERROR"
			};
			IntentFilter intentFilter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; i++) {
				intentFilter.addAction(actions[i]);
			}
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			String[] actions = new String[]{
					"com.galribex.ayatulkursimp3.SetRingtoneService.RINGTONE_SET",
					"com.galribex.ayatulkursimp3.SetRingtoneService.ERROR"
			};
			IntentFilter intentFilter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; i++) {
				intentFilter.addAction(actions[i]);
			}
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register for playlist manager events
			String[] actions = new String[]{
					"com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.broadcast.PLAYLIST_LOADED",
					"com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.broadcast.PLAYLIST_SAVED",
					"com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.broadcast.ERROR"
			};
			IntentFilter intentFilter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; i++) {
				intentFilter.addAction(actions[i]);
			}
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Shows the disabled controls until onServiceConnected runs and refreshes them again.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving, so two saves do not run together.
		if (playlistExpandable && !Audio75071_PlaylistManager.isBusySaving(this)) {
			// Save the playlist
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears bindRequested as well, so a later playTrack() or onStart() can bind
		// again. A bind still connecting, or disconnected, is unbound too.
		if (bindRequested) {
			// Called whenever a bind was requested, even if the connection has not arrived, since
			// bindService was called in either case.
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next refresh looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
		// A swatch of -1 leaves the controls background unchanged, while the colors are still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(defaultColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions come from rows without a valid adapter position and are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		// Analytics event details (results unused)
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void populateTrackContextMenu(ContextMenu contextMenu, int position) {

		if (playlist != null) {
			// The group ids added here are the cases onContextItemSelected switches on, and the
			// item id carries the position; the track info entry is added only when the item
			// exists.
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(
							6,
							position,
							0,
							R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone is offered only on devices with cellular radio, matching the check in
				// startSetRingtoneService.
				if (ringtoneAllowed && hasCellularRadio()) {
					contextMenu.add(1,
							position,
							0,
							R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed) {
					contextMenu.add(2,
							position,
							0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed) {
					contextMenu.add(3,
							position,
							0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					contextMenu.add(4,
							position,
							0,
							R.string.audio_context_menu_share);

				}
			}

		}
	}

	private String formatTrackDescription(AudioItem trackInfo) {
		String result;
		String trackDesc = "";

		if ((trackInfo != null) && (trackInfo.title != null) &&
				(trackInfo.title.length() > 0)) {
			String artist = trackInfo.artist;
			String album = trackInfo.album;
			String year = trackInfo.year;

			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));

			trackDesc = trackInfo.title;

			// Details go in parentheses, separated by commas. For example, title "Song", artist
			// "A", no album and year "2000" gives "Song (A, 2000)"; with only an album it gives
			// "Song (B)".
			if (hasArtist || hasAlbum || hasYear) {
				trackDesc += " (";
				if (hasArtist) {
					trackDesc += artist;

					if (hasAlbum) {
						trackDesc += ", ";
						trackDesc += album;
					}

					if (hasYear) {
						trackDesc += ", ";
						trackDesc += year;
					}
				} else if (hasAlbum) {
					trackDesc += album;
					if (hasYear) {
						trackDesc += ", ";
						trackDesc += year;
					}
				} else if (hasYear) {
					trackDesc += year;
				}

				trackDesc += ")";
			}

			if (trackInfo.hasPublicUri()) {
				if (trackDesc.length() > 0) {
					trackDesc += " ";
				}
				trackDesc += trackInfo.uri;
			}

		} else {
			// Without a title the description is just the URI, or empty when there is none.
			if ((trackInfo != null) && (trackInfo.uri != null) &&
					(trackInfo.uri.length() > 0)) {
				trackDesc = trackInfo.uri;
			}

		}

		// The result is always wrapped in the listening_to format string.
		result = getString(R.string.listening_to, trackDesc);
		return result;
	}

	private String getSetAsTypeName(int ringtoneType) {
		String result = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used by the set-as-sound actions are
				// accepted.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	private void refreshPlayerUi() {
		// All player UI work depends on the seek bar being present; without it this method changes
		// nothing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylistLoaded()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// There is a track loaded, so show its details
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no title view is cached or the status is
					// empty or no_track, so an error message from the ERROR broadcast stays
					// visible.
					if ((titleView == null) ||
							(statusText == null) ||
							(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int p = audioService.getCurrentPosition();
					if (p != -1) {
						seekBar.setProgress(p);
						setCurrentTime(TimeFormat.format(p));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second progress polling; progressUpdater reposts itself
						// only while playback continues.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// The service has no track loaded
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
					                                    boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistLoaded()) {
									// Drags always move the time label, but they seek the service
									// only when this playlist is the one loaded.
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// When the player is not on this playlist, the controls are reset and disabled,
				// and the list is redrawn so track rows lose any playing marks.
				seekBar.setEnabled(false);

				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Prevent any currently playing blinking
				stopBlink();

				// Notify the recycler view to reset any status indicators
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}


		}
	}

	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.action.SAVE",
				null, this, Audio75071_PlaylistManager.class);

		playlistIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
				PLAYLIST_FILENAME);

		// The manager saves the playlist held in its static slot, so the activity's playlist is
		// placed there before the SAVE intent is sent.
		Audio75071_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void startBlink() {
		if (blinkScheduler != null) {
			// The running flag stops a second post while blinking is active; the first toggle
			// comes after one interval.
			if (!blinkScheduler.running) {
				blinkScheduler.handler.postDelayed(blinkScheduler.runnable, blinkScheduler.interval);
				blinkScheduler.running = true;
			}
		}
	}

	private void stopBlink() {
		// Without a cached time view nothing is removed, and the running flag stays as it was.
		if ((blinkScheduler != null) && (currentTimeView != null)) {
			blinkScheduler.handler.removeCallbacks(blinkScheduler.runnable);
			blinkScheduler.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another activity's playlist are ignored, so this screen's controls
			// show only its own playback.
			if (!isCurrentPlaylistLoaded()) {
				return;
			}

			if ("com.galribex.ayatulkursimp3.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlayerState playerState;
				String stateName = intent.getStringExtra(
						"com.galribex.ayatulkursimp3.extra.STATE");

				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf throws IllegalArgumentException for a missing or unknown state name in
				// the extra.
				playerState = AudioService.PlayerState.valueOf(stateName);
				switch (playerState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						stopBlink();

						// After a stop the title is blanked, unless it already shows the no_track
						// text.
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing already shows Pause, because playback is about to begin.
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}

				// Every state change redraws the list so row status icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.galribex.ayatulkursimp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while the seek bar is cached, which is between
				// refreshPlayerUi and onStop.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.galribex.ayatulkursimp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.galribex.ayatulkursimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.galribex.ayatulkursimp3.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track; new text while stopped is blanked unless no_track
				// is already showing, matching the Stopped handling above.
				if ((newText == null) || (newText.length() == 0)) {
					newText = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
						// Keep the status text blank if the audio player is
						// stopped
						newText = "";
					}
				}
				setTrackTitle(newText);

			} else if ("com.galribex.ayatulkursimp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.galribex.ayatulkursimp3.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.galribex.ayatulkursimp3.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					// Errors replace the title and are kept in statusText, which refreshPlayerUi
					// then leaves alone.
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ringtone results need no handling here
			if (!"com.galribex.ayatulkursimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galribex.ayatulkursimp3.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If player current playlist is the same as the one just loaded,
				// push the changes to the player's current playlist object
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist existingPlaylist = audioService.getPlaylist();
					if ((existingPlaylist == null) ||
							(existingPlaylist.isSamePlaylist(playlist))) {
						isCurrentPlaylist = true;
					}
				}

				// The persisted modes are read before the swap and then applied, so the user's
				// stored shuffle and repeat settings override those in the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio75071_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// Replace the current playlist with the loaded playlist
					playlist = loadedPlaylist;

					// Apply the saved repeat/shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Write out the playlist to storage
					savePlaylist();

					if (isCurrentPlaylist) {
						// Update the player's playlist
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// Update the music controls
					refreshPlayerUi();


					if (audioService != null) {
						if (isCurrentPlaylistLoaded() &&
								(audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
							startBlink();
						}
					}

				}
			} else if ("com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except nothing is saved here, since the expand
				// intent already asked the manager to save after expanding.
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist existingPlaylist = audioService.getPlaylist();
					if ((existingPlaylist == null) ||
							(existingPlaylist.isSamePlaylist(playlist))) {
						isCurrentPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio75071_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Replace the current playlist with the expanded playlist
					playlist = loadedPlaylist;

					// Apply the saved repeat/shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update the player's playlist
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Stops the animation even when the manager had no playlist to hand over.
				stopRefreshAnimation();
			} else if ("com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.galribex.ayatulkursimp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// PlaylistManagerStatus constant.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
					// Only an expansion error stops the animation; saving and loading errors
					// change nothing here.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs off the main thread, comparing every playlist item's cache entry with the files on
	 * storage and with the player's state; its result tells onPostExecute whether the list needs
	 * redrawing. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio75071 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean updatePlaylistView = false;

			if ((activity.playlist != null) &&
					(activity.audioCacheService != null)) {

				String storageState = Environment.getExternalStorageState();
				// Read-only storage still counts, since this task only checks whether files exist.
				boolean externalStorageAvailable =
						(Environment.MEDIA_MOUNTED.equals(storageState) ||
								Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));

				boolean online = NetworkStatus.isOnline();

				if (activity.audioService != null) {
					AudioItem currentItem;

					// See if the current playlist is the one loaded in the player
					boolean playlistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the player is on another playlist, an empty item stands in for the
					// current one, so no row is treated as the playing track.
					if (playlistLoaded) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = activity.playlist.getCount();

					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							boolean sameUri = false;
							String dataSource = item.uri;

							if ((currentItem != null) &&
									(item.uri != null) &&
									(currentItem.uri != null)) {
								// URIs are normalized and compared case-insensitively to find the
								// row of the track being played.
								sameUri =
										AudioItem.normalizeUri(item.uri).
												equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							}

							if (activity.audioCacheService.hasItem(dataSource)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(dataSource);
								// A downloaded flag with no file on disk is cleared; a DOWNLOADED
								// status without the flag becomes flagged when the file exists, or
								// is reset to NONE when it does not.
								if (cacheItem.downloaded) {
									if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.filename))) {
										// The downloaded file has been deleted.
										activity.audioCacheService.setItemFlag(dataSource, false);
										updatePlaylistView = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
										activity.audioCacheService.setItemFlag(dataSource, true);
									} else {
										// File is missing: reset it to NONE
										activity.audioCacheService.setItemStatus(dataSource, CacheItem.Status.NONE);
									}

									updatePlaylistView = true;
								}

								// Start downloading queued items
								CacheItem.Status cacheStatus = cacheItem.status;
								// While online, queued remote items that are not live streams are
								// asked to download.
								if (online && (cacheStatus == CacheItem.Status.QUEUED)) {
									if (item.isRemote()) {
										if (!item.trackType.isLiveStream()) {
											activity.audioCacheService.requestDownload(item.uri);
										}
									}
								} else if ((cacheStatus == CacheItem.Status.PLAYING) ||
										(cacheStatus == CacheItem.Status.STREAMING)) {
									// Rows still marked as playing or streaming but not matching
									// the current track are set to STOPPED.
									if (!playlistLoaded || !sameUri) {
										// Stop playing the old track
										activity.audioCacheService.setItemStatus(dataSource, CacheItem.Status.STOPPED);

										updatePlaylistView = true;
									}
								}
							}

							// The current track's row takes STREAMING, PLAYING or PAUSED from the
							// service; any other player state leaves the row as it is.
							if (playlistLoaded && sameUri) {
								// This is the track currently playing, so set its
								// cache status accordingly
								CacheItem.Status status = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.Status.STREAMING;
									} else {
										status = CacheItem.Status.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									status = CacheItem.Status.PAUSED;
								}

								if (status != null) {
									activity.audioCacheService.setItemStatus(dataSource, status);
									updatePlaylistView = true;
								}
							}
						}
					}
				} else {
					// With no player service connected, only the file-versus-flag reconciliation
					// runs; playing states are left untouched.
					int count = activity.playlist.getCount();

					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String dataSource = item.uri;

							if (activity.audioCacheService.hasItem(dataSource)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(dataSource);
								if (cacheItem.downloaded) {
									if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
										continue;
									}
									// The downloaded file has been deleted.
									activity.audioCacheService.setItemFlag(dataSource, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
										activity.audioCacheService.setItemFlag(dataSource, true);
									} else {
										activity.audioCacheService.setItemStatus(dataSource, CacheItem.Status.NONE);
									}
								}
								updatePlaylistView = true;
							}
						}
					}
				}
			}

			return updatePlaylistView;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Unboxes the task result; a cancelled task does not redraw the list.
			boolean needUpdatePlaylistView = result;

			if (!isCancelled()) {
				if (needUpdatePlaylistView) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

}
