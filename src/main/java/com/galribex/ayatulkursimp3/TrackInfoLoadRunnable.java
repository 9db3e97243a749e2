package com.galribex.ayatulkursimp3;

final class TrackInfoLoadRunnable implements Runnable {
    TrackInfoLoadRunnable(Audio75071 a, AudioItem i) {
        audio = a; item = i;
    }

    @Override
    public void run() {
        // This shows the dialog from the item alone. Every field but title and description is
        // empty.
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private Audio75071 audio;
    private AudioItem item;
}
