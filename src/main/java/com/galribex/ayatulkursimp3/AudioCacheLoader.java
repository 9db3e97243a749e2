package com.galribex.ayatulkursimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with
 * AudioCacheService.registerCache under that name, then broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND and one that cannot be read gives ERROR. Every broadcast carries FILENAME and
 * echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.galribex.ayatulkursimp3.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.galribex.ayatulkursimp3.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.galribex.ayatulkursimp3.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // Registered before the broadcast, as the service takes the map from the registry.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(openFileInput(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
