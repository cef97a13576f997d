/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from resource arrays, and saving it. Results pass to
 * other components through the static current playlist and through broadcasts. Each step also
 * writes its status name to private shared preferences, so other components can poll it through
 * readStatus and the is… helpers. Expansion works on whatever the current playlist holds, whether
 * set by a load or by setCurrentPlaylist. A CANCEL intent is seen in onStartCommand, before
 * queueing, so it can mark a job that is already running as cancelled.
 */
package fr.lornelio.coursislamiquesmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A class that will load or save playlists in the background
 */
public class Audio63370_PlaylistManager extends IntentService {

    /**
     * Holds the store of the latest load or save, so that onDestroy and a cancel can reach it;
     * volatile because onStartCommand and onDestroy run on the main thread while jobs run on the
     * worker thread.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;
    /**
     * Set on the main thread by a CANCEL intent and read by the load and expand jobs on the worker
     * thread.
     */
    private volatile boolean cancelRequested;

    /**
     * In-memory copy of the last status passed to setStatus, used for the STATUS extra in
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance; load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;

    public Audio63370_PlaylistManager() {
        super("Audio63370_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load completes and the file is fresh. Otherwise it
     * returns null and leaves the reason in the status: STALE, NOT_FOUND or ERROR_LOADING, or
     * still LOADING when the store reports a cancelled load.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {

        Playlist playlist = null;

        store = new PlaylistStore();

        if (store != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);

                // was the load neither cancelled nor failed?
                if (!store.isCancelled() && !store.isFailed()) {

                    // is it fresh?
                    final long age = now - store.timestamp;
                    // A max age of zero or less turns the check off, and a timestamp in the future
                    // counts as stale; with the default of 86,400,000 ms, a file stamped 25 hours
                    // ago has an age of 90,000,000 ms and is stale.
                    if (max_age_millisecs > 0L && (age < 0L || age > max_age_millisecs)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, or UNKNOWN if none has been stored; the stored
     * name must match an enum constant, because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context
                .getSharedPreferences("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a filename that is not empty; when either is missing, or when
     * writing fails, it ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save out of the error path below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver that calls readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which step failed; the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra(
                    "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra(
                    "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status rather than the field, so any context can call them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left to finish its write; otherwise a pending or running store
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = PlaylistStoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any work starts, so pollers see the job as soon as it
                // begins.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME");
                // The default max age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long max_age_millisecs = intent.getLongExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // handle cancellations
                    if (!cancelRequested && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast that it's been loaded
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so receivers
                                // can read it with getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // An uncancelled load with no playlist carries the status that
                            // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after
                            // a store-side cancel.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails the job at once.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                String filename;
                boolean saveAfterExpanding = false;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.getId();
                    // Each of the four array ids defaults to 0, which names no resource, so
                    // callers must pass all four for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off even when the flag is set.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                        return;
                    } else {
                        if (basePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the base playlist's id, title,
                                // description, author, image and date, and gets the tracks built
                                // from the four resource arrays.
                                expander = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getTitle());
                                if (expander != null) {
                                    final String[] urls = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlist = expander
                                            .setDescription(basePlaylist.getDescription())
                                            .setAuthor(basePlaylist.getAuthor())
                                            .setImage(basePlaylist.getImage())
                                            .setDate(basePlaylist.getDate())
                                            .addTracks(urls, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A builder cancelled during the build takes precedence over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast that it's been expanded
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base playlist before the
                            // broadcast, so receivers and a later SAVE see the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist holds at this point, including the result of
                // a previous expansion.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (store != null)
                    store.state = PlaylistStoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // After marking the running store and builder cancelled, asks the system to stop
                // the service.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
