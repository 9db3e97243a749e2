/*
 * Tests the track info dialog for each kind of row, and the parsing of stream status lines. start
 * runs a local HTTP server whose /7.html handler waits on gate and then returns page, so a test
 * controls both the body and when it arrives; it then launches the screen on four rows: an asset,
 * a missing asset, a remote file and a live stream on that server. Asset metadata is registered in
 * ShadowMediaMetadataRetriever under the key "asset", which the file-descriptor transform gives to
 * every opened asset. info waits on showingTrackInfo, and ok closes dialog 2 and removes it, so
 * the next info builds fresh content.
 */
package com.galribex.ayatulkursimp3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The track info dialog, from the row's context menu, for each kind of track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Bound to loopback on port 0, so the system picks a free port; base is built from the port
     * actually given.
     */
    private HttpServer server;
    private String base;
    /** The body of the stream server's 7.html, sent once the gate opens. */
    private volatile String page = "";
    /**
     * A count of zero lets await return at once; cancel swaps in a count of one to hold the reply
     * back.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private Host host;
    private ActivityController<Audio75071> controller;
    private Audio75071 screen;

    /** The screen on an asset, a missing asset, a remote file and a live stream of the local server. */
    private void start(String description) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // The result of await is ignored, so after ten seconds the page is sent anyway; an
                // interrupt returns without any response.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            // The length comes from the encoded bytes, not the characters, so the header matches
            // the body.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.id = "Audio75071/playlist_505143_504518_75071";
        // The description argument reaches only row 0; rows 1 and 3 carry fixed descriptions.
        builder.setTracks(new String[]{"track1.wav", "lost.wav", base + "/a.mp3", base + "/live"},
                new String[]{"Track 1", "Lost", "Remote", "Station"},
                new String[]{description, "Gone", "", "On air"},
                new String[]{"ASSET", "ASSET", "URL", "LIVE_STREAM"});
        Audio75071_PlaylistManager.setCurrentPlaylist(builder.build());
        controller = host.launch(new Intent(Intent.ACTION_MAIN));
        screen = controller.get();
        // Every file-descriptor source is named "asset", which is the key the tests use for asset
        // metadata and exceptions.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void stop() {
        // statusPageRules never calls start, so server can still be null here.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Picks "Track info" in the row's context menu. */
    private void ask(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** The info dialog for the row. */
    private Dialog info(int row) {
        ask(row);
        // The dialog appears only after the metadata has been fetched in the background, so the
        // test waits on the flag, not on the click.
        host.runUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the info dialog. Robolectric prepares a managed dialog only when it creates it, and
     * Android each time it shows it; removing it makes the next show prepare it again.
     */
    private void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Id 2 is the info dialog, the same id that dialogSurvivesRotation shows again.
        screen.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, which lets the tests assert that it is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrack() throws Exception {
        start("A tone");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2001");
        // The retriever's title replaces the item title; the description still comes from the
        // playlist.
        Dialog dialog = info(0);
        assertEquals("Low", text(dialog, R.id.title_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("A tone", text(dialog, R.id.description_text));
        ok(dialog);

        // An asset that cannot be opened, and one that cannot be read, show the item alone.
        dialog = info(1);
        assertEquals("Lost", text(dialog, R.id.title_text));
        assertEquals("Gone", text(dialog, R.id.description_text));
        ok(dialog);
        // Retrieval from "asset" now throws, so row 0 falls back to its item title and hides the
        // artist.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        dialog = info(0);
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals("A tone", text(dialog, R.id.description_text));
    }

    @Test
    public void remoteTrack() throws Exception {
        start("");
        ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", METADATA_KEY_ARTIST, "Band");
        Dialog dialog = info(2);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.album_text));
    }

    @Test
    public void liveStream() throws Exception {
        start("");
        // Fields in order: current listeners 5, stream online 1, peak 9, maximum 100, unique 4,
        // bitrate 128; everything after the sixth comma, commas included, is the song.
        page = "<html><body>5,1,9,100,4,128,Singer - Song, Live</body></html>";
        Dialog dialog = info(3);
        assertEquals("Station\n\nSinger - Song, Live", text(dialog, R.id.title_text));
        assertEquals("The stream is online\n5 listening now (4 unique)\nPeak: 9 listeners\n"
                + "Maximum: 100 listeners\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        ok(dialog);

        // A server that does not answer
        server.stop(0);
        dialog = info(3);
        assertEquals("Station", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("On air", text(dialog, R.id.description_text));
    }

    @Test
    public void cancel() throws Exception {
        start("");
        // Holds the server's reply, so the metadata task is still running when the dialog is
        // cancelled.
        gate = new CountDownLatch(1);
        ask(3);
        // Captured before the cancel so the test can wait for that same task to finish.
        AsyncTask<?, ?, ?> task = screen.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        // Released only after the cancel; the task's late result must not reopen the info.
        gate.countDown();
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(screen.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dialogSurvivesRotation() throws Exception {
        // One hundred lines of description make the dialog tall enough to scroll to 60.
        start(new String(new char[100]).replace("\0", "line\n"));
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Band");
        Dialog dialog = info(0);
        dialog.findViewById(R.id.scrollview).scrollTo(0, 60);
        controller.recreate();
        host.pump();
        // Robolectric keeps managed dialogs out of the saved state; Android shows them again.
        controller.get().showDialog(2);
        host.pump();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, restored);
        assertEquals("Track 1", text(restored, R.id.title_text));
        assertEquals("Band", text(restored, R.id.artist_text));
        // Album, year and stream status have no data, so their heading, line and text all stay
        // hidden after the restore.
        for (int id : new int[]{R.id.album_heading, R.id.album_line, R.id.album_text, R.id.year_heading,
                R.id.year_line, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text}) {
            assertEquals(View.GONE, restored.findViewById(id).getVisibility());
        }
        // The scroll offset is carried across the recreation.
        assertEquals(60, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statusPageRules() {
        // A line with only six fields, or with a non-numeric field, parses to the shared empty
        // instance.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("5,1,9,100,4,128"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("5,1,nine,100,4,128,Song"));
        // A status line without a song still counts.
        StreamMetadata metadata = StreamMetadata.parse("7,1,9,100,4,128,");
        assertEquals(7, metadata.currentListeners);
        assertEquals("", metadata.getSongTitle());
    }
}
