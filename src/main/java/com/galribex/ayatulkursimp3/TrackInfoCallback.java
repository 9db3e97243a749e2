package com.galribex.ayatulkursimp3;

final class TrackInfoCallback implements TrackInfoListener {
    TrackInfoCallback(Audio75071 a, AudioItem i) {
        audio = a; item = i;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo ti) {
        audio.removeDialog(3);
        audio.metadataTask = null;

        audio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year blanked rather than
        // kept from an earlier track.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }

    private Audio75071 audio;
    private AudioItem item;
}
