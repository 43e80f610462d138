/*
 * Holds an immutable playlist and the two ways to make one. Loader reads or writes a playlist's
 * fields through a Properties file in the app's private storage, and Expander builds tracks from
 * parallel arrays. Both keep a volatile state that their loops check once per track, so a cancel
 * from another thread stops the work between tracks. A finished Loader or Expander is turned into
 * a Playlist, whose constructor copies the track list into an unmodifiable one, so later changes
 * to the builder's list don't reach it.
 */
package net.solraro.radiormcsby;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A playlist and its tracks. Loader keeps it in an app file; Expander builds its tracks.
 */
public class Playlist {
    final String id;
    final String title;
    final String url;
    final String description;
    final String name;
    final String image;
    final List<Track> tracks;

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    Playlist(Loader loader, Context context) {
        this(loader.id, loader.title, loader.url, loader.description, loader.name, loader.image, loader.tracks);
    }

    private Playlist(String id, String title, String url, String description, String name, String image, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.description = description;
        this.name = name;
        this.image = image;
        // Copying before wrapping means the Loader's or Expander's own list can keep changing
        // without altering this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Loads a playlist from, or saves one to, an app file of java.util.Properties: the playlist's
     * fields, loadedAt (when it was saved), the track count and each track's fields.
     */
    static class Loader {
        enum State {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED,
            IGNORED
        }

        /**
         * Volatile so that a CANCELLED written on another thread is seen by the track loop in
         * load.
         */
        volatile State state = State.IDLE;
        long loadedAt;
        String id;
        String title;
        String url;
        String description;
        String name;
        String image;
        final List<Track> tracks = new ArrayList<>();

        Loader() {
        }

        /**
         * Copies a playlist's fields so that save can write it; the Track objects are shared, and
         * their fields are all final.
         */
        Loader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            url = playlist.url;
            description = playlist.description;
            name = playlist.name;
            image = playlist.image;
            tracks.addAll(playlist.tracks);
        }

        /**
         * A cancelled loader is done: what it read is not to be used.
         */
        boolean isDone() {
            return state == State.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            // CANCELLED is never overwritten here: a cancel before or during load keeps its state,
            // though the file is still read.
            if (state != State.CANCELLED) {
                state = State.LOADING;
            }
            Properties properties = new Properties();
            // openFileInput throws FileNotFoundException, an IOException, when the file is absent;
            // the state is then left as set above.
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
            }
            try {
                // Missing numeric keys default to 0, so a file without loadedAt or tracks loads
                // with time 0 and no tracks; other missing fields come back null.
                loadedAt = Long.parseLong(properties.getProperty("loadedAt", "0"));
                id = properties.getProperty("id");
                title = properties.getProperty("title");
                url = properties.getProperty("url");
                description = properties.getProperty("description");
                name = properties.getProperty("name");
                image = properties.getProperty("image");
                int count = Integer.parseInt(properties.getProperty("tracks", "0"));
                // Tracks are appended to the list rather than replacing it. For tracks=2 the keys
                // read are 0.file through 0.type, then 1.file through 1.type; an index with no
                // keys gives a track of four nulls.
                for (int i = 0; i < count && state != State.CANCELLED; i++) {
                    tracks.add(new Track(properties.getProperty(i + ".file"), properties.getProperty(i + ".title"),
                            properties.getProperty(i + ".description"), properties.getProperty(i + ".type")));
                }
            } catch (NumberFormatException e) {
                // A non-numeric loadedAt or tracks value is reported as an IOException naming the
                // file; no track has been added by then, since both numbers are parsed before the
                // loop.
                throw new IOException("Not a playlist file: " + filename, e);
            }
            if (state != State.CANCELLED) {
                state = State.LOADED;
            }
        }

        void save(Context context, String filename) throws IOException {
            // Unlike load, save sets its states unconditionally, so it overwrites a CANCELLED
            // state.
            state = State.SAVING;
            // loadedAt is stamped with the save time and kept in the loader, so it matches what
            // gets written.
            loadedAt = System.currentTimeMillis();
            Properties properties = new Properties();
            put(properties, "loadedAt", String.valueOf(loadedAt));
            put(properties, "id", id);
            put(properties, "title", title);
            put(properties, "url", url);
            put(properties, "description", description);
            put(properties, "name", name);
            put(properties, "image", image);
            // The count written equals the number of indexed key groups, 0 through size minus one,
            // which is exactly what load reads back.
            put(properties, "tracks", String.valueOf(tracks.size()));
            for (int i = 0; i < tracks.size(); i++) {
                Track track = tracks.get(i);
                put(properties, i + ".file", track.file);
                put(properties, i + ".title", track.title);
                put(properties, i + ".description", track.description);
                put(properties, i + ".type", track.type);
            }
            // MODE_PRIVATE replaces any earlier file of that name; if opening or writing throws,
            // the state stays SAVING.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            }
            state = State.SAVED;
        }

        /**
         * A null value is left out, and so reads back as null.
         */
        private static void put(Properties properties, String key, String value) {
            // Properties is a Hashtable and throws on a null value, hence the check.
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays of files, titles, descriptions and types,
     * stopping when cancelled.
     */
    static class Expander {
        enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile for the same reason as Loader.state: cancel may run on another thread than
         * expand.
         */
        volatile State state = State.PENDING;
        final String id;
        final String title;
        /**
         * Not set by the constructor; these stay null in the built playlist unless assigned before
         * build.
         */
        String url;
        String description;
        String name;
        String image;
        private final List<Track> tracks = new ArrayList<>();

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // As in load, a cancel is never overwritten by RUNNING or DONE.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // The files array fixes the track count, and extra entries in the other arrays are
            // ignored. A cancel stops the loop but keeps the tracks added so far, which build
            // still uses.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            // Returns itself so that expand and build chain, as AppStart does.
            return this;
        }

        Playlist build() {
            return new Playlist(id, title, url, description, name, image, tracks);
        }

        private static String at(String[] values, int index) {
            // A shorter array yields null: files of length 3 and titles of length 1 give tracks 1
            // and 2 null titles.
            return (index < values.length ? values[index] : null);
        }
    }
}
