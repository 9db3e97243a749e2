/*
 * Holds one playlist's tracks, its shuffle and repeat modes, the player state and a current index,
 * and moves that index through a play order that is either the item indices in sequence or a
 * stored shuffle order. PlaylistBuilder makes a playlist from parallel resource arrays, and
 * PlaylistExpander reuses it to rebuild the tracks for a given id and name while keeping a state
 * that cancel can set. PlaylistLoader reads a playlist saved as one JSON object with an added
 * timestamp field, and writes one to a stream. toJson and fromJson must use the same field names
 * and enum names.
 */
package com.galribex.ayatulkursimp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist with their play order, the current track and the player's state
 * for it. Playlists with the same id are the same playlist, whatever their content.
 */
class Playlist {
    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum LoadStrategy {
        AUTOMATIC
    }

    enum AdvanceReason {
        /** The user asked for another track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    String id;
    String name;
    String title;
    String description;
    String author;
    String artwork;
    String className;
    String audioFolder;
    LoadStrategy loadStrategy;
    PlaylistBuilder.BuilderSource source;
    long lastModified;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    /** Item indices in play order while shuffling. */
    List<Integer> shuffleOrder;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track: getItem and getCurrentItem then return null, and next or previous
     * start from the first track in play order.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** A copy that shares the items but has its own order and current track. */
    Playlist(Playlist other) {
        id = other.id;
        name = other.name;
        title = other.title;
        description = other.description;
        author = other.author;
        artwork = other.artwork;
        className = other.className;
        audioFolder = other.audioFolder;
        loadStrategy = other.loadStrategy;
        source = other.source;
        lastModified = other.lastModified;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        items = new ArrayList<>(other.items);
        // The order is copied too, so shuffling one copy leaves the other's order as it was.
        shuffleOrder = other.shuffleOrder == null ? null : new ArrayList<>(other.shuffleOrder);
        playerState = other.playerState;
        currentIndex = other.currentIndex;
    }

    /** The playlist that the loader read. */
    Playlist(PlaylistLoader loader, Context context) {
        // loader.playlist must be set by load or by the loader's constructor first, since copying
        // a null playlist throws NullPointerException.
        this(loader.playlist);
    }

    /** Playlists compare by value, so nothing needs preparing. */
    static void prepareCompare() {
    }

    /** Online the playlist is expanded by the playlist manager; offline it is built at once. */
    static boolean isExpandable(Context context) {
        // The answer comes only from NetworkStatus.isOnline, which stays false until
        // NetworkStatus.init has been given a context.
        return NetworkStatus.isOnline();
    }

    int getCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // An index of -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isSamePlaylist(Playlist other) {
        // Two distinct playlists that both have a null id are not the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** A new random order, starting with the current track when there is one. */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), so the value is removed rather than the
            // element at that position. With four items and current 2, a shuffle of [3, 0, 2, 1]
            // becomes [3, 0, 1], then [2, 3, 0, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stored order whose size no longer matches the items, for example after tracks were
            // added, is replaced, and the new one starts with the current track.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is built again on each call: 0 to count minus one.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track after the current one in play order. A track that ended stays current
     * while repeating one track; after the last track only ALL_TRACKS goes on, with the first.
     * Returns false when there is no track to move to.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended repeats under ONE_TRACK; a MANUAL next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so position + 1 is 0 and the first
        // track in play order becomes current; with order [2, 0, 1] that is index 2.
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            // On false the current index stays as it was.
            return false;
        }
        return true;
    }

    /**
     * Moves to the track before the current one in play order; before the first comes the last
     * only with ALL_TRACKS. Returns false when there is no track to move to.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (position == -1) {
            currentIndex = order.get(0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("description", description);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("className", className);
        json.put("audioFolder", audioFolder);
        // With org.json, putting a null value leaves the key out, which is why fromJson checks has
        // before calling valueOf.
        json.put("loadStrategy", loadStrategy == null ? null : loadStrategy.name());
        json.put("source", source == null ? null : source.name());
        json.put("lastModified", lastModified);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            // Each item needs a non-null trackType, since its name is written.
            track.put("trackType", item.trackType.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // optString with a null fallback keeps absent text fields null.
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.className = json.optString("className", null);
        playlist.audioFolder = json.optString("audioFolder", null);
        if (json.has("loadStrategy")) {
            playlist.loadStrategy = LoadStrategy.valueOf(json.getString("loadStrategy"));
        }
        if (json.has("source")) {
            playlist.source = PlaylistBuilder.BuilderSource.valueOf(json.getString("source"));
        }
        // lastModified, shuffleMode, repeatMode, currentIndex and items are required; getLong,
        // getString and the others throw JSONException when one is absent, and load turns that
        // into IOException. An enum name that no longer exists makes valueOf throw
        // IllegalArgumentException.
        playlist.lastModified = json.getLong("lastModified");
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // The saved index is not checked against the number of tracks; getItem returns null when
        // it is out of range.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            playlist.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
        }
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Builds a playlist from the parallel track arrays of the app's resources.
     */
    static class PlaylistBuilder {
        enum BuilderSource {
            RESOURCES
        }

        String id;
        String name;
        String title;
        String description;
        String author;
        String artwork;
        String className;
        LoadStrategy loadStrategy = LoadStrategy.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        BuilderSource source;
        /** The folder under the app's assets that holds the asset tracks. */
        String audioFolder = "audio";
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(Context context) {
        }

        /**
         * Replaces earlier tracks. titles, descriptions and trackTypes must each be at least as
         * long as files, and every trackTypes entry must name a TrackType, or valueOf throws
         * IllegalArgumentException.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(trackTypes[i])));
            }
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.className = className;
            playlist.audioFolder = audioFolder;
            playlist.loadStrategy = loadStrategy;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // lastModified is the time of the build, not of the source data.
            playlist.lastModified = System.currentTimeMillis();
            // Each build gets its own list, holding the same AudioItem objects as the builder's.
            playlist.items.addAll(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // There is no current track yet, so the whole order is random.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist from, and writes it to, a JSON file in the app's files, together with the
     * time it was saved.
     */
    static class PlaylistLoader {
        enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a state set on one thread is seen on another.
         */
        volatile State state = State.PENDING;
        /** When the playlist was saved. */
        long timestamp;
        Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            // The time of creation; load replaces it with the saved time.
            timestamp = System.currentTimeMillis();
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException for a missing file, IOException for one it cannot read. */
        void load(Context context, String filename) throws IOException {
            // Only PENDING becomes RUNNING. A loader in another state still reads the file; on
            // success its state is left as is, so a CANCELLED one stays CANCELLED, while any
            // failure sets FAILED.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is read into memory, then decoded as UTF-8 before parsing.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                throw e;
            } catch (IOException | JSONException | RuntimeException e) {
                state = State.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                // The timestamp is added as a field next to the playlist's own, where load reads
                // it back. playlist must be set, and the stream is left open for the caller to
                // close.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Rebuilds a playlist's tracks from the resource arrays, keeping its id, name, title,
     * description, author and artwork.
     */
    static class PlaylistExpander extends PlaylistBuilder {
        enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        volatile State state = State.PENDING;

        PlaylistExpander(String id, String name) {
            // The builder's constructor does nothing with the context, so null can be passed.
            super(null);
            this.id = id;
            this.name = name;
            // Marks the playlists that build makes from this expander as coming from the
            // resources.
            source = BuilderSource.RESOURCES;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * State is checked only before and after the tracks are set, so a cancel during or before
         * the call leaves the state CANCELLED but the tracks are still replaced.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            setTracks(files, titles, descriptions, trackTypes);
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            // Returns this, so build can follow directly.
            return this;
        }
    }
}
