package com.galribex.ayatulkursimp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio75071 a) {
        audio = a;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before the long toast reports the failure.
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private Audio75071 audio;
}
