/*
 * When track info finishes loading for an AudioItem, closes the progress dialog on the Audio75071
 * screen, clears its metadata task and pending item, copies the item's title and description plus
 * the loaded artist, album and year into its track info fields, and opens the track info dialog.
 */
package com.galribex.ayatulkursimp3;

final class TrackInfoCallback implements TrackInfoListener {
    TrackInfoCallback(Audio75071 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(Audio75071.DIALOG_GETTING_TRACK_INFO);
        audio.metadataTask = null;

        audio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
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
        audio.showDialog(Audio75071.DIALOG_TRACK_INFO);
    }

    private Audio75071 audio;
    private AudioItem item;
}
