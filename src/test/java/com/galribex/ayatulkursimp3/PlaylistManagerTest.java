/*
 * Robolectric tests of the playlist manager service, which loads, expands and saves the playlist
 * file on a thread of its own. Each test uses a new Host and a receiver that records every
 * broadcast from the manager as its action suffix plus any status extra. The tests drive the
 * manager in three ways: by launching or stopping the player screen, by starting it directly with
 * intents, and by calling the Playlist loader, builder and expander classes on the saved file.
 * Because the manager's work runs off the main thread, the waits use host.runUntil, which pumps
 * and polls until a condition holds.
 */
package com.galribex.ayatulkursimp3;

import static com.galribex.ayatulkursimp3.Audio75071_PlaylistManager.getStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The playlist manager's jobs, driven by the player screen, with the manager's work on its own
 * thread. heard lists the manager's broadcasts as "NAME STATUS".
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The name of the saved playlist in the app's files directory, which both the manager and
     * these tests read and write.
     */
    private static final String FILE = "Audio75071_playlist.json";
    private static final String PREFIX = Audio75071_PlaylistManager.BROADCAST_PREFIX;
    private Host host;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the LocalBroadcastManager that the Host constructor has
        // just reset, so only this test's broadcasts are recorded.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio75071_PlaylistManager.EXTRA_STATUS);
                // For example, PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED NOT_FOUND", and PLAYLIST_EXPANDED without a status stays
                // bare.
                heard.add(intent.getAction().substring(PREFIX.length()) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /** Starts the screen and waits until it shows the playlist and the manager has saved it. */
    private ActivityController<Audio75071> open() {
        ActivityController<Audio75071> controller = host.launch(new Intent(Intent.ACTION_MAIN));
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        host.runUntil(() -> heard.contains("PLAYLIST_SAVED") && rows.getChildCount() == 3);
        return controller;
    }

    private static Menu menu(Audio75071 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void send(String action) {
        // An explicit intent to the manager whose action is the manager's prefix followed by the
        // given suffix; nothing is delivered until the next pump.
        host.app.startService(new Intent(Audio75071_PlaylistManager.getActionPrefix() + action, null,
                host.app, Audio75071_PlaylistManager.class));
    }

    /** Keeps the manager's thread busy until the latch is counted down. */
    private CountDownLatch hold() {
        CountDownLatch gate = new CountDownLatch(1);
        // The looper kept in the manager's mServiceLooper field runs its work, so a task that
        // waits on the latch stalls every job queued behind it until countDown.
        Looper looper = ReflectionHelpers.getField(host.service(Audio75071_PlaylistManager.class), "mServiceLooper");
        new Handler(looper).post(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return gate;
    }

    private void write(Playlist.PlaylistLoader loader) throws IOException {
        // Mode 0 opens the file privately and replaces its contents.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            loader.write(out);
        }
    }

    private Playlist loadBack() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        return new Playlist(loader, host.app);
    }

    @Test
    public void opensByExpandingAndSavingWhenNoPlaylistIsSaved() {
        Audio75071 screen = open().get();
        // Without a saved file the manager reports NOT_FOUND, expands the playlist, and then saves
        // it, in that order.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(PlaylistManagerStatus.SAVED, getStatus(screen));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Track 3", ((TextView) rows.getChildAt(2).findViewById(R.id.title)).getText().toString());
        assertTrue(new File(screen.getFilesDir(), FILE).exists());
    }

    @Test
    public void offlineBuildsAtOnceWithoutRefresh() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen builds its three tracks at once, shows no refresh
        // item, and the manager's status stays UNKNOWN.
        shadowOf(cm).setActiveNetworkInfo(null);
        Audio75071 screen = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertNull(menu(screen).findItem(R.id.refresh));
        assertEquals(PlaylistManagerStatus.UNKNOWN, getStatus(screen));
    }

    @Test
    public void refreshExpandsAgainWhileItsProgressRuns() {
        Audio75071 screen = open().get();
        heard.clear();
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        // The refresh item carries an action view only while a refresh runs, so a null action view
        // means no progress is shown.
        assertNull(refresh.getActionView());
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals("PLAYLIST_EXPANDED", heard.get(0));

        // The screen takes an error of every status; only ERROR_EXPANDING ends the progress.
        host.runUntil(() -> getStatus(screen) == PlaylistManagerStatus.SAVED);
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        // Statuses are sent in declaration order through sendBroadcastSync, so each one is handled
        // before the next check. Progress stays shown up to and including the check for
        // ERROR_EXPANDING; once that status has been sent, progress is gone for every later
        // status.
        for (PlaylistManagerStatus status : PlaylistManagerStatus.values()) {
            assertEquals(status.name(), status.compareTo(PlaylistManagerStatus.ERROR_EXPANDING) <= 0,
                    refresh.getActionView() != null);
            LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent(PREFIX + "ERROR")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(Audio75071_PlaylistManager.EXTRA_STATUS, status.name()));
        }
    }

    @Test
    public void stoppingSavesAPlaylistThatLoadsBackEqual() throws Exception {
        ActivityController<Audio75071> controller = open();
        Audio75071 screen = controller.get();
        // Turns shuffle on, sets the repeat mode to one track, and selects row 2, so the saved
        // file has state to compare against.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        heard.clear();
        long before = System.currentTimeMillis();
        controller.pause().stop();
        host.runUntil(() -> heard.contains("PLAYLIST_SAVED"));

        Playlist shown = Audio75071_PlaylistManager.getCurrentPlaylist();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(screen, FILE);
        Playlist back = new Playlist(loader, screen);
        assertEquals(shown.items, back.items);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(shown.shuffleOrder, back.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertEquals(2, back.getCurrentIndex());
        assertEquals(shown.id, back.id);
        assertEquals(shown.className, back.className);
        assertEquals(shown.lastModified, back.lastModified);
        // The save time must fall between the moment just before the stop and now.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    }

    @Test
    public void comingBackReloadsAndANewScreenShowsTheManagersPlaylist() {
        ActivityController<Audio75071> controller = open();
        heard.clear();
        controller.pause().stop();
        host.runUntil(() -> heard.contains("PLAYLIST_SAVED"));
        // Restarting the screen makes the manager load the saved file again; a recreated screen's
        // adapter then holds the very playlist object the manager keeps.
        controller.restart();
        host.runUntil(() -> heard.contains("PLAYLIST_LOADED"));

        controller.resume().recreate();
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertSame(Audio75071_PlaylistManager.getCurrentPlaylist(), ((PlaylistAdapter) rows.getAdapter()).playlist);
        assertEquals(3, rows.getAdapter().getItemCount());
    }

    @Test
    public void cancelStopsALoad() {
        // Stalling the manager's thread before the launch keeps the launch's load queued until the
        // cancel has arrived; once released, the only broadcast is the cancellation error.
        CountDownLatch gate = hold();
        Audio75071 screen = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        send("action.CANCEL");
        host.pump();
        gate.countDown();
        host.runUntil(() -> !heard.isEmpty());
        assertEquals("[ERROR CANCELLED_LOADING]", heard.toString());
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, getStatus(screen));
    }

    @Test
    public void anUnreadableFileAndAnUnwritableSaveEndInErrors() throws Exception {
        // An empty file fails to load with ERROR_LOADING, after which open still waits for the
        // expansion to be saved.
        host.app.openFileOutput(FILE, 0).close();
        ActivityController<Audio75071> controller = open();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.get(0));

        File file = new File(host.app.getFilesDir(), FILE);
        // Replacing the file with a directory of the same name makes the save on stop fail with
        // ERROR_SAVING.
        assertTrue(file.delete() && file.mkdir());
        heard.clear();
        controller.pause().stop();
        host.runUntil(() -> !heard.isEmpty());
        assertEquals("[ERROR ERROR_SAVING]", heard.toString());
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, getStatus(host.app));
    }

    @Test
    public void aStaleFileIsRefusedUnlessAnyAgeIsAccepted() throws Exception {
        Playlist.PlaylistLoader old = new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(host.app).build());
        // The file is two days old, so the first load, limited to one day, is refused as STALE,
        // while the second load, with no limit, succeeds; the broadcasts come in the order the
        // intents were started.
        old.timestamp -= 2 * DateUtils.DAY_IN_MILLIS;
        write(old);
        Intent load = Audio75071_PlaylistManager.createLoadIntent(host.app, FILE);
        host.app.startService(new Intent(load).putExtra(
                "com.galribex.ayatulkursimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
        host.app.startService(load);
        host.runUntil(() -> heard.size() == 2);
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED]", heard.toString());
    }

    @Test
    public void theLoaderReadsBackTrackDetailsAndRefusesUnknownTrackTypes() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.setTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"about A"}, new String[] {"URL"});
        Playlist playlist = builder.build();
        AudioItem item = playlist.getItem(0);
        item.artist = "artist";
        item.album = "album";
        item.year = "2001";
        write(new Playlist.PlaylistLoader(playlist));
        // The artist, album and year set on the item survive a write and a load.
        assertEquals(playlist.items, loadBack().items);

        // JSON that names no known track type is not a saved playlist.
        File file = new File(host.app.getFilesDir(), FILE);
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Every occurrence of URL in the JSON becomes TAPE; loading must then fail with an
        // IOException other than FileNotFoundException, so the file is found but refused.
        Files.write(file.toPath(), json.replace("URL", "TAPE").getBytes("UTF-8"));
        try {
            loadBack();
            fail();
        } catch (IOException e) {
            assertFalse(e instanceof FileNotFoundException);
        }
    }

    @Test
    public void aCancelBeforeTheWorkStartsHolds() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // A cancel made before expand still holds after expanding empty arrays, and a loader set
        // to CANCELLED before load stays cancelled after reading a valid file.
        expander.cancel();
        expander.expand(new String[0], new String[0], new String[0], new String[0]);
        assertTrue(expander.isCancelled());
        write(new Playlist.PlaylistLoader(expander.build()));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(host.app, FILE);
        assertTrue(loader.isCancelled());
    }
}
