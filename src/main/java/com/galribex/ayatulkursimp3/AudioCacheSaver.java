package com.galribex.ayatulkursimp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files, then broadcasts SAVED, or ERROR when no map is registered or the file cannot be written.
 * It is started as a foreground service and stops once its queue is done.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.galribex.ayatulkursimp3.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.galribex.ayatulkursimp3.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache file workers, on the "audio_cache" channel that
     * AudioCacheService, which starts them, creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(openFileOutput(filename, Context.MODE_PRIVATE));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // ERROR is broadcast
            }
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
