package com.galribex.ayatulkursimp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: written by its issue. */
public class AudioCacheLoader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
