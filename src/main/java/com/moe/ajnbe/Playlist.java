/*
 * Holds one audio playlist: an id, a name, four string maps and an ordered track list. The fields
 * are never reassigned, but the maps and the list are the objects passed in, not copies.
 * Serializer stores a playlist as one UTF-8 JSON object in an app-private file and reads it back,
 * and Builder assembles one from parallel string arrays. Both keep their progress in a volatile
 * State that only moves forward by compare-and-set, so a cancel from another thread stands.
 */
package com.moe.ajnbe;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist of the audio player: its id, name, four maps of strings and its tracks.
 */
public final class Playlist
{
    public final String id;
    public final String name;
    public final Map<String, String> attributes;
    public final Map<String, String> options;
    public final Map<String, String> metadata;
    public final Map<String, String> extras;
    public final List<Track> tracks;

    private Playlist(String id, String name, Map<String, String> attributes, Map<String, String> options,
                     Map<String, String> metadata, Map<String, String> extras, List<Track> tracks)
    {
        this.id = id;
        this.name = name;
        this.attributes = attributes;
        this.options = options;
        this.metadata = metadata;
        this.extras = extras;
        this.tracks = tracks;
    }

    /**
     * Makes the playlist that the serializer read.
     */
    public Playlist(Serializer serializer, Context context)
    {
        // Takes the serializer's playlist fields as they are; serializer.playlist must have been
        // set by a finished read or by the one-argument constructor, or this throws
        // NullPointerException.
        this(serializer.playlist.id, serializer.playlist.name, serializer.playlist.attributes,
                serializer.playlist.options, serializer.playlist.metadata, serializer.playlist.extras,
                serializer.playlist.tracks);
    }

    public static final class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads or writes a playlist as one JSON object in an app's private file.
     */
    public static final class Serializer
    {
        /**
         * PENDING until read starts, then RUNNING, then FINISHED or FAILED; CANCELLED comes only
         * from outside, through the public state field.
         */
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Changes of state other than cancelling are made by compare-and-set, so a CANCELLED set
         * from another thread is never overwritten.
         */
        private static final AtomicReferenceFieldUpdater<Serializer, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Serializer.class, State.class, "state");

        /**
         * Volatile so that the read loop sees a cancel set by another thread at its next chunk.
         */
        public volatile State state = State.PENDING;

        /**
         * When the file was written.
         */
        public long timestamp;

        /**
         * Set by the one-argument constructor or by a successful read; write needs it to be set.
         */
        private Playlist playlist;

        public Serializer()
        {
        }

        public Serializer(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Ends FAILED when the file is not a playlist, and returns early once cancelled.
         */
        public void read(Context context, String filename) throws IOException
        {
            // Only a PENDING serializer reads, so each instance reads at most once; a repeat call,
            // or one made after cancelling, returns at once.
            if(!STATE.compareAndSet(this, State.PENDING, State.RUNNING))
            {
                return;
            }

            try
            {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final InputStream in = context.openFileInput(filename);

                try
                {
                    final byte[] buffer = new byte[8192];
                    int count;

                    // Cancellation is checked before each 8 KiB chunk, so a cancel stops the loop
                    // within one more read.
                    while(!isCancelled() && (count = in.read(buffer)) != -1)
                    {
                        bytes.write(buffer, 0, count);
                    }
                }
                finally
                {
                    in.close();
                }

                // A cancel during reading leaves playlist unset and skips parsing, and the method
                // returns normally.
                if(isCancelled())
                {
                    return;
                }

                // Every key read below is required: a missing key or a wrong type throws
                // JSONException and ends in FAILED without playlist being set.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final JSONArray jsonTracks = json.getJSONArray("tracks");
                final List<Track> tracks = new ArrayList<>();

                for(int i = 0; i < jsonTracks.length(); i++)
                {
                    final JSONObject track = jsonTracks.getJSONObject(i);

                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }

                // timestamp and playlist are written before the FINISHED compare-and-set, so a
                // thread that sees FINISHED through the volatile state also sees both.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.getString("name"),
                        toMap(json.getJSONObject("attributes")), toMap(json.getJSONObject("options")),
                        toMap(json.getJSONObject("metadata")), toMap(json.getJSONObject("extras")),
                        tracks);

                // If a cancel arrived during parsing, this fails and state stays CANCELLED, even
                // though playlist is already filled.
                STATE.compareAndSet(this, State.RUNNING, State.FINISHED);
            }
            catch(JSONException e)
            {
                // A malformed file does not throw: read returns normally, and only state shows
                // FAILED.
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
            }
            catch(IOException e)
            {
                // I/O errors, a missing file among them, mark FAILED unless the read was
                // cancelled, and are then passed to the caller.
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);

                throw e;
            }
        }

        public void write(Context context, String filename) throws IOException
        {
            // write ignores state and cancellation; the field is stamped first, so the saved
            // timestamp and the field match.
            timestamp = System.currentTimeMillis();

            final byte[] bytes;

            try
            {
                final JSONArray tracks = new JSONArray();

                for(Track track : playlist.tracks)
                {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }

                bytes = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("attributes", new JSONObject(playlist.attributes))
                        .put("options", new JSONObject(playlist.options))
                        .put("metadata", new JSONObject(playlist.metadata))
                        .put("extras", new JSONObject(playlist.extras))
                        .put("tracks", tracks)
                        .toString()
                        .getBytes("UTF-8");
            }
            catch(JSONException e)
            {
                throw new IOException(e);
            }

            // The file is opened only after encoding succeeds, so a JSONException leaves an
            // existing file as it was; MODE_PRIVATE then replaces its contents.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

            try
            {
                out.write(bytes);
            }
            finally
            {
                out.close();
            }
        }

        private static Map<String, String> toMap(JSONObject json) throws JSONException
        {
            final Map<String, String> map = new HashMap<>();

            for(Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                final String key = keys.next();

                // getString coerces non-string values to text, so every value lands in the map as
                // a String.
                map.put(key, json.getString(key));
            }

            return map;
        }
    }

    /**
     * Builds a playlist from string arrays of files, titles, descriptions and track types.
     */
    public static final class Builder
    {
        /**
         * There is no FAILED state: building can only finish or be cancelled.
         */
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<Builder, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Builder.class, State.class, "state");

        public volatile State state = State.PENDING;

        /**
         * The built playlist gets these same map objects, and the same tracks list, so changes
         * made after build show through it.
         */
        public Map<String, String> attributes = new HashMap<>();
        public Map<String, String> options = new HashMap<>();
        public Map<String, String> metadata = new HashMap<>();
        public Map<String, String> extras = new HashMap<>();

        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public Builder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track a file; a missing title, description or type is "".
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Moves PENDING to RUNNING; when the state is already RUNNING or CANCELLED, the
            // compare-and-set fails quietly and the tracks are still added.
            STATE.compareAndSet(this, State.PENDING, State.RUNNING);

            // files sets the count and extra entries in the other arrays are ignored, so three
            // files with one title give titles [t0, "", ""].
            for(int i = 0; i < files.length; i++)
            {
                tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
            }

            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build()
        {
            STATE.compareAndSet(this, State.PENDING, State.RUNNING);

            // The first compare-and-set lets a builder with no tracks finish; this one succeeds
            // only from RUNNING, so a cancelled or already built builder returns null and at most
            // one playlist is built.
            if(!STATE.compareAndSet(this, State.RUNNING, State.FINISHED))
            {
                return null;
            }

            return new Playlist(id, name, attributes, options, metadata, extras, tracks);
        }

        public void cancel()
        {
            // A plain volatile write, so it replaces any state, FINISHED included; a playlist that
            // was already built is unaffected.
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        private static String item(String[] items, int index)
        {
            return index < items.length ? items[index] : "";
        }
    }
}
