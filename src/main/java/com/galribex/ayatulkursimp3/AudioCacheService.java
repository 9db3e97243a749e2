/*
 * Keeps the item map for one cache file up to date across downloads, saves and loads run by the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Their local
 * broadcasts come back through four inner receivers registered in onCreate. The receivers and the
 * public methods share state: cacheMap and currentFile, the pendingDownloads set with its
 * activeDownloads count, the pendingSaveFile, loadingFilename and pendingLoadFile markers, and the
 * change and save timestamps that decide whether saveCurrent writes. Maps are also kept in a
 * static registry keyed by cache filename, which startSave fills and the load handlers read.
 * Everything relies on onCreate having set the broadcast manager and attached itemListener.
 */
package com.galribex.ayatulkursimp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the cache map for the current cache file. It starts downloads, saves and loads through
 * helper services and relays their local broadcasts as AudioCache broadcasts. It goes to the
 * foreground when it starts a download and leaves it once activeDownloads is back at zero.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Handles the five FileDownloader broadcasts registered in onCreate. A broadcast is this
     * service's own when its cache filename equals currentFile. A foreign one is handled only if
     * its URI is already a key of cacheMap, except DOWNLOADED, which also forwards foreign
     * finishes to AudioCacheUpdater. The action blocks are separate ifs, but an intent carries one
     * action, so only one of them runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {

            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.AUDIO_CACHE_FILENAME" );

            // An intent without a cache filename is never ours. With currentFile empty, a download
            // tagged with an empty filename does count as ours.
            boolean isMyRequest = cacheFilename != null && cacheFilename.equals( currentFile ) ;

            if ( "com.galribex.ayatulkursimp3.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {

                String fromUri = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI" );

                // Each handler drops a broadcast with no URI before touching any state.
                if ( fromUri == null || fromUri.length() == 0 ) return;

                // A foreign download of a URI the map doesn't hold changes neither the map nor the
                // counters.
                if ( ! isMyRequest && ! cacheMap.contains( fromUri ) ) return;

                String toPath = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.TO_PATH" );

                cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADING );

                // The URI is tracked as pending, and counted, even when download() did not start
                // it, so the finish handlers below release it.
                if ( ! isPending( fromUri ) ) activeDownloads ++;
                addPendingDownload( fromUri );

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction( "com.galribex.ayatulkursimp3.AudioCache.broadcast.DOWNLOADING" );
                downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );

                downloadingIntent.putExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI", fromUri );
                downloadingIntent.putExtra( "com.galribex.ayatulkursimp3.extra.TO_PATH", toPath );

                // Relayed as AudioCache DOWNLOADING with the same URI and path, so listeners only
                // need the AudioCache actions.
                broadcastManager.sendBroadcast( downloadingIntent );

            }

            if ( "com.galribex.ayatulkursimp3.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {

                String fromUri = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI" );

                if ( fromUri == null || fromUri.length() == 0 ) return;

                // The map is updated for our own requests and for any URI it already holds,
                // whoever started the download.
                if ( isMyRequest || cacheMap.contains( fromUri ) ) {

                    String toPath = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.TO_PATH" );

                    // Marked cached before the status turns DOWNLOADED, so anything reading the
                    // item after the status change already sees it as cached.
                    cacheMap.setCached( fromUri, true );

                    cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADED );

                    boolean autoplay = intent.getBooleanExtra( "com.galribex.ayatulkursimp3.extra.AUTOPLAY", false );

                    if ( autoplay ) {
                        // The PendingIntent is read from the finished broadcast's extras. One that
                        // was cancelled is skipped silently.
                        PendingIntent pi = intent.getParcelableExtra( "com.galribex.ayatulkursimp3.extra.AUTOPLAY_INTENT" );
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch ( PendingIntent.CanceledException e ) { }
                        }
                    }

                    // Computed before the URI leaves pendingDownloads below, because isPending
                    // would return false afterwards.
                    boolean downloadPending = isMyRequest || isPending( fromUri );

                    if ( pendingDownloads != null ) {

                        pendingDownloads.remove( fromUri );
                        // The set is dropped to null when empty. isPending and addPendingDownload
                        // both treat null as empty.
                        if ( pendingDownloads.isEmpty() ) pendingDownloads = null;

                    }

                    // Listeners hear DOWNLOADED for every URI handled in this block, counted or
                    // not.
                    broadcastDownloaded( fromUri, toPath );

                    // With two counted downloads, the first finish takes activeDownloads from 2 to
                    // 1 and the service stays in the foreground. The second takes it to 0, which
                    // saves and leaves the foreground.
                    if ( downloadPending ) {

                        activeDownloads --;
                        // Clamped at zero because a request of ours is released even when nothing
                        // counted it. Once nothing is active, the map is saved if dirty and the
                        // foreground notification is removed.
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground( true );
                        }

                    }

                }

                // Runs for every foreign finish, even when the block above already updated the map
                // for a known URI.
                if ( ! isMyRequest ) {

                    // Was it a download that was started by another app component that does not use AudioCache???
                    String toPath = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.TO_PATH" );
                    // All three strings must be non-empty. A finish lacking the cache filename,
                    // URI or path is not forwarded.
                    if ( cacheFilename != null && ! cacheFilename.isEmpty() && fromUri != null && ! fromUri.isEmpty() && toPath != null && ! toPath.isEmpty() ) {
                        Intent updateIntent = new Intent("com.galribex.ayatulkursimp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copies all of the downloader's extras, then adds the cache filename and
                        // the URI and path under the KEY and PATH names.
                        if (intent != null) updateIntent.putExtras( intent.getExtras() );
                        updateIntent.putExtra( "com.galribex.ayatulkursimp3.extra.AUDIO_CACHE_FILENAME", cacheFilename );
                        updateIntent.putExtra( "com.galribex.ayatulkursimp3.extra.KEY", fromUri );
                        updateIntent.putExtra( "com.galribex.ayatulkursimp3.extra.PATH", toPath );
                        // ContextCompat uses startForegroundService on Android O and later, and
                        // startService before that.
                        android.support.v4.content.ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
                    }

                }

            }

            // Only the notification changes here; the map and the counters are untouched.
            if ( "com.galribex.ayatulkursimp3.FileDownloader.broadcast.PROGRESS".equals( action ) ) {

                String fromUri = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI" );

                if ( fromUri == null || fromUri.length() == 0 ) return;

                if ( ! isMyRequest && ! cacheMap.contains( fromUri ) ) return;

                long totalBytes = intent.getLongExtra( "com.galribex.ayatulkursimp3.extra.TOTAL_BYTES", 0 );
                long progressBytes = intent.getLongExtra( "com.galribex.ayatulkursimp3.extra.PROGRESS_BYTES", 0 );

                String filename = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.TO_PATH" );
                if ( filename == null ) filename = "";
                else {

                    // Shows only the last path segment. For "/data/cache/a.mp3" the slash at index
                    // 11 gives "a.mp3". A backslash is tried only when there is no slash, and a
                    // path with neither is shown whole.
                    int filenameStartPosition = filename.lastIndexOf('/');
                    if ( filenameStartPosition < 0 ) filenameStartPosition = filename.lastIndexOf( '\\' );

                    if ( filenameStartPosition >= 0 ) {
                        filename = filename.substring( filenameStartPosition + 1 );
                    }

                }

                // The shared builder keeps this text and progress for later builds, until
                // download() resets the text to empty.
                NotificationCompat.Builder builder = getNotificationBuilder()
                        .setContentText( filename )
                        .setProgress( (int)totalBytes, (int)progressBytes, false );

                Notification notification = builder.build();

                // Posted under the id that startForeground used, so it replaces the foreground
                // notification in place.
                notificationManager.notify( R.id.audio_download_notification, notification);

            }

            // No AudioCache broadcast is sent here for a cancelled download; only the item's
            // status changes, plus the release below.
            if ( "com.galribex.ayatulkursimp3.FileDownloader.broadcast.CANCELLED".equals( action ) ) {

                String fromUri = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI" );

                if ( fromUri == null || fromUri.length() == 0 ) return;
                if ( ! isMyRequest && ! cacheMap.contains( fromUri ) ) return;

                cacheMap.setStatus( fromUri, CacheItem.Status.CANCELLED );

                if (isMyRequest || isPending( fromUri ) ) {

                    if ( pendingDownloads != null ) {

                        pendingDownloads.remove( fromUri );
                        if ( pendingDownloads.isEmpty() ) pendingDownloads = null;

                    }

                    // Released like a finished download. For an own request that never became
                    // pending, the clamp below keeps the count from going negative.
                    activeDownloads --;
                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground( true );
                    }

                }

            }

            // Sets ERROR on the item. A non-empty downloader message is relayed in the FILE extra;
            // a missing or empty one sends broadcastError, whose FILE is empty.
            if ( "com.galribex.ayatulkursimp3.FileDownloader.broadcast.ERROR".equals( action ) ) {

                String fromUri = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI" );

                if ( fromUri == null || fromUri.length() == 0 ) return;
                if ( ! isMyRequest && ! cacheMap.contains( fromUri ) ) return;

                cacheMap.setStatus( fromUri, CacheItem.Status.ERROR );

                String errorMessage = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.ERROR_MESSAGE" );

                if ( errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction( "com.galribex.ayatulkursimp3.AudioCache.broadcast.ERROR" );
                    errorIntent.addCategory( Intent.CATEGORY_DEFAULT );

                    errorIntent.putExtra( "com.galribex.ayatulkursimp3.extra.FILE", errorMessage );

                    broadcastManager.sendBroadcast( errorIntent );
                } else {
                    broadcastError();
                }

                // Same release as for DOWNLOADED: drop the URI, decrement, and at zero save and
                // leave the foreground.
                if ( isMyRequest || isPending( fromUri ) ) {

                    if ( pendingDownloads != null ) {

                        pendingDownloads.remove( fromUri );
                        if ( pendingDownloads.isEmpty() ) pendingDownloads = null;

                    }

                    activeDownloads --;
                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground( true );
                    }

                }

            }

        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the DOWNLOADED handler starts for foreign
     * downloads. These broadcasts carry KEY and PATH instead of FROM_URI and TO_PATH, and no cache
     * filename, so any key is accepted.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {

            String action = intent.getAction();

            if ( "com.galribex.ayatulkursimp3.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {

                String fromUri = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.KEY" );
                if ( fromUri == null || fromUri.length() == 0 ) return;

                String toPath = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.PATH" );

                boolean autoplay = intent.getBooleanExtra( "com.galribex.ayatulkursimp3.extra.AUTOPLAY", false );
                if ( autoplay ) {
                    PendingIntent pi = intent.getParcelableExtra( "com.galribex.ayatulkursimp3.extra.AUTOPLAY_INTENT" );
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch ( PendingIntent.CanceledException e ) { }
                    }
                }
                // A pending key means this service counted it, so it is released like a finished
                // download. The set is non-null here because isPending returned true.
                if ( isPending( fromUri ) ) {

                    pendingDownloads.remove( fromUri );
                    if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                    broadcastDownloaded( fromUri, toPath );

                    activeDownloads -= 1;
                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }

                } else {

                    // This was done by an app component that does not use AudioCache
                    broadcastDownloaded( fromUri, toPath );

                }

            }

            // Cancel and error only release a counted key. Nothing is broadcast and the map is not
            // touched.
            if ( "com.galribex.ayatulkursimp3.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {

                String fromUri = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.KEY" );
                if ( fromUri == null || fromUri.length() == 0 ) return;

                if ( isPending( fromUri ) ) {

                    pendingDownloads.remove( fromUri );
                    if ( pendingDownloads.isEmpty() ) pendingDownloads = null;

                    activeDownloads -= 1;
                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }

                }

            }

            if ( "com.galribex.ayatulkursimp3.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {

                String fromUri = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.KEY" );
                if ( fromUri == null || fromUri.length() == 0 ) return;

                if ( isPending( fromUri ) ) {

                    pendingDownloads.remove( fromUri );
                    if ( pendingDownloads.isEmpty() ) pendingDownloads = null;

                    activeDownloads -= 1;
                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }

                }

            }

        }
    }

    /**
     * Handles the result of the save started by startSave, matched by FILENAME against
     * pendingSaveFile. Every matched outcome clears pendingSaveFile and then starts the load named
     * by pendingLoadFile, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {

            String action = intent.getAction();

            if ( "com.galribex.ayatulkursimp3.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {

                String filename = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FILENAME" );
                // Only the save this instance started is acknowledged. lastSaveTime is stamped
                // only here, with the save's start, so a cancelled or failed save, and a change
                // made while it wrote, leave hasUnsavedChanges true.
                if ( filename != null && filename.equals( pendingSaveFile ) ) {

                    // Save starts at t=100, a status change comes at t=150, then SAVED arrives:
                    // lastSaveTime becomes 100, still below lastChangeTime 150, so the next
                    // saveCurrent saves again.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction( "com.galribex.ayatulkursimp3.AudioCache.broadcast.SAVED" );
                    savedIntent.addCategory( Intent.CATEGORY_DEFAULT );

                    savedIntent.putExtra( "com.galribex.ayatulkursimp3.extra.FILENAME", filename );

                    broadcastManager.sendBroadcast( savedIntent );

                    // Cleared so startSave accepts this filename again; startSave refuses a name
                    // equal to pendingSaveFile.
                    pendingSaveFile = "";

                    if ( pendingLoadFile != null && pendingLoadFile.length() > 0 ) {
                        // loadCache clears pendingLoadFile itself when it starts the load. The
                        // assignment after it also clears a name that loadCache refused because it
                        // was already loading.
                        loadCache( pendingLoadFile );
                        pendingLoadFile = "";
                    }

                }

            }

            if ( "com.galribex.ayatulkursimp3.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {

                String filename = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FILENAME" );
                if ( filename != null && filename.equals( pendingSaveFile ) ) {

                    // Reported as AudioCache CANCELLED with the save's filename. Load cancels use
                    // the same action, so only FILENAME identifies the file.
                    broadcastCancelled( pendingSaveFile );

                    pendingSaveFile = "";

                    if ( pendingLoadFile != null && pendingLoadFile.length() > 0 ) {
                        loadCache( pendingLoadFile );
                        pendingLoadFile = "";
                    }

                }

            }

            if ( "com.galribex.ayatulkursimp3.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {

                String filename = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FILENAME" );
                if ( filename != null && filename.equals( pendingSaveFile ) ) {

                    broadcastError();

                    pendingSaveFile = "";

                    if ( pendingLoadFile != null && pendingLoadFile.length() > 0 ) {
                        loadCache( pendingLoadFile );
                        pendingLoadFile = "";
                    }

                }

            }

        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is accepted only for currentFile. A
     * MERGE_AND_DELETE load folds the loaded file's map into the current one, deletes that file
     * and marks it not found. For a plain load, cancel, not-found and error are reported only when
     * the name matches loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {

            String action = intent.getAction();

            if ( "com.galribex.ayatulkursimp3.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {

                String filename = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FILENAME" );
                if ( filename != null && filename.length() > 0 ) {

                    boolean mergeAndDelete = intent.getBooleanExtra( "com.galribex.ayatulkursimp3.extra.MERGE_AND_DELETE", false );

                    if ( mergeAndDelete ) {

                        // The loaded map is read from the static registry under filename. If
                        // nothing is registered there, the merge does nothing.
                        if ( ! filename.equals( currentFile ) ) {
                            AudioCacheMap map = getCacheMap( filename );
                            if ( map != null ) {

                                map.mapListener = mapListener;
                                map.statusListener = itemListener;

                                // The current map's entries are merged into the loaded map, which
                                // then becomes cacheMap.
                                if ( map != cacheMap && cacheMap != null ) {
                                    map.merge( cacheMap );
                                }

                                cacheMap = map;

                                // The merged map is registered under currentFile. The loaded
                                // filename's own entry is removed further down.
                                registerCache( currentFile, cacheMap );

                                // getFileStreamPath resolves a bare name inside the app's private
                                // files directory and rejects path separators, so filename must be
                                // a bare name.
                                File cacheFile = getFileStreamPath( filename );
                                String cacheFilename = cacheFile.getAbsolutePath();

                                if ( cacheFile.exists() ) {

                                    // The deletion result is ignored; the steps below run without
                                    // waiting for it.
                                    new AsyncFileDeleter( new AsyncFileDeleter.Listener() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute( cacheFilename );

                                }

                                // Records in preferences that this file is gone, so isNotFound
                                // returns true for it from now on, even if the deletion fails.
                                markNotFound( AudioCacheService.this, filename );

                                registerCache( filename, null );

                                // Stamps a change so that the next saveCurrent, or an
                                // ONLY_IF_CHANGED save, writes the merged map.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded( filename );

                            }
                        }

                    } else {

                        // A plain load counts only for the file that is current now. A result for
                        // any other name is dropped.
                        if ( filename.equals( currentFile ) ) {

                            // With autoSwap, setCurrentFile takes the map registered under the
                            // name and merges the current map into it. If nothing is registered,
                            // it creates an empty map and starts another load.
                            setCurrentFile( filename, true );

                            if (filename.equals( pendingLoadFile ) ) pendingLoadFile = "";

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded( filename );

                            // Cleared last, so loadCache accepts this name again; it refuses a
                            // name equal to loadingFilename.
                            loadingFilename = "";

                        }

                    }

                }

            }

            if ( "com.galribex.ayatulkursimp3.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {

                String filename = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FILENAME" );
                if ( filename != null && filename.equals( loadingFilename ) ) {
                    broadcastCancelled( filename );
                    loadingFilename = "";
                }

            }

            if ( "com.galribex.ayatulkursimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {

                String filename = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.galribex.ayatulkursimp3.extra.MERGE_AND_DELETE", false );

                // For a merge load, a missing file is only recorded as not found, with no
                // broadcast. markNotFound ignores a null or empty name.
                if ( mergeAndDelete ) {

                    markNotFound( AudioCacheService.this, filename );

                } else {

                    // A missing file for the load in progress is reported with a blank ERROR, and
                    // loadingFilename is cleared so the load can be retried.
                    if ( filename != null && filename.equals( loadingFilename ) ) {

                        broadcastError();

                        loadingFilename = "";

                    }
                }

            }

            if ( "com.galribex.ayatulkursimp3.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {

                String filename = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.galribex.ayatulkursimp3.extra.MERGE_AND_DELETE", false );

                // Errors during a merge load are dropped without a broadcast.
                if ( !mergeAndDelete && filename != null && filename.equals( loadingFilename ) ) {

                    broadcastError();

                    loadingFilename = "";

                }

            }

        }
    }

    // This class is a service which will take care of a download cache for one specific filename
    // It will serve as the access point for a UI for whatever service uses it

    String currentFile = "";
    /**
     * Each holds a cache file name, with "" meaning none. pendingSaveFile is the save awaiting its
     * result, loadingFilename the load in progress, and pendingLoadFile a load to start once a
     * save finishes. Only pendingLoadFile has an initializer; onCreate sets the other two to ""
     * when it registers their receivers.
     */
    private String pendingSaveFile, loadingFilename, pendingLoadFile = "";
    /**
     * Wall-clock milliseconds, all starting at 0. lastChangeTime is stamped on status,
     * playback-position and merge changes. saveStartTime is set when a save starts, and
     * lastSaveTime copies it when that save reports SAVED. With no change at all, nothing is
     * dirty.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every event into and out of this service goes through this local manager, which onCreate
     * sets.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * URIs counted in activeDownloads that are still waiting for a finish, or null when there are
     * none. It is an ArraySet, so each URI appears at most once.
     */
    private Set<String> pendingDownloads;

    /**
     * Downloads keeping the service in the foreground. Each release decrements it and clamps at
     * zero, and reaching zero saves the map and drops the foreground notification.
     */
    private int activeDownloads;

    /**
     * Static registry keyed by cache filename, shared by every instance and every caller of the
     * static methods, and created on first register. ConcurrentHashMap rejects null keys and
     * values; registerCache avoids both by returning on empty keys and removing the key for a null
     * map.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;

    private CacheStatusListener statusListener;

    /**
     * Attached as the statusListener of whichever map is current. Each status change stamps
     * lastChangeTime, which makes saveCurrent save, and is relayed as STATUS_CHANGE with the enum
     * name and the key in FILE.
     */
    private CacheStatusListener itemListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction( "com.galribex.ayatulkursimp3.AudioCache.broadcast.STATUS_CHANGE" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );

            intent.putExtra( "com.galribex.ayatulkursimp3.extra.STATUS", status.name() );
            intent.putExtra( "com.galribex.ayatulkursimp3.extra.FILE", key );

            broadcastManager.sendBroadcast( intent );

            if ( statusListener != null ) statusListener.onStatusChanged( key, status );
        }
    };

    /**
     * Reports AudioCacheMap's own file deletions as DELETED, or as ERROR with the
     * unable_to_delete_file message for the path.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String filename, String path, boolean success) {
            if ( success ) {
                broadcastDeleted( filename, path );
            } else {
                broadcastErrorFor( filename, getString( R.string.unable_to_delete_file, path) );
            }
        }
    };

    /**
     * Declared after mapListener, so that field is already set when this initializer runs.
     * itemListener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap( mapListener );

    /**
     * A null or empty key is ignored, and a null map unregisters the key.
     */
    public static void registerCache( String key, AudioCacheMap map ) {

        if ( key == null || key.length() == 0 ) return;

        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

        if ( cacheMaps == null ) return;

        if ( map == null) cacheMaps.remove( key );
        else cacheMaps.put( key, map );

    }

    /**
     * Returns null for an empty key, an unset registry or an unknown key.
     */
    public static AudioCacheMap getCacheMap( String key ) {

        if ( key == null || key.length() == 0 ) return null;

        return cacheMaps == null ? null : cacheMaps.get( key );

    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the filename in the
     * AudioCacheService preferences. An empty name is never marked, so it gets false.
     */
    static boolean isNotFound( Context context, String filename ) {
        if ( filename.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
            return prefs != null && prefs.getBoolean( "notfound_" + filename, false );
        } else {
            return false;
        }
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences hold the flag at once,
     * so an isNotFound right after returns true.
     */
    private static void markNotFound( Context context, String filename ) {
        if ( filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if ( prefsEd == null ) return;
                prefsEd.putBoolean( "notfound_" + filename, true );
                prefsEd.apply();
            }
        }
    }

    /**
     * True only when something changed after the start of the last acknowledged save.
     */
    private boolean hasUnsavedChanges() {

        return lastChangeTime > lastSaveTime;

    }

    /**
     * Saves the current map to currentFile when it is dirty. startSave drops the request if
     * currentFile is empty or a save of it is still pending.
     */
    private void saveCurrent() {

        if ( hasUnsavedChanges() ) {
            System.currentTimeMillis();
            startSave( currentFile, cacheMap );
        }

    }

    /**
     * Built once and reused for startForeground and for progress updates. Its channel id must
     * match the "audio_cache" channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {

            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                    .setContentTitle( getString( R.string.status_downloading) )
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing(true )
                    .setShowWhen( false );
        }
        return notificationBuilder;
    }

    private void addPendingDownload( String key ) {
        if ( pendingDownloads == null ) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add( key );
    }

    boolean isPending( String key ) {

        return pendingDownloads != null && key != null && pendingDownloads.contains( key );

    }

    public void setItemStatus(String key, CacheItem.Status status) {

        if ( cacheMap != null ) cacheMap.setStatus( key, status );

    }

    /**
     * Unlike setPlaybackPosition, this does not stamp lastChangeTime itself.
     */
    public void setDownloadProgress( String key, int progress ) {

        if ( cacheMap != null ) cacheMap.setProgress( key, progress );

    }

    public void setPlaybackPosition( String key, int position ) {

        if ( cacheMap != null ) {
            cacheMap.setPlaybackPosition( key, position );
            // A kept position is a change to save, as a status change is.
            lastChangeTime = System.currentTimeMillis();
        }

    }

    /**
     * A plain request: no overwrite, no autoplay and no autoplay intent.
     */
    public boolean requestDownload( String key ) {

        return download( key, false, false, null );

    }

    /**
     * Returns true when the key is already pending, is cached with its file still on disk, or a
     * download was started. Returns false for an empty key, a missing map or no network. Only a
     * download that starts raises the active count and shows the foreground notification.
     */
    public boolean download( String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent ) {

        // A pending key returns true before any other check, so a second request neither restarts
        // the download nor counts it twice.
        if ( isPending( key ) ) return true;

        if ( cacheMap != null && key != null && key.length() > 0 ) {

            // A cached key whose file is missing falls through and is downloaded again.
            if ( ! overwrite && cacheMap.isCached( key ) ) {

                String filename = cacheMap.getPath( key );
                File cacheFile = new File( filename );

                if ( cacheFile.exists() ) {

                    cacheMap.setStatus( key, CacheItem.Status.READY );

                    Intent intent = new Intent();
                    intent.setAction( "com.galribex.ayatulkursimp3.AudioCache.broadcast.ALREADY_IN_CACHE" );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );

                    intent.putExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI", key );
                    intent.putExtra( "com.galribex.ayatulkursimp3.extra.TO_PATH", filename );

                    // broadcast that fact so that any potential receivers will know the item is ready
                    broadcastManager.sendBroadcast( intent );

                    return true;

                }

            }


            // Checked after the cache test, so cached items stay available offline. The item's
            // status is unchanged when this returns false.
            if ( ! NetworkStatus.isAvailable() ) return false;

            cacheMap.setStatus( key, CacheItem.Status.QUEUED );

            File cacheDir = new File( cacheMap.getDirectory() );
            // Creates the map's directory and its parents; an existing directory is left as it is.
            cacheDir.mkdirs();

            // A fresh filename is set before getPath reads it for TO_PATH below.
            String filename = cacheMap.createFilename( key );

            cacheMap.setFilename( key, filename );

            // Start a Service to download the item
            Intent intent = new Intent( this, FileDownloader.class );

            intent.putExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI", key );
            intent.putExtra( "com.galribex.ayatulkursimp3.extra.TO_PATH", cacheMap.getPath( key ) );
            intent.putExtra( "com.galribex.ayatulkursimp3.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra( "com.galribex.ayatulkursimp3.extra.AUTOPLAY", autoplay );
            // Tags the request with currentFile; a downloader broadcast carrying the same tag
            // counts as this service's own request.
            intent.putExtra( "com.galribex.ayatulkursimp3.extra.AUDIO_CACHE_FILENAME", currentFile );
            intent.putExtra( "com.galribex.ayatulkursimp3.extra.TIMESTAMP", System.currentTimeMillis() );

            if ( autoplayIntent != null ) intent.putExtra( "com.galribex.ayatulkursimp3.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra( "com.galribex.ayatulkursimp3.extra.OVERWRITE", false );

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add( "text/html" );

            intent.putStringArrayListExtra( "com.galribex.ayatulkursimp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );

            // Clears the text that an earlier progress update left on the shared builder.
            NotificationCompat.Builder builder = getNotificationBuilder()
                    .setContentText( "" );
            Notification notification = builder.build();

            // The DOWNLOADING broadcast and service start are delivered later on the main thread,
            // after addPendingDownload below. So the DOWNLOADING handler finds the key pending and
            // does not count it again.
            activeDownloads++;

            // Every started download calls startForeground with the same id, which only updates
            // the notification while the service is already in the foreground.
            startForeground( R.id.audio_download_notification, notification );

            startService( intent );

            addPendingDownload( key );

            return true;

        }
        return false;

    }

    /**
     * Starts AudioCacheLoader for the file unless that file is already loading. The result reaches
     * AudioCacheLoaderReceiver, which applies a plain load only when the file is current.
     */
    void loadCache(final String filename) {

        if ( filename != null && filename.length() > 0 && ! filename.equals( loadingFilename ) ) {

            Intent intent = new Intent( this, AudioCacheLoader.class );
            intent.putExtra( "com.galribex.ayatulkursimp3.extra.FILENAME", filename );

            loadingFilename = filename;

            startService(intent);

            // A load started directly also satisfies a queued pendingLoadFile of the same name.
            if ( filename.equals( pendingLoadFile ) ) pendingLoadFile = "";

        }

    }

    void saveCache( final String filename ) {

        startSave( filename, cacheMap );

    }

    /**
     * The map is registered under the filename before the saver starts, and the saver intent
     * carries only the filename. A name equal to pendingSaveFile is refused. A save of another
     * name replaces pendingSaveFile, and from then on only that name's result is acknowledged.
     */
    private void startSave( String filename, AudioCacheMap map ) {

        if ( filename != null && filename.length() > 0 && map != null && ! filename.equals( pendingSaveFile ) ) {

            Intent intent = new Intent( this, AudioCacheSaver.class );

            registerCache( filename, map );

            intent.putExtra( "com.galribex.ayatulkursimp3.extra.FILENAME", filename );

            pendingSaveFile = filename;
            // Stamped before the saver starts, so changes made during the write count as newer
            // than the save.
            saveStartTime = System.currentTimeMillis();

            android.support.v4.content.ContextCompat.startForegroundService( this, intent );

        }

    }

    /**
     * With a registered map, takes it over by pointing its listeners here; with autoSwap, the
     * previous map's entries are merged into it first. Without one, creates an empty map,
     * registers it and starts a load. currentFile is set last, and a plain LOADED result is
     * applied only when its name equals it.
     */
    void setCurrentFile( String filename, boolean autoSwap ) {

        AudioCacheMap map = getCacheMap( filename );

        if ( map == null ) {

            // The previous map keeps its listeners, and nothing is merged in this branch.
            cacheMap = new AudioCacheMap( mapListener );
            cacheMap.statusListener = itemListener;

            registerCache( filename, cacheMap );

            loadCache( filename );

        } else {

            map.mapListener = mapListener;
            map.statusListener = itemListener;

            // Without autoSwap, the previous map's entries stay in the previous map only.
            if ( autoSwap && cacheMap != null && map != cacheMap ) {
                map.merge( cacheMap );
            }

            cacheMap = map;

        }

        currentFile = filename;

    }

    /**
     * Stops this service's listeners for the file's map. The map stays registered, so a save
     * started for it still finds it; a later setCurrentFile takes the map of its own file.
     */
    void unloadCache( String filename ) {

        AudioCacheMap map = getCacheMap( filename );

        if ( map != null ) {
            map.mapListener = null;
            map.statusListener = null;
        }

        // currentFile becomes empty only when the current file is unloaded; cacheMap still points
        // at its map.
        if ( filename != null && filename.equals( currentFile ) ) currentFile = "";

    }

    /**
     * Returns true for any cached key, even when its path is empty, in which case nothing changes.
     * Returns false for an empty or uncached key. With the file on disk, the flag and status
     * change only after the delete succeeds; with the file already gone they change at once.
     */
    public boolean deleteCache( final String key ) {

        if ( cacheMap != null && key != null && key.length() > 0  && cacheMap.isCached( key ) ) {

            // Delete the file asynchronously, then mark the item as no longer cached

            final String filename = cacheMap.getPath( key );

            if ( filename != null && filename.length() > 0 ) {

                File cacheFile = new File( filename );

                if ( cacheFile.exists() ) {

                    new AsyncFileDeleter( new AsyncFileDeleter.Listener() {
                        @Override
                        public void onComplete( boolean success ) {
                            if ( success ) {
                                cacheMap.setCached( key, false );
                                cacheMap.setStatus( key, CacheItem.Status.READY );
                                broadcastDeleted( key, filename );
                            } else {
                                broadcastErrorFor( key, getString( R.string.unable_to_delete_file, filename) );
                            }
                        }
                    }).execute( filename );

                    return true;

                } else {

                    // The file is already gone, so only the map is updated and no DELETED
                    // broadcast is sent.
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);

                }

            }

            return true;

        }

        return false;

    }

    /**
     * Without a map, such as after onDestroy, returns CacheItem.empty() rather than null.
     */
    public CacheItem getItem( String key ) {
        return cacheMap == null ? CacheItem.empty() : cacheMap.getItem( key );
    }

    @Override
    public boolean hasItem(String filePath) {
        return cacheMap == null ? false : cacheMap.contains( filePath );
    }

    public void setItemFlag(String key, boolean flag) {
        if ( cacheMap != null ) cacheMap.setCached( key, flag );
    }

    public boolean isCached(String filePath) {
        return cacheMap == null ? false : cacheMap.isCached( filePath );
    }

    public String getFilePath( String key ) {
        return cacheMap == null ? "" : cacheMap.getPath( key );
    }

    /**
     * Used for both FileDownloader and AudioCacheUpdater finishes, so listeners see one DOWNLOADED
     * action either way.
     */
    void broadcastDownloaded( String fromUri, String toPath ) {

        Intent intent = new Intent();
        intent.setAction( "com.galribex.ayatulkursimp3.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );

        intent.putExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI", fromUri );
        intent.putExtra( "com.galribex.ayatulkursimp3.extra.TO_PATH", toPath );

        // broadcast that fact so that any potential receivers will know the item is ready
        broadcastManager.sendBroadcast( intent );

    }

    void broadcastDeleted( String fromUri, String toPath ) {

        Intent intent = new Intent();
        intent.setAction( "com.galribex.ayatulkursimp3.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );

        intent.putExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI", fromUri );
        intent.putExtra( "com.galribex.ayatulkursimp3.extra.TO_PATH", toPath );

        broadcastManager.sendBroadcast( intent );

    }

    /**
     * FILE is empty, so a listener cannot tie this error to an item.
     */
    void broadcastError() {

        Intent intent = new Intent();
        intent.setAction( "com.galribex.ayatulkursimp3.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );

        intent.putExtra( "com.galribex.ayatulkursimp3.extra.FILE", "" );

        // broadcast error so that any potential listeners can react to it if they have made a request
        broadcastManager.sendBroadcast( intent );

    }

    /**
     * Carries both the message and the item key, unlike broadcastError.
     */
    void broadcastErrorFor( String key, String errorMessage ) {

        Intent intent = new Intent();
        intent.setAction( "com.galribex.ayatulkursimp3.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );

        intent.putExtra( "com.galribex.ayatulkursimp3.extra.ERROR_MESSAGE", errorMessage );
        intent.putExtra( "com.galribex.ayatulkursimp3.extra.FILE", key );

        // broadcast error so that any potential listeners can react to it if they have made a request
        broadcastManager.sendBroadcast( intent );

    }

    void broadcastLoaded( String filename ) {

        Intent intent = new Intent();
        intent.setAction( "com.galribex.ayatulkursimp3.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );

        intent.putExtra( "com.galribex.ayatulkursimp3.extra.FILENAME", filename );

        // broadcast that fact so that any potential receivers will know we are ready and loaded
        broadcastManager.sendBroadcast( intent );

    }

    /**
     * Used for cancelled saves and loads; FILENAME is a cache file name, not an item key.
     */
    void broadcastCancelled ( String filename ) {

        Intent intent = new Intent();
        intent.setAction( "com.galribex.ayatulkursimp3.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );

        intent.putExtra( "com.galribex.ayatulkursimp3.extra.FILENAME", filename );

        broadcastManager.sendBroadcast( intent );

    }

    @Override
    public IBinder onBind ( Intent intent ) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>( this );
    }

    @Override
    public void onCreate () {

        super.onCreate();

        // Set first, because the receivers below and every broadcast helper use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );

        notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // Channels exist only from Android O on. The id must match the one in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel( "audio_cache",
                    getString( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW );

            // Low importance, no lights, vibration or badge, and hidden on the lock screen, so
            // download progress stays quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge( false );
            mChannel.enableLights( false );
            mChannel.enableVibration( false );
            notificationManager.createNotificationChannel( mChannel );
        }

        // A map that is the shared AudioCacheMap.EMPTY is replaced, so itemListener, attached
        // next, goes on this service's own map.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap( mapListener );
        }

        cacheMap.statusListener = itemListener;

        // Each receiver is registered once per instance; onDestroy unregisters it and sets it back
        // to null.
        if ( downloaderReceiver == null ) {

            IntentFilter intentFilter = new IntentFilter( "com.galribex.ayatulkursimp3.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.galribex.ayatulkursimp3.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.galribex.ayatulkursimp3.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction( "com.galribex.ayatulkursimp3.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.galribex.ayatulkursimp3.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            downloaderReceiver = new FileDownloaderReceiver();

            if ( downloaderReceiver != null ) {
                broadcastManager.registerReceiver( downloaderReceiver, intentFilter );
            }

        }

        if ( saverReceiver == null ) {

            IntentFilter intentFilter = new IntentFilter( "com.galribex.ayatulkursimp3.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction( "com.galribex.ayatulkursimp3.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction( "com.galribex.ayatulkursimp3.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();

            if ( saverReceiver != null ) {

                broadcastManager.registerReceiver( saverReceiver, intentFilter );

                // No save is pending when the service is created.
                pendingSaveFile = "";

            }

        }

        if ( loaderReceiver == null ) {

            IntentFilter intentFilter = new IntentFilter( "com.galribex.ayatulkursimp3.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction( "com.galribex.ayatulkursimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            intentFilter.addAction( "com.galribex.ayatulkursimp3.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.galribex.ayatulkursimp3.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver();

            if ( loaderReceiver != null ) {

                broadcastManager.registerReceiver( loaderReceiver, intentFilter );

                loadingFilename = "";

            }

        }

        if ( updaterReceiver == null ) {

            IntentFilter intentFilter = new IntentFilter( "com.galribex.ayatulkursimp3.AudioCacheUpdater.broadcast.SAVED" );
            intentFilter.addAction( "com.galribex.ayatulkursimp3.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction( "com.galribex.ayatulkursimp3.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if ( updaterReceiver != null ) {

                broadcastManager.registerReceiver( updaterReceiver, intentFilter );

            }

        }

    }

    @Override
    public void onDestroy () {

        // The receivers are removed before the final save, so its result is not heard:
        // lastSaveTime stays as it is and no AudioCache SAVED relay is sent.
        if ( downloaderReceiver != null ) {
            broadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }

        if ( saverReceiver != null ) {
            broadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            pendingSaveFile = "";
        }

        if ( loaderReceiver != null ) {
            broadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFilename = "";
        }

        if ( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        // pendingSaveFile was cleared above, so a save of currentFile still in progress does not
        // block this one.
        saveCurrent();

        if ( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }

        // After this, getItem, hasItem, isCached and getFilePath return their defaults, and
        // deleteCache returns false.
        cacheMap = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action through separate ifs; an unknown action does nothing.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are still pending.
     */
    @Override
    public int onStartCommand ( final Intent intent, int flags, int startId ) {

        String action = intent.getAction();

        if ( action.equals( "com.galribex.ayatulkursimp3.AudioCache.action.START" ) ) {

            // Nothing to do when the service is only started

        }

        if ( action.equals( "com.galribex.ayatulkursimp3.AudioCache.action.SAVE_CACHE" ) ) {

            String filename = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FILENAME" );

            // A missing filename falls back to currentFile; if both are empty, startSave ignores
            // the request.
            if ( (filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0 ) filename = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra( "com.galribex.ayatulkursimp3.extra.ONLY_IF_CHANGED", false );

            // ONLY_IF_CHANGED skips the save when nothing has changed since the last acknowledged
            // save.
            if ( ! onlyIfChanged || hasUnsavedChanges() ) {

                saveCache( filename );

            }

        }

        if ( action.equals( "com.galribex.ayatulkursimp3.AudioCache.action.LOAD_CACHE" ) ) {

            String filename = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FILENAME" );

            if ( (filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;

            // loadCache ignores an empty name or a name that is already loading.
            loadCache( filename );

        }

        if ( action.equals( "com.galribex.ayatulkursimp3.AudioCache.action.SET_ITEM" ) ) {

            // Setting an item through an intent is not handled

        }

        if ( action.equals( "com.galribex.ayatulkursimp3.AudioCache.action.DOWNLOAD" ) ) {

            String key = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI" );
            boolean overwrite = intent.getBooleanExtra( "com.galribex.ayatulkursimp3.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.galribex.ayatulkursimp3.extra.AUTOPLAY", false );
            PendingIntent autoplayIntent = intent.getParcelableExtra( "com.galribex.ayatulkursimp3.extra.AUTOPLAY_INTENT" );

            // The boolean result is dropped; callers learn the outcome only through broadcasts.
            download( key, overwrite, autoplay, autoplayIntent );

        }

        if ( action.equals( "com.galribex.ayatulkursimp3.AudioCache.action.DELETE" ) ) {

            String key = intent.getStringExtra( "com.galribex.ayatulkursimp3.extra.FROM_URI" );

            deleteCache( key );

        }

        return START_NOT_STICKY;

    }

    @Override
    public void onTaskRemoved ( Intent rootIntent ) {

        super.onTaskRemoved( rootIntent );

    }

    @Override
    public boolean onUnbind ( Intent intent ) {

        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

}
