package com.galribex.ayatulkursimp3;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file, keyed by the track's URI. Each setter creates the record when it
 * is missing. The service changes the records on the main thread while CacheSyncTask, the saver
 * and the updater read them on their own threads, so they are held in a ConcurrentHashMap.
 */
class AudioCacheMap {
    interface CacheMapListener {
        void onFileDeleted(String filename, String path, boolean success);
    }

    /** A placeholder with no records and no listeners. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheMapListener mapListener;
    /** Told of every status that is set, also one equal to the old status. */
    CacheStatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** The record of the key, or null. A null key has no record. */
    private CacheItem find(String key) {
        return key == null ? null : items.get(key);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            items.putIfAbsent(key, new CacheItem());
            item = items.get(key);
        }
        return item;
    }

    boolean contains(String key) {
        return find(key) != null;
    }

    void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;

        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    CacheItem.Status getStatus(String key) {
        CacheItem item = find(key);
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    void setCached(String key, boolean cached) {
        item(key).downloaded = cached;
    }

    boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    /**
     * Takes the other map's records for the keys this map lacks. Where both hold a key, this
     * map's record wins: the service calls this on the map just read from a file, so the file's
     * records, with their files and flags, are kept over what was held until then.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /** Full path of the key's file, or "" when the key has no file name. */
    String getPath(String key) {
        CacheItem item = find(key);
        return item == null || item.filename == null ? "" : getDirectory() + "/" + item.filename;
    }

    /** The app's own folder on external storage, which needs no permission from API 19 on. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.galribex.ayatulkursimp3/cache/audio").getAbsolutePath();
    }

    /**
     * A name made from the whole key, so each key has its own, that keeps the extension of the
     * URI's last path segment, e.g. "http://host/a/talk.mp3?x=1" gives "<uuid>.mp3".
     */
    String createFilename(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        return UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString() +
                (dot < 0 ? "" : segment.substring(dot));
    }

    /** Sets the bare name of the key's file in getDirectory(). */
    void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setPlaybackPosition(String key, int position) {
        item(key).playbackPosition = position;
    }

    /** The key's record itself, or CacheItem.empty() when there is none. */
    CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * Writes the records as one JSON object keyed by URI, e.g. {"http://host/a.mp3":
     * {"downloaded":true,"filename":"<uuid>.mp3","status":"DOWNLOADED","playbackPosition":0}},
     * and closes the stream.
     */
    void write(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("downloaded", item.downloaded)
                    .put("filename", item.filename)
                    .put("status", item.status.name())
                    .put("playbackPosition", item.playbackPosition));
        }

        Writer writer = new OutputStreamWriter(out, "UTF-8");
        try {
            writer.write(json.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * Reads a map that write() wrote, and closes the stream. The map has no listeners. A status
     * name that is not a CacheItem.Status throws IllegalArgumentException.
     */
    static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[4096];
            for (int count; (count = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }

        JSONObject json = new JSONObject(text.toString());
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.downloaded = record.optBoolean("downloaded");
            item.filename = record.optString("filename", null);
            item.status = CacheItem.Status.valueOf(record.optString("status", "NONE"));
            item.playbackPosition = record.optInt("playbackPosition");
        }
        return map;
    }
}
