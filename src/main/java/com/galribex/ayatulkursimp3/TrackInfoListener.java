/*
 * Callback that receives a track's artist, album and year.
 */
package com.galribex.ayatulkursimp3;

interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
