package com.galribex.ayatulkursimp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies its audio to
 * the public folder of that kind of sound, adds the copy to the media store with the flag of that
 * kind and sets it as the default of its RingtoneManager type. Tells the outcome with the local
 * broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.galribex.ayatulkursimp3.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /** The cache file of the download cache whose files remote tracks are copied from. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        try {
            set = setAsSound(item, audioFolder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setAsSound(AudioItem item, String audioFolder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }

        File folder = Environment.getExternalStoragePublicDirectory(directory);
        folder.mkdirs();
        // Example: uri "track1.wav" or "http://host/a.mp3" is copied as track1.wav or a.mp3.
        File file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // A copy set before has its row already, which goes (with its file) before the new copy.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        try (InputStream in = openAudio(item, audioFolder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(flag, true);
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            return false;
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * The track's audio: an asset from the playlist's audio folder, the downloaded file of a remote
     * track, or a local file. A remote track that is not downloaded has none.
     */
    private InputStream openAudio(AudioItem item, String audioFolder) throws IOException {
        if (item.isAsset()) {
            // Same path as the track info dialog's: folder "audio" and uri "a.mp3" give
            // "audio/a.mp3"; a null or empty folder uses the uri alone.
            String path = ((audioFolder != null) && !"".equals(audioFolder)) ?
                    audioFolder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            if ((cacheMap == null) || !cacheMap.isCached(item.uri)) {
                throw new FileNotFoundException(item.uri + " is not downloaded");
            }
            return new FileInputStream(cacheMap.getPath(item.uri));
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }
}
