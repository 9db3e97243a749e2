/*
 * Opens the track info dialog on the Audio75071 screen using only the item's title and
 * description, leaving artist, album, year and shoutcast blank, after removing the progress dialog
 * and clearing the pending metadata task and track item.
 */
package com.galribex.ayatulkursimp3;

final class TrackInfoLoadRunnable implements Runnable {
    TrackInfoLoadRunnable(Audio75071 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(Audio75071.DIALOG_GETTING_TRACK_INFO);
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
        audio.showDialog(Audio75071.DIALOG_TRACK_INFO);
    }

    private Audio75071 audio;
    private AudioItem item;
}
