/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker, with the
 * intent action choosing the job. Status is kept both in a volatile field and in private shared
 * preferences, so static helpers such as readStatus can answer without a service instance. Results
 * go out as local broadcasts that carry the filename, the playlist id or the status name. The
 * working playlist is a static field: a successful load or expand replaces it, and a save writes
 * it out. A cancel intent is handled in onStartCommand on the main thread and sets flags that the
 * worker checks between steps.
 */
package com.moe.ajnbe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @see IntentService
 */
public class Audioplayer_1605021163_13c095f9cf_PlaylistManager extends IntentService
{
    /**
     * File name of the shared preferences that hold the last status; getNamePrefix builds on it.
     */
    private static final String PREFERENCES_NAME = "com.moe.ajnbe.Audioplayer_1605021163_13c095f9cf.PlaylistManager";

    /**
     * Actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.moe.ajnbe.Audioplayer_1605021163_13c095f9cf.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.moe.ajnbe.Audioplayer_1605021163_13c095f9cf.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.moe.ajnbe.Audioplayer_1605021163_13c095f9cf.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.moe.ajnbe.Audioplayer_1605021163_13c095f9cf.PlaylistManager.action.CANCEL";

    /**
     * Intent extras; only the playlist id and status keys are package-visible, so receivers of the
     * broadcasts can read them.
     */
    private static final String EXTRA_FILENAME = "com.moe.ajnbe.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.moe.ajnbe.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.moe.ajnbe.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.moe.ajnbe.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.moe.ajnbe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.moe.ajnbe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.moe.ajnbe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.moe.ajnbe.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.moe.ajnbe.PlaylistManager.extra.STATUS";

    /**
     * Local broadcast actions for job outcomes. ERROR covers both failed and cancelled jobs, while
     * NOT_LOADED covers a load that ran without producing a playlist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.moe.ajnbe.Audioplayer_1605021163_13c095f9cf.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.moe.ajnbe.Audioplayer_1605021163_13c095f9cf.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.moe.ajnbe.Audioplayer_1605021163_13c095f9cf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.moe.ajnbe.Audioplayer_1605021163_13c095f9cf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.moe.ajnbe.Audioplayer_1605021163_13c095f9cf.PlaylistManager.broadcast.ERROR";

    /**
     * Key under which setStatus stores the status enum's name.
     */
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Created in onCreate; every broadcast here goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the main thread reads and cancels these in onStartCommand and onDestroy
     * while the worker thread replaces them.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Builder expander;
    /**
     * Mirrors the value last written to preferences. broadcastError and the NOT_LOADED broadcast
     * copy its name, so the status must be set before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent; nothing in this class clears it, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared with callers of setLoadedPlaylist
     * and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1605021163_13c095f9cf_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1605021163_13c095f9cf_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load intent with a max age of 0, which loadPlaylist treats as no age limit, so such
     * a load never reports STALE.
     */
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1605021163_13c095f9cf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new Serializer kept in the loader field so a cancel can reach it.
     * It returns a playlist only when the read finished, did not fail and passed the age test; a
     * cancelled or FAILED read returns null and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.Serializer();

        try
        {
            // The time is taken before the read, so time spent reading does not add to the
            // measured age.
            final long now = System.currentTimeMillis();

            loader.read(this, filename);

            if(!loader.isCancelled())
            {
                if(loader.state != Playlist.Serializer.State.FAILED)
                {
                    final long age = now - loader.timestamp;

                    // A max age of 0 or less turns the check off. With 86,400,000 ms and a
                    // timestamp two hours old, age is 7,200,000 and the playlist is fresh; a
                    // timestamp in the future makes age negative and counts as stale.
                    if(maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
                    {
                        playlist = new Playlist(loader, this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before the caller sends its
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        }
        catch(FileNotFoundException fnfe)
        {
            // Caught ahead of the general IOException, its supertype, so a missing file gets its
            // own status rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the stored status rather than the field, so it works from any context without a
     * running service. It returns UNKNOWN when nothing was stored; a stored string that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences
                (
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                );

        if(preferences != null)
        {
            if(preferences.contains(PREFERENCES_KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(preferences.getString
                        (
                                PREFERENCES_KEY_STATUS,
                                PlaylistStatus.UNKNOWN.name()
                        ));
            }
        }

        return status;
    }

    public static String getNamePrefix()
    {
        return PREFERENCES_NAME + '.';
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Writes through a new Serializer and reports SAVED plus a PLAYLIST_SAVED broadcast, and the
     * early return skips the error path. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.Serializer(playlist);

            try
            {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step; each status change is written before any
     * broadcast that follows it.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        saveStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences
                (
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                );

        if(preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status name from the field, so callers set the error status first. The filename
     * and id are added only when given.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These read the stored status, so they reflect whichever instance last wrote it.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Ready before any intent reaches onHandleIntent, since onCreate runs first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is cancelled, but not while SAVING, because the loader field then holds
        // the serializer doing the write and it is left to finish.
        if
        (
            status != PlaylistStatus.SAVING
            &&
                loader != null
            &&
                (loader.state==Playlist.Serializer.State.PENDING ||
                        loader.state==Playlist.Serializer.State.RUNNING)
        )
        {
            loader.state = Playlist.Serializer.State.CANCELLED;
        }

        if(expander != null && (expander.state ==
                Playlist.Builder.State.PENDING ||
                expander.state==Playlist.Builder.State.RUNNING))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        // Runs on the worker thread, one queued intent at a time in arrival order.
        if(workIntent != null)
        {
            final String action = workIntent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults the max age to 24 hours (86,400,000 ms); loadIntent
                // always sets 0.
                final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load because a cancel may arrive while reading. The
                    // expander check also catches a builder cancelled during an earlier expand.
                    if
                    (
                        cancelled
                        ||
                            (loader != null && loader.isCancelled())
                        ||
                            (expander != null && expander.isCancelled())
                    )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers calling
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent);
                        }
                        else
                        {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or still
                            // LOADING when the serializer ended in FAILED.
                            intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the current static playlist; with none loaded the job ends in
                // ERROR_EXPANDING.
                final Playlist playlist = loadedPlaylist;

                if(playlist != null)
                {
                    String playlistId = playlist.id;

                    // Resource ids of the four string arrays that supply the new tracks; missing
                    // extras give 0.
                    final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when asked and when the filename is not the empty string. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    }
                    else
                    {
                        final Resources resources = getResources();

                        if(resources != null)
                        {
                            // Assigned to the field before building, so onStartCommand or
                            // onDestroy can cancel it mid-build.
                            expander = new Playlist.Builder(playlist.id, playlist.name);

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The new builder takes over the loaded playlist's attributes,
                            // options, metadata and extras, so the expanded playlist keeps them.
                            expander.attributes = playlist.attributes;
                            expander.options = playlist.options;
                            expander.metadata = playlist.metadata;
                            expander.extras = playlist.extras;

                            expandedPlaylist = expander.addTracks
                            (
                                files,
                                titles,
                                descriptions,
                                trackTypes
                            )
                            .build();
                        }
                    }

                    // Checked after building because a cancel can arrive mid-build; the else-if
                    // keeps a job cancelled by the flag from reporting success.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if(!cancelled)
                    {
                        if(expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist before broadcasting, so receivers and
                            // the following save see the expanded one.
                            loadedPlaylist = expandedPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(intent);

                            // The save runs after the EXPANDED broadcast, so listeners hear of the
                            // expansion before the file is written.
                            if(save)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and itself handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = loadedPlaylist;

                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread while the worker may be busy, which is why cancel is handled here
     * rather than in the queue. The cancel intent still goes to super and is queued, and it then
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if(loader != null)
                {
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }

                // stopSelf asks the service to stop, which leads to onDestroy; that cancels any
                // serializer or builder still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
