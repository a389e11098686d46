/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported by a broadcast intent and by a status name kept in private shared
 * preferences. onHandleIntent dispatches on the intent action. LOAD reads a file through a
 * Playlist.PlaylistStore and checks its age, EXPAND builds a new playlist from string-array
 * resources with a Playlist.PlaylistExpander seeded from the current playlist, and SAVE writes the
 * current playlist to a private file. The result lives in a static field read through
 * getCurrentPlaylist. A CANCEL intent is caught in onStartCommand on the main thread, and the
 * volatile fields are what the two threads share.
 */
package com.lorsatra.violin.rohani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so the matching setStatus call has to come before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent expander so onStartCommand and onDestroy, which run on the main
     * thread, can cancel it while the worker thread is building.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the store in use by the current load or save, so a cancel from the main thread can
     * mark it CANCELLED while the worker reads or writes.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. Only a successful LOAD or EXPAND replaces it
     * here.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL in onStartCommand. No shown code sets it back to false, so it lasts as
     * long as this service instance.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only if the read did not throw, was not cancelled, did not end FAILED and
     * passed the age check. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING.
     * A cancelled or FAILED read that throws nothing leaves the caller's LOADING status in place.
     * For example, with the default one-day maxAge of 86,400,000 ms, a store whose loadedAt is
     * 90,000,000 ms before now is STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        long now, age;
        Playlist result = null;

        // Assigned to the field before reading so a CANCEL that arrives during the read can reach
        // this store.
        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // started.
                now = System.currentTimeMillis();

                store.read(PlaylistManager.this,
                        filename);

                if (!store.isCancelled() && (store.state != Playlist.PlaylistStore.StoreState.FAILED)) {
                    // A negative age, where loadedAt is later than now, also counts as stale
                    // below.
                    age = now - store.loadedAt;

                    // A maxAge of zero or less turns the age check off, so any readable file is
                    // accepted as FRESH.
                    if (maxAge > 0) {
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            result = new Playlist(store,
                                    PlaylistManager.this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else {
                        result = new Playlist(store,
                                PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnf) {
                // This catch has to stay ahead of the IOException one because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (result);
    }

    /**
     * Reads the preferences file that setStatus commits to, so other components can poll progress
     * without binding to the service. It returns UNKNOWN when no status has been stored yet.
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences(
                "com.lorsatra.violin.rohani.Audio278356.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return (result);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. A successful write returns early, so the tail of this method runs only for
     * rejected input or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        DataOutputStream output;
        Playlist.PlaylistStore temp;
        Intent intent;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onStartCommand or onDestroy can see and mark the save in
            // progress.
            store = new Playlist.PlaylistStore(playlist);

            temp = store;

            try {
                if (temp != null) {
                    output = null;
                    try {

                        temp.state = Playlist.PlaylistStore.StoreState.SAVING;

                        // MODE_PRIVATE replaces any existing file with the same name instead of
                        // appending to it.
                        output = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, Context.MODE_PRIVATE)));

                        temp.write(output);

                        temp.state = Playlist.PlaylistStore.StoreState.DONE;

                    } catch (IOException ex) {
                        // The state is marked FAILED, then the exception is rethrown so the outer
                        // catch ends in ERROR_SAVING.
                        temp.state = Playlist.PlaylistStore.StoreState.FAILED;
                        throw ex;
                    } finally {
                        // close still runs if flush throws. An exception from either call reaches
                        // the outer catch, so a failing close after a complete write is still
                        // reported as ERROR_SAVING.
                        if (output != null) {
                            try {
                                output.flush();
                            } finally {
                                output.close();
                            }
                        }
                    }
                    // The success status is committed before the PLAYLIST_SAVED broadcast, so
                    // receivers calling readStatus see SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    intent = new Intent();
                    intent.setAction(
                            "com.lorsatra.violin.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "com.lorsatra.violin.rohani.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(intent);
                }
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Updates the field first, because broadcastError reads it. It then commits synchronously on
     * the calling thread, so readStatus in another component sees the new value as soon as this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        this.status = status;

        prefs = this.getSharedPreferences(
                "com.lorsatra.violin.rohani.Audio278356.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra always comes from the current field. The filename and playlist id extras
     * are added only when they are non-null, so LOAD errors carry a filename and EXPAND errors
     * carry an id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(
                "com.lorsatra.violin.rohani.Audio278356.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.lorsatra.violin.rohani.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.lorsatra.violin.rohani.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.lorsatra.violin.rohani.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These predicates read the persisted status, not the instance field, so they work from any
     * component that has a ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status;
        status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status;
        status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is not marked cancelled while the status is SAVING, so a write in progress is
        // allowed to finish. Otherwise a store still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {

            if (store != null &&
                    (store.state == Playlist.PlaylistStore.StoreState.LOADING ||
                            (store.state == Playlist.PlaylistStore.StoreState.SAVING))) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        // Only an expander that is still pending or running is cancelled. A finished one is left
        // as it is.
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                        (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action;

        final Playlist temp;

        final String filename;
        final String[] fileNames, titles, descriptions, trackTypes;
        final long maxAge;
        final boolean saveAfterExpanding;

        if (intent != null) {
            action = intent.getAction();

            if ("com.lorsatra.violin.rohani.Audio278356.PlaylistManager.action.LOAD"
                    .equals(action)) {
                Intent broadcastIntent;
                Playlist newList;

                // LOADING is committed before reading, so isLoadingOrExpanding returns true for
                // the whole read.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(
                        "com.lorsatra.violin.rohani.PlaylistManager.extra.FILENAME");

                // defaults to one day
                maxAge = intent.getLongExtra(
                        "com.lorsatra.violin.rohani.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // store.
                if (filename != null && !"".equals(filename)) {
                    newList = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns and wins over any result, so
                    // a playlist read just before a cancel is dropped.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newList != null) {
                            if (newList != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.lorsatra.violin.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced only on a successful load. The
                                // status stays FRESH as set by loadPlaylist.
                                currentPlaylist = newList;

                                broadcastIntent.putExtra(
                                        "com.lorsatra.violin.rohani.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra explains the failure: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the store failed or was cancelled
                            // without throwing.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.lorsatra.violin.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.lorsatra.violin.rohani.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra(
                                    "com.lorsatra.violin.rohani.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.lorsatra.violin.rohani.Audio278356.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                Playlist newList;
                Intent broadcastIntent;
                String playlistId;
                int fileNamesResId, titlesResId, descriptionsResId,
                        trackTypesResId;

                // EXPANDING is committed first, so isExpanding and isSavingOrExpanding report true
                // while building.
                setStatus(PlaylistStatus.EXPANDING);

                // Works from a snapshot of the shared playlist, so a setCurrentPlaylist call from
                // elsewhere does not change the source in the middle of the build.
                temp = currentPlaylist;

                if (temp != null) {

                    playlistId = temp.id;

                    fileNamesResId = intent.getIntExtra(
                            "com.lorsatra.violin.rohani.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    titlesResId = intent.getIntExtra(
                            "com.lorsatra.violin.rohani.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    descriptionsResId = intent.getIntExtra(
                            "com.lorsatra.violin.rohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    trackTypesResId = intent.getIntExtra(
                            "com.lorsatra.violin.rohani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    filename = intent.getStringExtra(
                            "com.lorsatra.violin.rohani.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still lets saving be
                    // requested, because !"".equals(null) is true, and savePlaylist then rejects
                    // it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.lorsatra.violin.rohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    if (cancelled) {
                        newList = null;
                    } else if (temp != null) {
                        final Resources resources;

                        newList = null;
                        resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and source. The
                            // header fields copied below carry over to the built list.
                            expander = new Playlist.PlaylistExpander(temp.id,
                                    temp.source);

                            if (expander != null) {
                                // The four arrays are passed to populate in the same order as
                                // their resource ids: files, titles, descriptions, track types.
                                fileNames = resources
                                        .getStringArray(fileNamesResId);
                                titles = resources
                                        .getStringArray(titlesResId);
                                descriptions = resources
                                        .getStringArray(descriptionsResId);
                                trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                expander.lang = temp.lang;
                                expander.title = temp.title;
                                expander.description = temp.description;
                                expander.trackType = temp.trackType;

                                newList = expander
                                        .populate(fileNames, titles,
                                                descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        newList = null;
                    }

                    // A cancel, also of an expander while it was building, wins over a result it
                    // may still have returned.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newList != null) {
                        // EXPANDED is committed and broadcast before any save. A save that follows
                        // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newList != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.lorsatra.violin.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newList;

                            broadcastIntent.putExtra(
                                    "com.lorsatra.violin.rohani.PlaylistManager.extra.PLAYLIST_ID",
                                    newList.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lorsatra.violin.rohani.Audio278356.PlaylistManager.action.SAVE"
                    .equals(action)) {

                // SAVE writes whatever playlist is current when the intent is handled. A null
                // playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(
                                "com.lorsatra.violin.rohani.PlaylistManager.extra.FILENAME"));
            } else if ("com.lorsatra.violin.rohani.Audio278356.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            if ("com.lorsatra.violin.rohani.Audio278356.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                // The flag is set before the store and expander are marked, so the worker's checks
                // after a load or build see the cancel even if the operation returned normally.
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop. The stop leads to onDestroy, which cancels the
                // store and expander again according to its own rules.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
