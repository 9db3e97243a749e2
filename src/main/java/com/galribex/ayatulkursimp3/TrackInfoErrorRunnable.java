package com.galribex.ayatulkursimp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio75071 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // The progress dialog is removed before the long toast reports the failure.
        audio.removeDialog(Audio75071.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private Audio75071 audio;
}
