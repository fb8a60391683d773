/*
 * Holds a playlist's details and tracks in a mutable object, plus two helpers that fill one.
 * PlaylistFile reads and writes the binary file form, and PlaylistExpander assembles a new
 * playlist from parallel arrays. Each helper keeps a volatile state that another thread may set to
 * CANCELLED, and their loops check it between tracks to stop early. Strings are written as a
 * presence flag followed by UTF data, so null fields survive a save and load.
 */
package com.galrara.pd;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks. PlaylistFile keeps one in the app's private files, and
 * PlaylistExpander builds one from track lists.
 */
public class Playlist {

    /**
     * Immutable once built, so playlists can share Track objects.
     */
    public static class Track {
        public final String fileName;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String fileName, String title, String description, String trackType) {
            this.fileName = fileName;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String id;
    String name;
    String description;
    String author;
    String artwork;
    String metadata;
    /**
     * Final, and filled by the constructors and by PlaylistExpander.build. Adding a Track adds a
     * reference, not a copy.
     */
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Takes the details and track references from the file's content playlist. The result is a
     * separate Playlist that shares the same Track objects.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.content.id, file.content.name);
        description = file.content.description;
        author = file.content.author;
        artwork = file.content.artwork;
        metadata = file.content.metadata;
        // Copies whatever tracks the content holds now, so after a cancelled load only the tracks
        // read before the cancel are copied.
        tracks.addAll(file.content.tracks);
    }

    /**
     * A playlist as a file: the details, the time it was saved and the tracks.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Set to CANCELLED from another thread to stop a running load.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * Milliseconds since the epoch: set from the file by load, and to the current time by save
         * just before writing.
         */
        public long savedTimeMillis;
        /**
         * The playlist that load fills and save writes.
         */
        private final Playlist content;

        public PlaylistFile() {
            // The cast picks the private (String, String) constructor; a bare null would be
            // ambiguous with the public (PlaylistFile, Context) one.
            this(new Playlist((String) null, null));
        }

        public PlaylistFile(Playlist playlist) {
            content = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING, so a file already CANCELLED stays cancelled and the
            // end check leaves it that way.
            if (state == FileState.PENDING) {
                state = FileState.RUNNING;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Reads must follow save's write order exactly: time, the six detail strings, the
                // track count, then four strings per track.
                savedTimeMillis = in.readLong();
                content.id = readString(in);
                content.name = readString(in);
                content.description = readString(in);
                content.author = readString(in);
                content.artwork = readString(in);
                content.metadata = readString(in);
                // Cancellation is checked before each track, so a cancelled load returns normally
                // with a partial list. Callers tell it apart by isCancelled, not by an exception.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    // Java evaluates arguments left to right, so the four reads fill fileName,
                    // title, description and trackType in the order save wrote them.
                    content.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
            } catch (IOException e) {
                // Any read error, including FileNotFoundException from openFileInput and
                // EOFException from a short file, marks FAILED before rethrowing.
                state = FileState.FAILED;
                throw e;
            }
            // A cancel during the load leaves CANCELLED rather than DONE.
            if (state == FileState.RUNNING) {
                state = FileState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Sets RUNNING whatever the earlier state, even CANCELLED, and ends DONE or FAILED;
            // save never checks for cancellation.
            state = FileState.RUNNING;
            savedTimeMillis = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(savedTimeMillis);
                writeString(out, content.id);
                writeString(out, content.name);
                writeString(out, content.description);
                writeString(out, content.author);
                writeString(out, content.artwork);
                writeString(out, content.metadata);
                out.writeInt(content.tracks.size());
                for (Track track : content.tracks) {
                    writeString(out, track.fileName);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            state = FileState.DONE;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // The presence flag lets null be stored. writeUTF throws UTFDataFormatException for a
            // string longer than 65535 encoded bytes.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist with the given details from lists of tracks, one entry a track in each.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        /**
         * Volatile so that a cancel from another thread is seen by build's loop.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String author;
        public String artwork;
        public String metadata;
        private final String id;
        private final String name;
        /**
         * Filled by addTracks, which may be called more than once. build does not clear it, so
         * each build includes every track added so far.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes) {
            // Every array is indexed up to fileNames.length. Example: three file names with two
            // titles throws ArrayIndexOutOfBoundsException at index 2, and entries beyond the
            // file-name count are ignored.
            for (int i = 0; i < fileNames.length; i++) {
                tracks.add(new Track(fileNames[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null when cancelled.
         */
        public Playlist build() {
            // Only PENDING moves to RUNNING. With no tracks the loop never checks the state, so
            // even a cancelled expander returns an empty playlist.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.metadata = metadata;
            for (Track track : tracks) {
                // Checked before each track, so a cancel stops the build and the partly built
                // playlist is discarded.
                if (isCancelled()) {
                    return null;
                }
                playlist.tracks.add(track);
            }
            // DONE is set only from RUNNING; a cancel that lands after the loop leaves CANCELLED
            // even though a playlist is returned.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
