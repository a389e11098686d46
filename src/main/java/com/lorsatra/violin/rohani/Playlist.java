/*
 * Holds a playlist's descriptive strings and tracks, with two helpers that fill one. PlaylistStore
 * moves a playlist to and from a private file in a fixed binary layout: a long time stamp, six UTF
 * strings, an int track count, then four UTF strings per track. Its write and read must keep that
 * exact order. PlaylistExpander builds a new playlist from four parallel arrays. Both helpers keep
 * a volatile state that another thread can set to CANCELLED to stop work between tracks.
 */
package com.lorsatra.violin.rohani;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, source, language, title, description and track type, and its tracks.
 */
public class Playlist {
    public String id = "";
    public String source = "";
    public String lang = "";
    public String title = "";
    public String description = "";
    public String trackType = "";
    public final List<Track> tracks = new ArrayList<Track>();

    /**
     * Only the nested helpers create empty playlists.
     */
    private Playlist() {
    }

    /**
     * Copies the store's playlist field by field; the new track list holds the same Track objects,
     * and the context is unused.
     */
    public Playlist(final PlaylistStore store, final Context context) {
        id = store.playlist.id;
        source = store.playlist.source;
        lang = store.playlist.lang;
        title = store.playlist.title;
        description = store.playlist.description;
        trackType = store.playlist.trackType;
        tracks.addAll(store.playlist.tracks);
    }

    public static class Track {
        public final String fileName;
        public final String title;
        public final String description;
        public final String trackType;

        Track(final String fileName, final String title,
              final String description, final String trackType) {
            this.fileName = fileName;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's files, with the time in
     * milliseconds at which it was taken.
     */
    public static class PlaylistStore {
        public enum StoreState {
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so a CANCELLED set on another thread is seen by the read loop.
         */
        public volatile StoreState state;
        public long loadedAt;
        private Playlist playlist;

        /**
         * A store meant for read starts LOADING; the other constructor leaves state null.
         */
        public PlaylistStore() {
            state = StoreState.LOADING;
        }

        public PlaylistStore(final Playlist playlist) {
            this.playlist = playlist;
            // A store built for saving stamps the current time; read replaces loadedAt with the
            // stored value.
            loadedAt = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return (state == StoreState.CANCELLED);
        }

        /**
         * Stops between tracks once the state turns CANCELLED.
         */
        public void read(final Context context, final String filename) throws IOException {
            final DataInputStream input = new DataInputStream(context.openFileInput(filename));
            try {
                playlist = new Playlist();
                loadedAt = input.readLong();
                playlist.id = input.readUTF();
                playlist.source = input.readUTF();
                playlist.lang = input.readUTF();
                playlist.title = input.readUTF();
                playlist.description = input.readUTF();
                playlist.trackType = input.readUTF();
                // Cancellation stops only this loop; the header fields are already read, and
                // finally still closes the file.
                for (int count = input.readInt(); count > 0 && !isCancelled(); count--) {
                    playlist.tracks.add(new Track(input.readUTF(), input.readUTF(),
                            input.readUTF(), input.readUTF()));
                }
                // A cancelled read keeps CANCELLED instead of DONE, with a partly filled playlist
                // already in place.
                if (!isCancelled()) {
                    state = StoreState.DONE;
                }
            } catch (IOException ex) {
                // A file cut short ends here too, since readLong and readUTF throw EOFException,
                // an IOException, before the declared count is reached.
                state = StoreState.FAILED;
                throw ex;
            } finally {
                input.close();
            }
        }

        /**
         * Does not flush or close the stream, which the caller owns; writeUTF throws for any
         * string over 65535 encoded bytes.
         */
        public void write(final DataOutputStream output) throws IOException {
            output.writeLong(loadedAt);
            output.writeUTF(playlist.id);
            output.writeUTF(playlist.source);
            output.writeUTF(playlist.lang);
            output.writeUTF(playlist.title);
            output.writeUTF(playlist.description);
            output.writeUTF(playlist.trackType);
            output.writeInt(playlist.tracks.size());
            for (final Track track : playlist.tracks) {
                output.writeUTF(track.fileName);
                output.writeUTF(track.title);
                output.writeUTF(track.description);
                output.writeUTF(track.trackType);
            }
        }
    }

    /**
     * Builds a playlist with the given id and source from arrays of track file names, titles,
     * descriptions and types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String lang = "";
        public String title = "";
        public String description = "";
        public String trackType = "";
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(final String id, final String source) {
            playlist.id = id;
            playlist.source = source;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return (state == ExpanderState.CANCELLED);
        }

        public PlaylistExpander populate(final String[] fileNames, final String[] titles,
                                         final String[] descriptions, final String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // Indexes all four arrays by the position in fileNames, so the others must be at least
            // as long or an ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < fileNames.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(fileNames[i], titles[i], descriptions[i],
                        trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            // Cancellation wins even after populate finished; the expander's public strings reach
            // the playlist only below.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.DONE;
            playlist.lang = lang;
            playlist.title = title;
            playlist.description = description;
            playlist.trackType = trackType;
            return playlist;
        }
    }
}
