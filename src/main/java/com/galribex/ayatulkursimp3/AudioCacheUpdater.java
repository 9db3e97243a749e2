package com.galribex.ayatulkursimp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded into the file PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one, and saves that file. It changes
 * the map registered under that name when there is one, so a later save of it keeps the mark;
 * otherwise it reads the file, or starts a new map when there is none. It broadcasts SAVED with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. It is started as a foreground
 * service and stops once its queue is done.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.galribex.ayatulkursimp3.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.galribex.ayatulkursimp3.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.galribex.ayatulkursimp3.extra.";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(openFileInput(filename));
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }

            map.setCached(key, true);
            map.setFilename(key, new File(path).getName());
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            map.write(openFileOutput(filename, Context.MODE_PRIVATE));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_KEY, key);
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            if (intent.hasExtra(EXTRA_AUTOPLAY_INTENT)) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
