/*
 * Drives the download cache from end to end against a local HttpServer that serves fake audio.
 * launch builds a playlist of the server's URIs, makes it current, logs the cache's broadcasts
 * into log, starts the screen and waits for its rows. choose opens a row's context menu and
 * selects one group's item through the screen, as a user would. Tests then wait on the cache map's
 * statuses, on files or on log entries, with events reducing the log to one file's broadcasts.
 */
package com.galribex.ayatulkursimp3;

import static com.galribex.ayatulkursimp3.CacheItem.Status.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * The download cache from the player screen and the cache service's intents, through the real
 * services, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by every action and extra name these tests send or listen for.
     */
    static final String X = "com.galribex.ayatulkursimp3.";
    HttpServer server;
    String base;
    Host host;
    ActivityController<Audio75071> controller;
    AudioCacheService cache;
    /** The cache's broadcasts: the action's last word, the status, and the URI or file named. */
    final List<String> log = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        // 1000 bytes of audio; slow* trickles 1000 of them, page* is HTML and none* is missing.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets requests run side by side. The cancel test needs a second request
        // answered while the slow one is still sending.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // n is both the number of 1000-byte chunks and the sleep time. Slow paths send 1000
            // chunks with 1000 / 50 = 20 ms pauses, about 20 s in total. Other paths send one
            // chunk with no pause, because 1 / 50 is 0.
            int n = path.startsWith("/slow") ? 1000 : 1;
            x.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // The declared length is n * 1000: 1000000 bytes for slow paths and 1000 otherwise. A
            // 404 still sends its body.
            x.sendResponseHeaders(path.startsWith("/none") ? 404 : 200, n * 1000);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < n; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(n / 50);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // Port 0 at create picks a free port, which is read back here to build every URI.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        // stop(0) does not wait for open exchanges. A slow response still being written ends in
        // the exception caught above.
        server.stop(0);
    }

    /** Starts the screen on a playlist of the server's files. */
    void launch(String... names) {
        host = new Host();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio75071/playlist_505143_504518_75071";
        String[] uris = new String[names.length], types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            uris[i] = base + names[i];
            // Every track is typed URL, so each row offers the download items that the tests
            // select.
            types[i] = "URL";
        }
        builder.setTracks(uris, names, names, types);
        // Set before launching, so the screen opens on this playlist.
        Audio75071_PlaylistManager.setCurrentPlaylist(builder.build());

        IntentFilter filter = new IntentFilter();
        for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED STATUS_CHANGE".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addAction(X + "AudioCacheLoader.broadcast.ERROR");
        // The app's broadcasts carry CATEGORY_DEFAULT, and a filter must list every category of an
        // intent to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "extra.STATUS");
                String file = intent.getStringExtra(X + "extra.FROM_URI");
                // The logged name comes from FROM_URI, else FILE, else FILENAME. Download events
                // therefore end in the URI, and cache-file events end in a file name, as in "SAVED
                // audio_cache.dat".
                file = file != null ? file : intent.hasExtra(X + "extra.FILE") ?
                        intent.getStringExtra(X + "extra.FILE") : intent.getStringExtra(X + "extra.FILENAME");
                // Example: STATUS_CHANGE with status QUEUED for URI u logs "STATUS_CHANGE QUEUED
                // u"; DOWNLOADED with no status logs "DOWNLOADED u".
                log.add(intent.getAction().replaceAll(".*\\.", "") + (status == null ? " " : " " + status + " ") + file);
            }
        }, filter);

        controller = host.launch(new Intent());
        cache = host.service(AudioCacheService.class);
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // choose looks rows up by adapter position, so every row must be laid out first.
        host.runUntil(() -> rows.getChildCount() == names.length);
    }

    /** Picks the context menu item of the group on the row, as a long press and a tap do. */
    void choose(int row, int group) {
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(row);
        ContextMenuBuilder menu = new ContextMenuBuilder(host.app);
        ((View.OnCreateContextMenuListener) holder).onCreateContextMenu(menu, holder.itemView, null);
        // Ids are the row position and each group appears once per row, so this selects a single
        // item.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                controller.get().onContextItemSelected(menu.getItem(i));
            }
        }
        // Lets the intents and service work started by the selection run before the test checks.
        host.pump();
    }

    /** The logged broadcasts about the server's file, without its URI. */
    String events(String name) {
        // Keeps entries that end in the file's URI and removes the URI, so "DOWNLOADED
        // <base>a.mp3" becomes "DOWNLOADED".
        return log.stream().filter(s -> s.endsWith(" " + base + name))
                .map(s -> s.substring(0, s.lastIndexOf(' '))).collect(Collectors.toList()).toString();
    }

    CacheItem.Status status(String name) {
        return cache.cacheMap.getStatus(base + name);
    }

    @Test
    public void downloadsATrackOnce() {
        launch("a.mp3");
        // Group 12 is Download.
        choose(0, 12);
        String uri = base + "a.mp3";
        host.runUntil(() -> cache.isCached(uri));
        assertEquals(1000, new File(cache.cacheMap.getDirectory(), cache.getItem(uri).filename).length());
        // The download ran in the foreground under the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());

        // Asked again, by intent, it is in the cache; no download starts and no notification stays.
        host.app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri));
        host.pump();
        // The second request adds only ALREADY_IN_CACHE after READY, with no new QUEUED or
        // DOWNLOADING.
        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING, STATUS_CHANGE DOWNLOADED, "
                + "DOWNLOADED, STATUS_CHANGE READY, ALREADY_IN_CACHE]", events("a.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadsAndPlays() {
        launch("a.mp3", "b.mp3");
        // Only b's cached file has media info: the player can play nothing else.
        ShadowMediaPlayer.setMediaInfoProvider(s -> s.equals(DataSource.toDataSource(cache.getFilePath(base + "b.mp3")))
                ? new MediaInfo(10000, 0) : null);
        // Group 11 is Download and play. The player can only start on b's cached file, so
        // isPlaying shows that the download finished and that the file, not the stream, is
        // playing.
        choose(1, 11);
        AudioService player = host.service(AudioService.class);
        host.runUntil(player::isPlaying);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelsRunningAndQueuedDownloads() {
        launch("slow.mp3", "a.mp3");
        choose(0, 12);
        // a queues behind the running slow download. The queued one is cancelled first, then the
        // running one.
        choose(1, 12);
        host.runUntil(() -> status("slow.mp3") == DOWNLOADING);
        choose(1, 13);
        choose(0, 13);
        host.runUntil(() -> status("slow.mp3") == CANCELLED && status("a.mp3") == CANCELLED);
        // Neither file remains, not even slow's partly written file.
        assertFalse(new File(cache.getFilePath(base + "slow.mp3")).exists());
        assertFalse(new File(cache.getFilePath(base + "a.mp3")).exists());
    }

    @Test
    public void deletesADownload() {
        launch("a.mp3");
        String uri = base + "a.mp3";
        cache.requestDownload(uri);
        host.runUntil(() -> cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));
        // Offline too: only the local file goes.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Group 19 is Delete download, selected while no network is active.
        choose(0, 19);
        host.runUntil(() -> log.contains("DELETED " + uri));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void keepsAndRestartsPlaybackPositions() {
        // Every data source gets a 10 s duration, so any track can play.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new MediaInfo(10000, 0));
        launch("a.mp3", "b.mp3");
        String a = base + "a.mp3", b = base + "b.mp3";
        AudioService player = host.service(AudioService.class);
        // a plays from the launch; downloaded, then paused at 3 s, its record keeps where.
        choose(0, 12);
        host.runUntil(() -> cache.isCached(a));
        // Advances the main looper's clock by 3 s, so playback reaches about 3000 ms before the
        // pause (group 16).
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        choose(0, 16);
        int at = cache.getItem(a).playbackPosition;
        assertEquals(3000, at, 100);
        // Played again after b, a starts there; restarted, it goes back to 0.
        choose(1, 14);
        choose(0, 14);
        assertEquals(at, player.getCurrentPosition(), 100);
        // Group 18 restarts the current track at 0 and clears its kept position.
        choose(0, 18);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cache.getItem(a).playbackPosition);
        // For another track only its kept position is reset.
        cache.setPlaybackPosition(b, 5000);
        // Restart on a track that is not current only resets its record, from 5000 to 0.
        choose(1, 18);
        assertEquals(0, cache.getItem(b).playbackPosition);
    }

    @Test
    public void keepsTheCacheFile() throws Exception {
        // The older cache file is merged into audio_cache.dat once, when the screen binds.
        Context app = RuntimeEnvironment.getApplication();
        // The older cache file holds a JSON record keyed by URI.
        try (OutputStream out = app.openFileOutput("Audio75071_cache.dat", 0)) {
            out.write("{\"http://old/o.mp3\":{\"playbackPosition\":3000}}".getBytes());
        }
        launch("a.mp3");
        String old = "http://old/o.mp3";
        // The old file disappears once its records have been merged.
        host.runUntil(() -> !app.getFileStreamPath("Audio75071_cache.dat").exists());
        assertEquals(3000, cache.getItem(old).playbackPosition);
        assertTrue(AudioCacheService.isNotFound(app, "Audio75071_cache.dat"));

        // ONLY_IF_CHANGED is set, so the SAVED broadcast waited for below shows the merge left the
        // cache changed.
        host.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.runUntil(() -> log.contains("SAVED audio_cache.dat"));
        // The position is zeroed in memory only, so LOAD_CACHE bringing back 3000 shows the save
        // wrote it to the file.
        cache.setPlaybackPosition(old, 0);
        host.app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        host.runUntil(() -> cache.getItem(old).playbackPosition == 3000);

        // A download for another cache file is marked in that file.
        String uri = base + "b.mp3";
        // A direct download naming other.dat records its file there, not in the screen's cache
        // map.
        host.app.startService(new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", uri)
                .putExtra(X + "extra.TO_PATH", app.getFilesDir() + "/b.mp3")
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.runUntil(() -> log.contains("DOWNLOADED " + uri));
        AudioCacheMap other = AudioCacheMap.read(app.openFileInput("other.dat"));
        assertTrue(other.isCached(uri));
        assertEquals("b.mp3", other.getItem(uri).filename);
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void syncFollowsTheFilesAndThePlayer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(s -> new MediaInfo(10000, 0));
        launch("a.mp3", "b.mp3", "c.mp3");
        String a = base + "a.mp3", b = base + "b.mp3", c = base + "c.mp3";
        // a's file is gone; b's file is there but its flag is not; c is left PLAYING but is not current.
        cache.setItemFlag(a, true);
        cache.cacheMap.setFilename(a, "gone.mp3");
        File dir = new File(cache.cacheMap.getDirectory());
        dir.mkdirs();
        new File(dir, "b.mp3").createNewFile();
        cache.cacheMap.setFilename(b, "b.mp3");
        cache.setItemStatus(b, DOWNLOADED);
        cache.setItemStatus(c, PLAYING);

        // Stopping and starting the screen makes the cache check its records against the files and
        // the player.
        controller.stop().start();
        host.runUntil(() -> status("c.mp3") == STOPPED);
        assertTrue(cache.isCached(b));
        assertFalse(cache.isCached(a));
        // a plays, streamed, from the launch; then b plays from its file, and is paused.
        assertEquals(STREAMING, status("a.mp3"));
        choose(1, 14);
        controller.stop().start();
        host.runUntil(() -> status("b.mp3") == PLAYING);
        choose(1, 16);
        controller.stop().start();
        host.runUntil(() -> status("b.mp3") == PAUSED);
    }

    @Test
    public void failures() throws Exception {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("audio_cache.dat", 0)) {
            // A cache file holding a single "?" cannot be read, which logs "ERROR
            // audio_cache.dat".
            out.write('?');
        }
        launch("none.mp3", "page.mp3");
        choose(0, 12);
        choose(1, 12);
        // A 404 and an HTML content type both end in ERROR.
        host.runUntil(() -> status("none.mp3") == ERROR && status("page.mp3") == ERROR);
        assertTrue(log.contains("ERROR audio_cache.dat"));
        assertTrue(log.contains("ERROR HTTP 404 Not Found"));
        assertTrue(log.contains("ERROR Unacceptable content type text/html"));
    }

    @Test
    public void mapRules() {
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        List<String> told = new ArrayList<>();
        map.statusListener = (key, status) -> told.add(key + status);
        // Each status set is told, also a repeated one, as the service counts it as a change.
        map.setStatus("k", READY);
        map.setStatus("k", READY);
        assertEquals("[kREADY, kREADY]", told.toString());

        // A merge keeps this map's records and takes the other's missing ones.
        other.setPlaybackPosition("k", 9);
        other.setCached("j", true);
        map.merge(other);
        // k already exists here from setStatus, so the other map's position 9 is not taken.
        assertEquals(0, map.getItem("k").playbackPosition);
        assertTrue(map.isCached("j"));

        // The query string stays out of the extension, and two URIs with the same last segment get
        // different names.
        String name = map.createFilename("http://h/x/a.mp3?v=1");
        assertTrue(name.endsWith(".mp3"));
        assertNotEquals(name, map.createFilename("http://h/y/a.mp3"));
    }
}
