/*
 * Drives the playlist manager IntentService through load, expand, save and cancel, and checks both
 * the local broadcasts it sends and the status it stores in shared preferences. setUp clears the
 * static loaded playlist and AudioService.playlist, registers a receiver for the five broadcasts,
 * and writes a one-track playlist to saved.json. run() builds the service, handles one intent
 * synchronously, idles the main looper so the broadcasts arrive, and returns the newest broadcast.
 */
package com.moe.ajnbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Serves as the prefix for the manager's actions and broadcasts, and also as the name of the
     * preferences file that holds its status.
     */
    private static final String MANAGER = "com.moe.ajnbe.Audioplayer_1605021163_13c095f9cf.PlaylistManager";
    private static final String EXTRA = "com.moe.ajnbe.PlaylistManager.extra.";
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"};

    private Application context;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        // Both are static and outlive a test, so each test starts with nothing loaded.
        Audioplayer_1605021163_13c095f9cf_PlaylistManager.setLoadedPlaylist(null);
        AudioService.playlist = null;

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for(String broadcast : BROADCASTS)
        {
            filter.addAction(MANAGER + ".broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // Rewritten before every test so that loads find the same fixture.
        new Playlist.Serializer(playlist()).write(context, "saved.json");
    }

    private static Playlist playlist()
    {
        Playlist.Builder builder = new Playlist.Builder("p1", "Mine");
        builder.attributes.put("colour", "blue");
        // Holds one file and one title, with empty description and type arrays. The load test
        // expects that track's description to come back as an empty string.
        return builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[0], new String[0]).build();
    }

    private Intent intent(String action)
    {
        // The explicit component sends the intent straight to the manager class; the data URI is
        // null.
        return new Intent(MANAGER + ".action." + action, null, context, Audioplayer_1605021163_13c095f9cf_PlaylistManager.class);
    }

    private Intent load(String filename)
    {
        return Audioplayer_1605021163_13c095f9cf_PlaylistManager.loadIntent(context, filename);
    }

    /** EXPAND with the player's arrays, saved after expanding. */
    private Intent expandAndSave()
    {
        // Four resource string arrays. The expand test expects the second track to come from them
        // as track2.mp3, titled Track 2.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1605021163_13c095f9cf_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1605021163_13c095f9cf_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1605021163_13c095f9cf_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1605021163_13c095f9cf_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent and returns the last broadcast it sent. */
    private Intent run(Intent intent)
    {
        // handleIntent runs the work on this thread, but local broadcasts reach receivers only
        // when the main looper runs, which is why the looper is idled.
        Robolectric.buildIntentService(Audioplayer_1605021163_13c095f9cf_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // If the intent sent nothing, the index is -1 and get throws IndexOutOfBoundsException.
        return received.get(received.size() - 1);
    }

    private static void assertBroadcast(String broadcast, String status, Intent intent)
    {
        assertEquals(MANAGER + ".broadcast." + broadcast, intent.getAction());
        // Successful broadcasts carry no status, so null is expected for them.
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadReadsSavedPlaylistOrTellsWhyNot() throws Exception
    {
        Intent loaded = run(load("saved.json"));
        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1605021163_13c095f9cf_PlaylistManager.getLoadedPlaylist();
        assertEquals("blue", playlist.attributes.get("colour"));
        assertEquals(1, playlist.tracks.size());
        assertEquals("A", playlist.tracks.get(0).title);
        assertEquals("", playlist.tracks.get(0).description);
        // Loading is expected to hand the same instance to AudioService.
        assertSame(playlist, AudioService.playlist);

        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(load("missing.json")));

        // Sleeping 5 ms makes saved.json older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", run(load("saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));

        // An empty file name is expected to fail with ERROR_LOADING rather than NOT_FOUND.
        assertBroadcast("ERROR", "ERROR_LOADING", run(load("")));
    }

    @Test
    public void expandBuildsTracksFromResourcesAndSaves()
    {
        Audioplayer_1605021163_13c095f9cf_PlaylistManager.setLoadedPlaylist(playlist());
        assertBroadcast("PLAYLIST_SAVED", null, run(expandAndSave()));
        // With SAVE_AFTER_EXPANDING, expanding sends EXPANDED and then SAVED, so the expand
        // broadcast is the one before the last.
        Intent expanded = received.get(received.size() - 2);
        assertBroadcast("PLAYLIST_EXPANDED", null, expanded);
        assertEquals("p1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1605021163_13c095f9cf_PlaylistManager.getLoadedPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals("blue", playlist.attributes.get("colour"));
        // The single track grows to two tracks, and the colour attribute survives.
        assertEquals(2, playlist.tracks.size());
        assertEquals("track2.mp3", playlist.tracks.get(1).file);
        assertEquals("Track 2", playlist.tracks.get(1).title);

        Audioplayer_1605021163_13c095f9cf_PlaylistManager.setLoadedPlaylist(null);
        // Reloading expanded.json checks that the resource description of the second track
        // survived the save.
        assertBroadcast("PLAYLIST_LOADED", null, run(load("expanded.json")));
        assertEquals(context.getResources().getStringArray(R.array.audioplayer_1605021163_13c095f9cf_descriptions)[1],
                Audioplayer_1605021163_13c095f9cf_PlaylistManager.getLoadedPlaylist().tracks.get(1).description);
    }

    @Test
    public void saveWritesLoadedPlaylistOrFailsWithoutOne() throws Exception
    {
        Audioplayer_1605021163_13c095f9cf_PlaylistManager.setLoadedPlaylist(playlist());
        assertBroadcast("PLAYLIST_SAVED", null, run(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json")));
        Playlist.Serializer reader = new Playlist.Serializer();
        // The copy is read back with a fresh Serializer and built into a Playlist to confirm it
        // keeps the id p1.
        reader.read(context, "copy.json");
        assertEquals("p1", new Playlist(reader, context).id);

        Audioplayer_1605021163_13c095f9cf_PlaylistManager.setLoadedPlaylist(null);
        // With no loaded playlist there is nothing to write, so SAVE is expected to fail with
        // ERROR_SAVING.
        assertBroadcast("ERROR", "ERROR_SAVING", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json")));
    }

    @Test
    public void cancelEndsLaterLoad()
    {
        IntentServiceController<Audioplayer_1605021163_13c095f9cf_PlaylistManager> controller =
                Robolectric.buildIntentService(Audioplayer_1605021163_13c095f9cf_PlaylistManager.class, load("saved.json")).create();
        // CANCEL reaches onStartCommand before the queued load is handled. The load is expected to
        // end with CANCELLED_LOADING and leave nothing loaded.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertBroadcast("ERROR", "CANCELLED_LOADING", received.get(received.size() - 1));
        assertNull(Audioplayer_1605021163_13c095f9cf_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void statusIsStoredAtEachStep() throws Exception
    {
        final List<String> seen = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences(MANAGER, Context.MODE_PRIVATE);
        // Records the combined status on every change to the manager's preferences, which gives
        // the sequence of stored steps.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> seen.add(status());
        preferences.registerOnSharedPreferenceChangeListener(listener);
        assertEquals("UNKNOWN false false false", status());

        Audioplayer_1605021163_13c095f9cf_PlaylistManager.setLoadedPlaylist(playlist());
        run(expandAndSave());
        // Each entry reads: status, expanding, loading or expanding, saving or expanding.
        // EXPANDING sets all three flags, while SAVING sets only the last.
        assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false",
                "SAVING false false true", "SAVED false false false"), seen);

        // A file that is not a playlist leaves the load at LOADING.
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        // The broadcast carries LOADING as its status, and only the loading flag stays set.
        assertBroadcast("PLAYLIST_NOT_LOADED", "LOADING", run(load("bad.json")));
        assertEquals("LOADING false true false", status());
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private String status()
    {
        // Joins the stored status and the three flags with spaces; before any step it reads
        // UNKNOWN false false false.
        return Audioplayer_1605021163_13c095f9cf_PlaylistManager.readStatus(context)
                + " " + Audioplayer_1605021163_13c095f9cf_PlaylistManager.isExpanding(context)
                + " " + Audioplayer_1605021163_13c095f9cf_PlaylistManager.isLoadingOrExpanding(context)
                + " " + Audioplayer_1605021163_13c095f9cf_PlaylistManager.isSavingOrExpanding(context);
    }
}
