/*
 * Robolectric tests of playback that drive the player screen and the real AudioService, with a new
 * Host for each test so statics and local broadcast receivers from earlier tests are gone. Each
 * step ends with a host pump, so any intent the screen starts reaches its service before the
 * assertions run. Steps act through clicks on views, through the items of a row's context menu or
 * of the options menu, and through advancing the main looper's clock. The assertions read the
 * player's state from AudioService and the visible state from the screen's views. Because every
 * track lasts 10 000 ms, idling that long is enough to end a track.
 */
package com.galribex.ayatulkursimp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback from the player screen's start, with the real services; tracks last 10 s. A fresh
 * launch plays the first track once the playlist manager has built the playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Set again by start in each test; service is the single AudioService instance that Host
     * created for this test.
     */
    private Host host;
    private ActivityController<Audio75071> controller;
    private Audio75071 screen;
    private AudioService service;
    private RecyclerView rows;

    @Before
    public void tracks() {
        // Gives every data source a 10 000 ms duration and no preparation delay; tests that need a
        // failing track replace this provider partway through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
    }

    private void start(Intent intent) {
        host = new Host();
        controller = host.launch(intent);
        screen = controller.get();
        service = host.service(AudioService.class);
        rows = screen.findViewById(R.id.recycler);
        // runUntil pumps and polls for up to 10 s, so a list that never reaches three rows, or a
        // manager that never reaches SAVED, fails the test with an AssertionError.
        host.runUntil(() -> rows.getChildCount() == 3 &&
                Audio75071_PlaylistManager.getStatus(host.app) == PlaylistManagerStatus.SAVED);
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    private Playlist list() {
        return ((PlaylistAdapter) rows.getAdapter()).playlist;
    }

    /** A row, once the list is laid out. */
    private View row(int position) {
        // Advancing the clock by 20 ms lets the RecyclerView lay out its rows;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and that
        // would throw here.
        idle(20);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private void idle(long millis) {
        // idleFor runs the delayed tasks that fall due within the span, such as the once-a-second
        // seek bar updates and a track's end at 10 000 ms, before the pump hands over any started
        // intents.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private void click(View view) {
        view.performClick();
        host.pump();
    }

    private void click(int id) {
        click(screen.findViewById(id));
    }

    /** Picks an item of a row's context menu, as the adapter builds it. */
    private void select(int position, int group) {
        // A fresh menu is built from the row's own context menu listener, and the first item whose
        // group id matches is passed to the screen, as a long press and a choice would be; select
        // does not pump.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private void option(int id) {
        // A ContextMenuBuilder serves as a plain Menu into which the screen inflates its options
        // menu, so findItem can return the real item for the id.
        Menu menu = new ContextMenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertPlaying(int track) {
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(track, service.getPlaylist().getCurrentIndex());
    }

    /** The seek bar and the time, which follow each second, are past the position. */
    private void assertMoving(int position) {
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        // The check is strictly greater, so a bar still sitting at the position fails; for
        // example, after a seek to 5000 and one idle second the bar must read more than 5000.
        assertTrue(progress > position);
        assertEquals(TimeFormat.format(progress), text(R.id.time_current));
    }

    private boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Adds a remote track to the shared playlist, first in the list. */
    private void addRemote(String uri) {
        // Inserting at index 0 shifts the three built tracks to indices 1 to 3, so row 2 then
        // holds Track 2 rather than Track 3.
        list().items.add(0, new AudioItem(uri, "Remote", "", AudioItem.TrackType.URL));
        rows.getAdapter().notifyDataSetChanged();
    }

    @Test
    public void aTapPlaysTheTrack() {
        start();
        click(row(2));
        assertPlaying(2);
        assertEquals("Track 3", text(R.id.track_title));
        // 10 000 ms is shown as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertFalse(shown(screen.findViewById(R.id.play)));
        assertTrue(shown(screen.findViewById(R.id.pause)));
        idle(2000);
        assertMoving(1000);
        // Only the row of the playing track shows its state view.
        assertTrue(shown(row(2).findViewById(R.id.state)));
        assertFalse(shown(row(0).findViewById(R.id.state)));
        assertFalse(service.isStreaming());

        // The item in group 14 of row 1's menu moves playback to that row, and the item in group
        // 15 does the same while the player is paused.
        select(1, 14);
        host.pump();
        assertPlaying(1);
        click(R.id.pause);
        select(1, 15);
        host.pump();
        assertPlaying(1);
    }

    @Test
    public void playPauseAndStop() {
        start();
        assertPlaying(0);
        idle(3000);
        click(R.id.pause);
        // The position taken at the pause must match the position after a second of idling and a
        // resume to within 100 ms, so a paused player does not advance.
        int at = service.getCurrentPosition();
        assertTrue(service.isPaused());
        assertTrue(shown(screen.findViewById(R.id.play)));
        idle(1000);
        click(R.id.play);
        assertPlaying(0);
        assertEquals(at, service.getCurrentPosition(), 100);

        select(0, 16);
        host.pump();
        assertTrue(service.isPaused());
        // After the item in group 17 the player is stopped and holds no track; pressing play
        // afterwards starts track 0 again.
        select(0, 17);
        host.pump();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());

        click(R.id.play);
        assertPlaying(0);
        option(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void previousAndNext() {
        start();
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);

        // With another playlist in the player, they only move the list's current track.
        Playlist other = new Playlist(list());
        other.id = "other";
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(1, list().getCurrentIndex());
        assertEquals(0, other.getCurrentIndex());
    }

    @Test
    public void theNextTrackFollowsTheEnd() {
        start();
        // At 10 000 ms the first track ends and playback moves on to index 1.
        idle(10000);
        assertPlaying(1);
    }

    @Test
    public void shuffleAndRepeatModes() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // The repeat mode is stored by its enum name in the screen's shared preferences under that
        // file name.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.galribex.ayatulkursimp3.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void dragTheSeekBar() {
        start();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, because setProgress alone reports
        // fromUser false. The bar is then moved to 0, yet it reads 5000 after the pump, which
        // shows the screen resets the bar from the service's position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        seekBar.setProgress(0);
        host.pump();
        assertEquals(5000, service.getCurrentPosition());
        assertEquals(5000, seekBar.getProgress());
        idle(1000);
        assertMoving(5000);

        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time blinks: it is hidden after 500 ms and shown again after
        // another 500.
        idle(500);
        assertFalse(shown(time));
        idle(500);
        assertTrue(shown(time));
    }

    @Test
    public void broadcastsAndState() {
        start();
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED"}) {
            filter.addAction("com.galribex.ayatulkursimp3.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = intent.getStringExtra("com.galribex.ayatulkursimp3.extra.STATE");
                // Each broadcast adds either its state extra or its now playing text; a broadcast
                // that carries neither adds null, which appears in the list below.
                heard.add(extra != null ? extra :
                        intent.getStringExtra("com.galribex.ayatulkursimp3.extra.NOW_PLAYING_TEXT"));
            }
        }, filter);

        option(R.id.stop);
        // A stopped player reports -1 for both its duration and its position.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        click(row(1));
        assertEquals(10000, service.getDuration());
        // Clicking row 1 yields, in order: the Stopped state left by the stop option, a null text,
        // the new title Track 2, then Preparing and Playing.
        assertEquals("[Stopped, null, Track 2, Preparing, Playing]", heard.toString());
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals("Track 2", service.getCurrentItem().title);
    }

    /** A plain launch plays the first track (see the other tests); this extra names another. */
    @Test
    public void autoPlayTheNamedTrack() {
        // The AutoPlayTrack extra picks index 2 in place of the first track.
        start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertPlaying(2);
    }

    @Test
    public void theNotificationOpensThePlaylist() throws Exception {
        start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertFalse(shadowOf(service).isForegroundStopped());
        // Sending the notification's content intent opens the screen with fromNotification set; a
        // pause then takes the service out of the foreground.
        notification.contentIntent.send();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audio75071.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        click(R.id.pause);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aChangedPlaylistKeepsTheCurrentTrack() {
        start();
        click(row(1));
        Playlist before = service.getPlaylist();
        option(R.id.refresh);
        // A refresh replaces the playlist object, so the wait compares identity; the player must
        // then hold that same new object and still be on index 1.
        host.runUntil(() -> list() != before);
        assertSame(list(), service.getPlaylist());
        assertPlaying(1);
        assertTrue(shown(row(1).findViewById(R.id.state)));

        // Without the screen, the service takes the loaded playlist by itself.
        controller.pause().stop();
        Playlist shown = service.getPlaylist();
        // Once the screen is stopped, a load intent sent straight to the manager still replaces
        // the player's playlist, and the current index stays 1.
        host.app.startService(Audio75071_PlaylistManager.createLoadIntent(host.app, "Audio75071_playlist.json"));
        host.runUntil(() -> service.getPlaylist() != shown);
        assertPlaying(1);
    }

    @Test
    public void playFromADownload() throws Exception {
        start();
        addRemote("http://localhost/remote.mp3");
        select(0, 11);
        // select does not pump, so the download intent started by the item in group 11 is still
        // queued here, together with the PendingIntent that plays the track once it is fetched.
        Intent download = shadowOf(host.app).getNextStartedService();
        PendingIntent play = download.getParcelableExtra("com.galribex.ayatulkursimp3.extra.AUTOPLAY_INTENT");
        play.send();
        host.pump();
        assertPlaying(0);
        assertTrue(service.isStreaming());

        // The player holds another playlist: this one is loaded first.
        Playlist other = new Playlist(list());
        other.id = "other";
        service.setPlaylist(other);
        play.send();
        // With another playlist in the player, the same PendingIntent first loads the screen's
        // playlist by id and then plays index 0 of it, whose title is Track 1.
        host.runUntil(() -> service.getPlaylist() != other && service.isPlaying());
        assertEquals(list().id, service.getPlaylist().id);
        assertPlaying(0);
        assertEquals("Track 1", service.getNowPlayingText());
    }

    @Test
    public void theRepeatModeAndShuffleOrderChooseTheNextTrack() {
        start();
        click(row(2));
        idle(10000);
        // Under the default repeat mode, the end of the last track stops the player and leaves the
        // index on 2.
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // The first click on the repeat indicator repeats track 2; the second wraps to index 0
        // after the track ends.
        click(R.id.indicator_repeat);
        click(R.id.play);
        idle(10000);
        assertPlaying(2);

        click(R.id.indicator_repeat);
        idle(10000);
        assertPlaying(0);

        click(R.id.indicator_shuffle);
        // The shuffle order begins with the current track 0, so after two tracks of the order have
        // played the third end wraps back to 0.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        assertEquals(0, (int) order.get(0));
        idle(10000);
        assertPlaying(order.get(1));
        idle(10000);
        assertPlaying(order.get(2));
        idle(10000);
        assertPlaying(0);
    }

    @Test
    public void aTrackThatFailsStopsThePlayer() {
        start();
        // Setting the data source of this URI throws an IOException, so the click stops the player
        // and the title reports the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/missing.mp3"), new IOException());
        addRemote("http://localhost/missing.mp3");
        click(row(0));
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote", text(R.id.track_title));

        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(10000, 0);
            // Each track now raises a player error 1000 ms into playback; with the remote track at
            // index 0, index 2 is Track 2, and the error stops the player and clears its track.
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        click(row(2));
        assertPlaying(2);
        idle(1000);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("Unable to play Track 2", text(R.id.track_title));
    }
}
