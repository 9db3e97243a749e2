package com.galribex.ayatulkursimp3;

final class PlaylistSaveCallback implements PlaylistDataFetcher.PlaylistSaveListener {
    PlaylistSaveCallback(Audio75071 a, AudioItem i) {
        audio = a; item = i;
    }

    @Override
    public void onSuccess(PlaylistData pd) {
        Audio75071.access$3300(audio, item, pd);
    }

    @Override
    public void onFailure(String html, int code) {
        // Only failure codes -3 and -1 keep the returned html on the activity. Other codes drop
        // it.
        if (code == -3 || code == -1) {
            audio.lastFetchedHtml = html;
        }
    }

    private Audio75071 audio;
    private AudioItem item;
}
