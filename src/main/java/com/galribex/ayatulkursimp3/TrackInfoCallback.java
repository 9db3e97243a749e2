package com.galribex.ayatulkursimp3;

final class TrackInfoCallback implements TrackInfoListener {
    TrackInfoCallback(Audio75071 a, AudioItem i) {
        audio = a; item = i;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo ti) {
        audio.removeDialog(3);
        Audio75071.access$5300(audio);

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

        Audio75071.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio75071.access$5500(audio);
        audio.showDialog(2);
    }

    private Audio75071 audio;
    private AudioItem item;
}
