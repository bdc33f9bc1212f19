/*
 * Models a playlist and two ways to produce one: PlaylistStorage reads or writes it as JSON in the
 * app's files, and PlaylistExpander builds one from parallel string arrays. Both helpers carry a
 * volatile state that another thread may set to CANCELLED. Their loops check it between tracks, so
 * a cancel stops them between tracks. A Playlist is built only through the private constructor,
 * reached from the storage or the expander. Its fields never change afterwards, but the JSON
 * objects and track list it holds are shared, not copied.
 */
package com.obdalin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, the folder its track files are taken against, four key-value bags and its
 * tracks.
 */
public class Playlist {

    /**
     * An immutable track. file is a full path when built by the expander, or exactly what the
     * stored JSON held when read.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String baseDir;
    public final JSONObject settings;
    public final JSONObject metadata;
    public final JSONObject attributes;
    public final JSONObject extras;
    public final List<Track> tracks;

    /**
     * Builds the playlist that the storage read.
     */
    Playlist(PlaylistStorage storage, Context context) {
        // Takes the fields of the playlist that the storage holds; the context is not used.
        this(storage.playlist.id, storage.playlist.baseDir, storage.playlist.settings, storage.playlist.metadata,
                storage.playlist.attributes, storage.playlist.extras, storage.playlist.tracks);
    }

    private Playlist(String id, String baseDir, JSONObject settings, JSONObject metadata, JSONObject attributes,
            JSONObject extras, List<Track> tracks) {
        this.id = id;
        this.baseDir = baseDir;
        this.settings = settings;
        this.metadata = metadata;
        this.attributes = attributes;
        this.extras = extras;
        this.tracks = tracks;
    }

    /**
     * Reads and writes a playlist in the app's own files. The file is JSON: the time it was
     * written, the id, the folder, the four bags and the tracks. Example:
     * {"savedAt":1700000000000,"id":"rock","baseDir":"/sdcard/Music","settings":{},"metadata":{},
     * "attributes":{},"extras":{},"tracks":[{"file":"/sdcard/Music/a.mp3","title":"A",
     * "description":"","type":"audio"}]}
     */
    public static class PlaylistStorage {

        public enum ReaderState {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * Shared between the thread doing the read and any thread that cancels it.
         */
        public volatile ReaderState state = ReaderState.PENDING;
        /**
         * When the playlist that was read had been written, in milliseconds since the epoch.
         */
        public long loadedAt;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == ReaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException. A file that cannot be parsed ends in
         * FAILED, and a cancelled read stops, both without an exception.
         */
        public void read(Context context, String filename) throws IOException {
            // A storage cancelled before the call reads nothing and stays CANCELLED.
            if (isCancelled())
                return;

            state = ReaderState.RUNNING;

            // I/O errors, including a missing file, propagate with the state left at RUNNING.
            String text = AudioCacheLoader.readText(context, filename);

            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<Track>();

                // Cancellation is checked before each track, so a cancel stops the read between
                // tracks.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);

                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }

                // A cancel after the last track still drops the result, so playlist and loadedAt
                // are set only when the whole read completes.
                if (isCancelled())
                    return;

                // id and savedAt are required. baseDir and the four bags are optional and become
                // null when absent or not objects. A missing required key throws JSONException and
                // ends in FAILED.
                playlist = new Playlist(json.getString("id"), json.optString("baseDir", null),
                        json.optJSONObject("settings"), json.optJSONObject("metadata"),
                        json.optJSONObject("attributes"), json.optJSONObject("extras"), tracks);
                loadedAt = json.getLong("savedAt");
                state = ReaderState.DONE;
            }
            catch (JSONException e) {
                state = ReaderState.FAILED;
            }
        }

        public void write(Context context, String filename) throws IOException {
            // write ignores an earlier CANCELLED and always goes ahead.
            state = ReaderState.RUNNING;

            try {
                JSONArray tracks = new JSONArray();

                for (Track track : playlist.tracks)
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));

                // savedAt records the write time, which the age check after a later read compares
                // against.
                AudioCacheSaver.writeText(context, filename, new JSONObject()
                        .put("savedAt", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("baseDir", playlist.baseDir)
                        .put("settings", playlist.settings)
                        .put("metadata", playlist.metadata)
                        .put("attributes", playlist.attributes)
                        .put("extras", playlist.extras)
                        .put("tracks", tracks)
                        .toString());
                state = ReaderState.DONE;
            }
            catch (JSONException e) {
                state = ReaderState.FAILED;
                // JSON errors are rethrown as IOException. An I/O failure from writeText
                // propagates directly and leaves the state at RUNNING.
                throw new IOException(e);
            }
        }
    }

    /**
     * Makes a new playlist from parallel arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING, RUNNING, CANCELLED, DONE
        }

        /**
         * Written by the expanding thread and by whichever thread cancels.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public JSONObject settings;
        public JSONObject metadata;
        public JSONObject attributes;
        public JSONObject extras;
        private final String id;
        private final String baseDir;
        private final List<Track> tracks = new ArrayList<Track>();

        public PlaylistExpander(String id, String baseDir) {
            this.id = id;
            this.baseDir = baseDir;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * One track per file, the file taken against baseDir and the other three from the same
         * index. A cancel stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // An expander cancelled beforehand adds no tracks and stays CANCELLED.
            if (isCancelled())
                return this;

            state = ExpanderState.RUNNING;

            // Example: baseDir "/sdcard/Music" and files[0] "a.mp3" give "/sdcard/Music/a.mp3". A
            // null baseDir leaves each file as given. The other three arrays must be at least as
            // long as files.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(new File(baseDir, files[i]).getPath(), titles[i], descriptions[i], trackTypes[i]));

            // A cancel during the loop leaves CANCELLED together with the tracks gathered so far.
            if (!isCancelled())
                state = ExpanderState.DONE;

            return this;
        }

        /**
         * Works in any state, including after a cancel. The new playlist shares this expander's
         * track list, so a later expand on the same expander changes it too.
         */
        public Playlist build() {
            return new Playlist(id, baseDir, settings, metadata, attributes, extras, tracks);
        }
    }
}
