/*
 * Robolectric tests that drive the player screen's row context menu and options menu to set a
 * track as ringtone, notification or alarm sound, and to share it. Each test first calls start,
 * which installs a three-track playlist, launches the screen through Host and registers a local
 * receiver that appends the action of each ringtone-set or error broadcast to results. Setting a
 * sound finishes asynchronously, so tests wait with host.runUntil on the size of results or on a
 * system setting. The helpers pick, canWrite and answer read screen and host, so they only work
 * after start.
 */
package com.galribex.ayatulkursimp3;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a sound, and sharing, from the row's context menu and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class SetAsSoundTest {
    /**
     * Built in start; the tests use it to launch the screen, pump queued work, wait on conditions
     * and reach running services.
     */
    private Host host;
    /**
     * The launched activity; every helper reads it, so start must run before them.
     */
    private Audio75071 screen;
    /** The set-as-sound service's broadcasts. */
    private final List<String> results = new ArrayList<>();

    /** The screen on an asset, a live stream and a remote track; nothing fetches the two URIs. */
    private void start(boolean fromNotification) {
        host = new Host();
        // Marks external storage as mounted so the public sound folders can be written;
        // refusesWhatCannotBeSet later switches it to read-only to get a refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's media store keeps the rules of apps that target Android 10 or later, which
        // may not name the file; this app targets 28, so the resolver records the rows instead.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Rows 0, 1 and 2 are an asset, a live stream and a remote URL, in that order; pick and
        // getChildAt address them by these indexes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.id = "Audio75071/playlist_505143_504518_75071";
        builder.setTracks(new String[]{"track1.wav", "http://radio.invalid/live", "http://music.invalid/a.mp3"},
                new String[]{"Track 1", "Radio", "Song"}, new String[]{"", "", ""},
                new String[]{"ASSET", "LIVE_STREAM", "URL"});
        Playlist playlist = builder.build();
        // Artist and year on the remote track produce the "Song (Band, 2001)" share text in
        // sharesFromTheOptionsMenu.
        playlist.items.get(2).artist = "Band";
        playlist.items.get(2).year = "2001";
        // Set before launch, so the screen comes up on this playlist.
        Audio75071_PlaylistManager.setCurrentPlaylist(playlist);
        screen = host.launch(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", fromNotification)).get();
        // Both actions go to the same receiver, which keeps only the action, so one ordered list
        // records every success and every error.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /** Picks from the row's context menu: 0 info, 1 ringtone, 2 notification, 3 alarm, 4 share. */
    private void pick(int row, int item) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The latest alert dialog is the context menu that the long click just opened; item
        // indexes shift when the menu drops the ringtone entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * Sets the write-settings app-op for the app's own uid and package: MODE_ERRORED makes the
     * screen ask for the grant, and MODE_ALLOWED lets it go ahead.
     */
    private void canWrite(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /** Answers the explanation that the screen shows. */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Pumps after the click so the screen has handled the button before the test checks
        // anything.
        host.pump();
    }

    @Test
    public void setsEachKindOfSound() throws Exception {
        start(false);
        // Granted up front, so none of the picks below involves a permission exchange.
        shadowOf(screen.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // These three arrays run in parallel on i: menu item i+1 writes settings[i], copies into
        // folders[i] and flags the inserted row with flags[i].
        String[] settings = {"ringtone", "notification_sound", "alarm_alert"};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            pick(0, i + 1);
            // Copied into a final local for the lambda; after pick number i+1, results holds i+1
            // broadcasts.
            int done = i + 1;
            host.runUntil(() -> results.size() == done);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav");
            // A length over 1000 bytes shows that the asset's audio was copied, not an empty file.
            assertTrue(copy.length() > 1000);
            // Insert statements pile up across the loop, so the i-th one belongs to the i-th pick.
            ContentValues row = shadowOf(screen.getContentResolver()).getInsertStatements().get(i).getContentValues();
            assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(true, row.getAsBoolean(flags[i]));
            assertTrue(Settings.System.getString(screen.getContentResolver(), settings[i])
                    .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        }
        // A remote track that is not downloaded has no audio to copy.
        pick(2, 1);
        host.runUntil(() -> results.size() == 4);
        // Once the download cache holds its file, that file is copied.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://music.invalid/a.mp3";
        // Recording a filename and marking the URI as cached makes getFilePath resolve to a file,
        // which the test then fills with three bytes.
        cache.cacheMap.setFilename(uri, "a.mp3");
        cache.setItemFlag(uri, true);
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        pick(2, 1);
        host.runUntil(() -> results.size() == 5);
        // Identical bytes under the name a.mp3 show that the cached file was copied as it was,
        // under its own name.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "a.mp3").toPath()));
        // The class-name prefix is stripped from each action, leaving three successes, the error
        // from the uncached track, then the success from the cached one.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, ERROR, RINGTONE_SET]",
                results.toString().replace(SetRingtoneService.class.getName() + ".", ""));
    }

    @Test
    public void asksForTheGrants() {
        start(false);
        // With writing to settings refused and the storage rationale switched on, picking
        // notification leads to the explanations.
        canWrite(AppOpsManager.MODE_ERRORED);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(0, 2);
        answer(BUTTON_POSITIVE);
        // The positive answer sent the user to the system page for writing settings, started for a
        // result.
        ShadowActivity.IntentForResult settingsPage = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsPage.intent.getAction());
        canWrite(AppOpsManager.MODE_ALLOWED);
        // The grant is allowed before the OK result arrives, so the screen goes on to the storage
        // explanation that is answered next.
        shadowOf(screen).receiveResult(settingsPage.intent, Activity.RESULT_OK, null);
        // A cancel asks for nothing; an OK asks, and the grant carries on.
        answer(BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // The second pick now meets only the storage explanation, because writing settings is
        // already allowed.
        pick(0, 2);
        answer(BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The notification setting appears once the granted request lets the service run.
        host.runUntil(() -> Settings.System.getString(screen.getContentResolver(), "notification_sound") != null);
    }

    @Test
    public void refusesWhatCannotBeSet() {
        start(false);
        shadowOf(screen.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 1 is the live stream; item 2 is the notification sound.
        pick(1, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        // The phone type changes after the menu has opened, so item 1 is still ringtone and the
        // click itself finds no phone.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

        // Without a phone the menu has no ringtone: 2 is the alarm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(0, 2);
        assertEquals("No writable storage, so the track cannot be set as the alarm sound.",
                ShadowToast.getTextOfLatestToast());
        // None of the three refusals started a service.
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
    }

    @Test
    public void sharesATrack() {
        start(false);
        // Item 4 shares row 0; the text is "Listening to " followed by the track title.
        pick(0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesFromTheOptionsMenu() {
        // With no current track the screen's title is shared, else the current track, and while
        // the player has the track its now-playing text and URI.
        start(true);
        // No row has been clicked yet, so there is no current track and the screen's title is
        // shared.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Song (Band, 2001) http://music.invalid/a.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Every source gets a 10000 ms duration with no preparation delay, so this second click
        // leads to playback, which runUntil waits for.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.runUntil(host.service(AudioService.class)::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Song http://music.invalid/a.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
