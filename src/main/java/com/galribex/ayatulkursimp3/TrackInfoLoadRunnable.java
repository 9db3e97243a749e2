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
        Audio75071.access$5300(audio);
        Audio75071.access$5500(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio75071.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private Audio75071 audio;
    private AudioItem item;
}
