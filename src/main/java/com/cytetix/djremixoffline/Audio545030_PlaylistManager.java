/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, in response to LOAD,
 * EXPAND, SAVE and CANCEL actions. onHandleIntent dispatches each action, records progress through
 * setStatus, and reports results as local broadcasts. setStatus also writes the status into a
 * private SharedPreferences file, so the static queries getStatus, isLoading, isExpanding and
 * isSaving can read it from any context. The current playlist is held in a static field: a
 * successful LOAD or EXPAND replaces it, and SAVE writes it out. CANCEL is handled in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander;
 * onHandleIntent checks their state once the work returns.
 */
package com.cytetix.djremixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio545030_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives the service instance that loaded or expanded it. It is read
     * and replaced through getCurrentPlaylist and setCurrentPlaylist as well as by onHandleIntent.
     */
    private static Playlist currentPlaylist;

    /**
     * These three fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it for their STATUS extra, and onDestroy reads it to
     * decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each new instance starts at UNKNOWN in memory. The value persisted in preferences is
     * untouched until the first setStatus call.
     */
    public Audio545030_PlaylistManager() {
        super("Audio545030_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age is fixed at 0, which loadPlaylist treats as no age limit, so any readable file
     * is loaded whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.cytetix.djremixoffline.Audio545030.PlaylistManager.action.LOAD",
                null, context, Audio545030_PlaylistManager.class);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    // Called from an asynchronous thread.
    private Playlist loadPlaylist(
            String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // The field is replaced rather than a local kept, so that a CANCEL arriving in
        // onStartCommand can mark this loader as cancelled while it is working.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured against the moment loading
                // began.
                final long now = System.currentTimeMillis();
                loader.open(
                        Audio545030_PlaylistManager.this,
                        filename);
                // If the loader is cancelled, status is left unchanged and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, a file stamped two hours before now, with the default max age
                    // of DAY_IN_MILLIS, gives an age of 7200000, which is at most 86400000, so it
                    // is read. A timestamp later than now gives a negative age, which counts as
                    // STALE unless maxAgeMillis is 0 or less.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.read(
                                Audio545030_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // The result is null for every outcome except a fresh successful read.
        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any context even when no
     * service instance is running. It returns UNKNOWN when the STATUS key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPrefs = context.getSharedPreferences(
                "com.cytetix.djremixoffline.Audio545030.PlaylistManager",
                MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            final String statusStr = statusPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Action and broadcast names begin with this prefix; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.cytetix.djremixoffline.Audio545030.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Called from an asynchronous thread.
    private void savePlaylist(Playlist playlist, String filename) {
        // Saving needs a playlist and a non-empty filename. Otherwise control falls to the
        // ERROR_SAVING path at the end of the method.
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist, so a CANCEL or onDestroy arriving during the write
            // acts on this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(Audio545030_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME",
                        filename);
                // PLAYLIST_SAVED carries only the filename extra.
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // After an IOException, control falls through to the shared error path below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the preferences. commit writes synchronously, so a getStatus call
     * made right afterwards on any thread sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences statusPrefs = getSharedPreferences(
                "com.cytetix.djremixoffline.Audio545030.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the failure status before
     * calling. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.cytetix.djremixoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Both LOADING and EXPANDING read as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    // Called from the caller's UI thread.
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so every send depends on onCreate having run.
        // IntentService guarantees that before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Called from the caller's UI thread.
    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running, so the write is not cut off. The
        // expander is still cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader
                    .isSaving())) {
                loader.state = Playlist.PlaylistLoader
                        .LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Called from an asynchronous thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first, so isLoading reports true even for a request that fails
            // straight away on a bad filename.
            if ("com.cytetix.djremixoffline.Audio545030.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked.
                setStatus(PlaylistStatus.LOADING);
                // Get parameters.
                final String filename = intent.getStringExtra(
                        "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is one day; createLoadIntent always
                // supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    // Load playlist from filesys.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, using the flag set
                    // in onStartCommand or the state of the loader or expander. A cancelled load
                    // reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save fresh playlist instance.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                    "com.cytetix.djremixoffline.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.cytetix.djremixoffline.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if ("com.cytetix.djremixoffline.Audio545030.PlaylistManager.action.EXPAND".equals(action)) {
                // The four resource ids default to 0, so the caller must supply real array ids;
                // getStringArray cannot resolve id 0.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    final String existingPlaylistId = existingPlaylist.id;
                    final int filesResId = intent.getIntExtra(
                            "com.cytetix.djremixoffline.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResId = intent.getIntExtra(
                            "com.cytetix.djremixoffline.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descrsResId = intent.getIntExtra(
                            "com.cytetix.djremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.cytetix.djremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    // Following extra is filename to use if saving
                    // playlist after it is expanded.
                    String filename = intent.getStringExtra(
                            "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check. In that case savePlaylist then rejects it
                    // and reports ERROR_SAVING after a successful expansion.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)
                                    && intent.getBooleanExtra(
                                    "com.cytetix.djremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    Playlist playlist = null;
                    // A CANCEL that arrived before this point stops the request before any
                    // expansion work starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the existing id and title and copies the
                            // other metadata. expand takes the four resource arrays, and build
                            // produces a new Playlist instance.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                                    existingPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descrs = resources.getStringArray(descrsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = existingPlaylist.description;
                                expander.website = existingPlaylist.website;
                                expander.artwork = existingPlaylist.artwork;
                                expander.genre = existingPlaylist.genre;
                                playlist = expander.expand(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a cancelled expansion is never
                    // published, even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                existingPlaylistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded instance, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save expanded playlist instance.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.cytetix.djremixoffline.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                existingPlaylistId);
                        return;
                    }
                    // The save runs on the same worker thread after the PLAYLIST_EXPANDED
                    // broadcast, so the status moves from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cytetix.djremixoffline.Audio545030.PlaylistManager.action.SAVE".equals(action)) {
                // Writes the shared playlist. If nothing has been loaded or expanded yet, it is
                // null and savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Get parameters.
                final String filename = intent.getStringExtra(
                        "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.cytetix.djremixoffline.Audio545030.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // Called from the caller's UI thread.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, so CANCEL
        // takes effect at once instead of waiting in the queue behind the current work.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cytetix.djremixoffline.Audio545030.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation of any
                // loader or expander that is still active.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to the superclass, which queues it for
        // onHandleIntent; there CANCEL matches a branch that does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
