package com.galribex.ayatulkursimp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed, one MediaPlayer per track. The screen binds it
 * and shares its playlist with it; the actions PLAY, PAUSE, STOP, PREV and NEXT come as started
 * intents, and the player's state goes out as local broadcasts. While a track plays the service
 * is in the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.galribex.ayatulkursimp3.audio.action.";
    private static final String EXTRA_PREFIX = "com.galribex.ayatulkursimp3.extra.";
    private static final String BROADCAST_PREFIX = "com.galribex.ayatulkursimp3.broadcast.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, which the playlist manager's static calls reach from its worker
     * thread. Set in onCreate and cleared in onDestroy.
     */
    static volatile AudioService instance;

    /** Where the next track that is prepared starts, in milliseconds, while autoResume is set. */
    int resumePosition;
    private boolean autoResume;
    private Playlist playlist;
    private PlayerState playerState = PlayerState.Stopped;
    private int playerType;

    /** The player of the current track, null while stopped. */
    private MediaPlayer player;
    /** The track in the player. */
    private AudioItem item;
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";

    /** A playlist asked for by a PLAY intent, and the track to play once it arrives. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioCacheController cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cache = (AudioCacheController) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Gives the running service, on the main thread, a new version of a playlist. The service
     * takes the manager's playlist object itself, not a copy: the screen takes that same object
     * right after (PlaylistManagerReceiver), finds it already in the service with the current
     * track set, and both go on sharing one playlist.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    /**
     * Takes a new version of the playlist it holds, keeping its current track, state and modes,
     * or the playlist a PLAY intent waits for, whose track it then plays.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            play(pendingTrackIndex);
        } else if (newPlaylist.isSamePlaylist(playlist)) {
            newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(playlist.getCurrentItem()));
            newPlaylist.playerState = playerState;
            newPlaylist.shuffleMode = playlist.shuffleMode;
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.shuffleOrder = playlist.shuffleOrder;
            playlist = newPlaylist;
        }
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the next track that is prepared starts at resumePosition. */
    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    /** Whether the track in the player comes over the network rather than from a file. */
    boolean isStreaming() {
        return player != null && streaming;
    }

    boolean hasTrack() {
        return player != null;
    }

    /** The title of the track in the player, or its URI when it has none. */
    String getNowPlayingText() {
        return nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        leaveTrack();
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** START is the bind action and does nothing here. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A track of another playlist, from the download cache: that playlist is loaded
            // first, and the track plays once it reaches the service.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the playlist: -1 is its current track, or the first when it has none. The
     * track already in the player goes on, or resumes when paused.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem track = playlist.getItem(index);
        if (track == null) {
            return;
        }
        if ((player != null) && track.equals(item)) {
            playlist.setCurrentIndex(index);
            if (playerState == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    setState(PlayerState.Preparing);
                }
            }
        } else {
            startTrack(index);
        }
    }

    /**
     * Leaves the track in the player and prepares the track at index: an asset from the
     * playlist's audio folder, a remote track from the cache when it holds the file, or else
     * streamed from its URI.
     */
    private void startTrack(int index) {
        leaveTrack();
        playlist.setCurrentIndex(index);
        item = playlist.getItem(index);
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                AssetFileDescriptor afd = getAssets().openFd(((folder != null) && !"".equals(folder)) ?
                        folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if ((cache != null) && cache.isCached(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            player.prepareAsync();
            setState(PlayerState.Preparing);
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    private void pause() {
        if (playerState == PlayerState.Playing) {
            player.pause();
            keepPosition(player.getCurrentPosition());
            setState(PlayerState.Paused);
        } else if (playerState == PlayerState.Preparing) {
            // The track stays paused when it is prepared.
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        leaveTrack();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Keeps the position of a prepared track in the cache, and lets its player go. */
    private void leaveTrack() {
        if (prepared) {
            keepPosition(player.getCurrentPosition());
        }
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /** The track's position goes in its cache record, when it has one. */
    private void keepPosition(int position) {
        if ((cache != null) && cache.hasItem(item.uri)) {
            cache.setPlaybackPosition(item.uri, position);
        }
    }

    /** The track starts where it was left: at resumePosition, or at the position in its record. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        int position = autoResume ? resumePosition :
                ((cache != null) && cache.hasItem(item.uri)) ? cache.getItem(item.uri).playbackPosition : 0;
        autoResume = false;
        resumePosition = 0;
        if (position > 0) {
            seekTo(position);
        }
        if (playerState == PlayerState.Preparing) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /** The track played to its end: the playlist's repeat mode and play order choose what comes next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        keepPosition(0);
        releasePlayer();
        if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** A track that cannot be played stops the player, and the screen shows why. */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastManager.sendBroadcast(broadcast("ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText)));
    }

    /**
     * The playlist shows the state; the service is in the foreground while a track is preparing
     * or playing.
     */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        if ((state == PlayerState.Preparing) || (state == PlayerState.Playing)) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(true);
        }
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** Its tap opens the playlist's screen, or the app's launch screen when the playlist names none. */
    private android.app.Notification buildNotification() {
        Intent intent;
        if ((playlist != null) && (playlist.className != null)) {
            intent = new Intent().setClassName(this, playlist.className);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        intent.putExtra("fromNotification", true);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
