/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each with a local broadcast. onHandleIntent dispatches on the action; loadPlaylist
 * and savePlaylist do the file work through a Playlist.PlaylistLoader, while expansion builds a
 * new playlist from string-array resources with a Playlist.PlaylistExpander. Every step records
 * its status through setStatus, which also writes it to private shared preferences, so static
 * queries such as getStatus and isBusyLoading can answer from any component without a service
 * instance. A finished playlist is kept in the static currentPlaylist, which EXPAND and SAVE work
 * on, so without a prior LOAD or setCurrentPlaylist they end in an error status. Cancelling is
 * done in onStartCommand on the main thread, outside the queue.
 */
package com.galribex.ayatulkursimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio75071_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_PREFIX = "com.galribex.ayatulkursimp3.Audio75071.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// Extras
    private static final String EXTRA_PREFIX = "com.galribex.ayatulkursimp3.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Default maximum age of one day, used only when a LOAD intent carries no max-age extra;
     * createLoadIntent always passes 0, which turns the age check off.
     */
    private static final long PLAYLIST_MAX_AGE = DateUtils.DAY_IN_MILLIS;
    private static final String PREFS_NAME = "com.galribex.ayatulkursimp3.Audio75071.PlaylistManager";
    /**
     * Preference key under which setStatus stores the status enum's name, and which getStatus
     * reads back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and not reset anywhere in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the loaded or expanded playlist outlives the service instance; the worker thread
     * assigns it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio75071_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the file was read without cancellation or failure and passes
     * the age check. A null result leaves its reason in the status: STALE, NOT_FOUND,
     * ERROR_LOADING, or the caller's LOADING when the loader ended cancelled or in the FAILED
     * state without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The start time is taken before reading, so the age is measured from when this
                // load began.
                long start = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.State.FAILED) {
                    // Age of the stored data: with maxAge one day (86,400,000 ms), data stamped
                    // two hours before start gives age 7,200,000 and counts as FRESH, while a
                    // timestamp later than start gives a negative age and counts as STALE.
                    long age = start - playlistLoader.timestamp;

                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = new Playlist(playlistLoader, this);

                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is handed the fresh playlist here, before onHandleIntent
                        // chooses between the loaded, not-loaded and cancelled broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last persisted status, or UNKNOWN when none has been stored yet; the stored name
     * is mapped back with valueOf, so it must match a PlaylistManagerStatus constant.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper cw) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                status = PlaylistManagerStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Saving needs a non-null playlist and a non-empty filename; anything else, and any
     * IOException while writing, falls through to ERROR_SAVING plus an error broadcast, while
     * success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // The loader is built around the playlist so its write method can serialize it;
            // onDestroy leaves this loader alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                DataOutputStream dataOutput = null;

                try {
                    playlistLoader.state = Playlist.PlaylistLoader.State.RUNNING;

                    try {
                        // openFileOutput in MODE_PRIVATE replaces any earlier file of that name in
                        // the app's private storage.
                        dataOutput = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                        playlistLoader.write(dataOutput);
                        playlistLoader.state = Playlist.PlaylistLoader.State.FINISHED;
                    }
                    catch (IOException e) {
                        playlistLoader.state = Playlist.PlaylistLoader.State.FAILED;
                        // The state is marked FAILED and the exception rethrown so the outer catch
                        // skips the SAVED status and broadcast.
                        throw e;
                    }
                    finally {
                        if (dataOutput != null) {
                            // Flush and close run even when writing fails, and the inner finally
                            // makes close happen even if flush throws.
                            try {
                                dataOutput.flush();
                            }
                            finally {
                                dataOutput.close();
                            }
                        }
                    }

                    setStatus(PlaylistManagerStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated for this instance and commit() writes the preference synchronously, so
     * a static getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes with every error so receivers can tell which step failed; the
     * filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The playlist is held in a static, so it is there for every new instance of the screen.
     */
    static boolean isPlaylistLoaded(ContextWrapper cw) {
        return currentPlaylist != null;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both loading and saving, since an expansion can end by saving
     * the playlist when the intent asks for it.
     */
    static boolean isBusyLoading(ContextWrapper cw) {
        PlaylistManagerStatus status = getStatus(cw);

        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper cw) {
        PlaylistManagerStatus status = getStatus(cw);

        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    public Audio75071_PlaylistManager() {
        super("Audio75071_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent reaches onHandleIntent, because every broadcast in this
        // class is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked CANCELLED, except while saving, where the
        // same field holds the loader that is writing the file.
        if (status != PlaylistManagerStatus.SAVING && playlistLoader != null
                && (playlistLoader.state == Playlist.PlaylistLoader.State.PENDING
                    || playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
                    || playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work so the static busy checks report it for the
                // whole load.
                setStatus(PlaylistManagerStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out so receivers
                        // calling getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING, which tells the receiver why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion starts from the playlist currently held; without one the request ends
                // as ERROR_EXPANDING with no filename or ID in the broadcast.
                Playlist origPlaylist = currentPlaylist;
                String playlistId = "";
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean savePlaylist;

                if (origPlaylist != null) {
                    playlistId = origPlaylist.id;
                    // Resource IDs of the four string arrays handed to the expander; a missing
                    // extra yields 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off; a null filename leaves the extra in
                    // charge, and savePlaylist then rejects the null name with ERROR_SAVING.
                    if ("".equals(filename)) {
                        savePlaylist = false;
                    }
                    else {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                    }
                    else if (origPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the original's ID, name, title,
                                // description, author and artwork; only the tracks come from the
                                // resource arrays.
                                playlistExpander.title = origPlaylist.title;
                                playlistExpander.description = origPlaylist.description;
                                playlistExpander.author = origPlaylist.author;
                                playlistExpander.artwork = origPlaylist.artwork;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled during expansion takes priority over any playlist it
                    // built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService gets the expanded playlist, as the broadcast does.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving starts only after the EXPANDED broadcast and then sets its own
                        // SAVING, SAVED or ERROR_SAVING status and sends its own broadcast.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist works on currentPlaylist; when none is held it ends in
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent is delivered, while onHandleIntent
        // may still be busy with an earlier request, so the flag and the loader and expander
        // states are changed directly instead of through the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on to super like any other; onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
