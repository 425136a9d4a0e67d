/*
 * Runs a service that owns the current AudioCacheMap, tied to a cache filename, and drives the
 * downloader, saver, loader and updater helper services by intents, then turns their local
 * broadcasts, caught by four inner receivers, into its own AudioCache broadcasts. Commands arrive
 * either as intents to onStartCommand or as AudioCacheCommands calls on the bound instance. Shared
 * state includes currentFilename, the in-flight savingFilename and loadingFilename, the
 * pendingDownloads set with the activeDownloads counter, and lastChangeTime against lastSaveTime,
 * which decides whether a save is needed. Each started download raises the counter and puts the
 * service in the foreground; each counted download that ends lowers it, and at zero the cache is
 * saved if changed and the foreground notification removed. A static registry maps filenames to
 * maps and outlives service instances, so onDestroy detaches listeners from every registered map.
 */
package com.cytetix.djremixoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheCommands methods run directly on this instance; bound callers reach it through the
 * binder built in onBind, while intent callers go through onStartCommand, which forwards to the
 * same methods.
 */
public class AudioCacheService extends Service implements AudioCacheCommands {
    /**
     * Local broadcast manager.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Filename of current AudioCacheMap.
     */
    private String currentFilename = "";
    /**
     * Filename of next AudioCacheMap (pending after saving current one).
     */
    private String pendingFilename = "";
    /**
     * Keys that are downloading.
     */
    private Set<String> pendingDownloads;
    /**
     * Internal listener that listens to deletions and propagates them.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Called with the outcome of a deletion inside the map: a success is rebroadcast as
        // DELETED with key and path, and a failure as an ERROR whose message is the formatted
        // unable_to_delete_file string containing the path.
        @Override
        public final void onDeleted(final String key, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * the AudioCache.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * to receive events.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * to receive events.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * to receive events.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * to receive events.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * To notify user of downloads.
     */
    private NotificationManager notificationManager;
    /**
     * To notify user of downloads.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads currently active.
     */
    private int activeDownloads;
    /**
     * Last change to cache.
     */
    private long lastChangeTime;
    /**
     * Last save of cache.
     */
    private long lastSaveTime;
    /**
     * Start of the save of savingFilename.
     */
    private long saveStartTime;
    /**
     * Filename of cache being saved.
     */
    private String savingFilename;
    /**
     * Filename of cache being loaded.
     */
    private String loadingFilename;
    /**
     * Listener to listen for status changes of cached files.
     */
    private StatusListener statusListener;
    /**
     * Internal status callback to listen for status changes and report them locally and to registered listener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            // Stamping the time here is what makes isSaveNeeded see a change, so every status
            // change on the current map counts toward the next persistIfChanged.
            lastChangeTime = System.currentTimeMillis();
            // report status changes
            final Intent statusIntent = new Intent();
            statusIntent.setAction("com.cytetix.djremixoffline.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so a receiver gets it back with
            // CacheItem.CacheStatus.valueOf on the same enum.
            statusIntent.putExtra("com.cytetix.djremixoffline.extra.STATUS", status.name());
            statusIntent.putExtra("com.cytetix.djremixoffline.extra.FILE", key);
            localBroadcast.sendBroadcast(statusIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Registry of active AudioCacheMaps.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder built around this same service instance, so every client
        // works on the same cache state.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Steps run in an order the rest of the class relies on: the broadcast manager first,
        // since every registration and broadcast below goes through it; then the notification
        // channel that getNotificationBuilder names; then the cache with the status callback; then
        // the four receivers.
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions the channel id passed to
        // NotificationCompat.Builder is ignored and the notification is posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id audio_cache must stay equal to the channel id used in getNotificationBuilder,
            // or notifications on API 26 and later have no channel to post to.
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with no lights, vibration, badge or lock-screen display keeps the
            // frequently updated progress notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map, but this also replaces the shared EMPTY
        // instance, so the status callback below is not attached to that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Without this callback the map's status changes would not stamp lastChangeTime, and
        // persistIfChanged would not see them as changes to save.
        cache.statusListener = statusCallback;

        // set up listeners
        if (downloaderReceiver == null) {
            // Registration happens only while the receiver field is null, and onDestroy
            // unregisters and clears each field, so registrations and unregistrations stay paired;
            // this filter covers the five download outcomes FileDownloaderReceiver handles.
            final IntentFilter filter = new IntentFilter("com.cytetix.djremixoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cytetix.djremixoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cytetix.djremixoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cytetix.djremixoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cytetix.djremixoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // listen to Cache saver
            final IntentFilter filter = new IntentFilter("com.cytetix.djremixoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cytetix.djremixoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cytetix.djremixoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // savingFilename starts empty with the registration, so startSaver's same-name
                // check begins with no save in progress.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cytetix.djremixoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cytetix.djremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cytetix.djremixoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cytetix.djremixoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // loadingFilename starts empty for the same reason, so loadCache's same-name check
                // does not drop the first load.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Updater results concern downloads that finished for a cache file other than the
            // current one; the DOWNLOADED branch of FileDownloaderReceiver starts those updates.
            final IntentFilter filter = new IntentFilter("com.cytetix.djremixoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cytetix.djremixoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cytetix.djremixoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Dispatches on the action; START and SET_ITEM do nothing beyond making sure the service
        // is running, so onCreate has registered the receivers.
        final String action = intent.getAction();

        if (action.equals("com.cytetix.djremixoffline.AudioCache.action.START")) {
            // nothing
        } else if (action.equals("com.cytetix.djremixoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file; if both are empty,
            // filename stays null or empty and startSaver drops the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when isSaveNeeded holds; for example
            // lastChangeTime 5000 and lastSaveTime 4000 saves, while 4000 and 4000 does not.
            // Without the flag every request is passed on to startSaver.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.cytetix.djremixoffline.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cytetix.djremixoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.FILENAME");
            // Same fallback as for saving; loadCache ignores a name that is still empty, and drops
            // one equal to the load already running.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);
        } else if (action.equals("com.cytetix.djremixoffline.AudioCache.action.SET_ITEM")) {
            // nothing
        } else if (action.equals("com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.cytetix.djremixoffline.extra.FROM_URI");
            // OVERWRITE false lets enqueueDownload report a file that is already cached and
            // present on disk as ALREADY_IN_CACHE instead of downloading it again.
            boolean overwrite = intent.getBooleanExtra("com.cytetix.djremixoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytetix.djremixoffline.extra.AUTOPLAY_INTENT");
            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cytetix.djremixoffline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.cytetix.djremixoffline.extra.FROM_URI");
            // The boolean result of deleteCachedFile is not used here; the outcome reaches
            // listeners only through the DELETED or ERROR broadcasts.
            deleteCachedFile(key);
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it; it comes back only through a new start or bind.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {

        // Returning true makes the system call onRebind, not onBind, when clients bind again to
        // this same instance.
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so helper broadcasts arriving during teardown no
        // longer reach this instance.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map under currentFilename before the cache field is set to null
        // below, so the map stays reachable through findCache while the saver runs.
        persistIfChanged();

        if (cache != null) {
            // The maps stay in the static registry after this service is gone. Detaching the
            // listeners stops them from calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        if (cacheRegistry != null) {
            // Every registered map, not only the current one, may hold listeners attached by
            // openCache or mergeLoadedCache that point at this instance.
            for (AudioCacheMap registered : cacheRegistry.values()) {
                registered.statusListener = null;
                registered.deleteListener = null;
            }
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Save cache if it has changed.
     */
    private void persistIfChanged() {
        // save...
        if (isSaveNeeded()) {
            System.currentTimeMillis();
            // Saves under currentFilename; before any file is selected the name is empty,
            // startSaver drops the request and the change stays unsaved. lastSaveTime is not moved
            // here, only when the saver reports SAVED.
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Set "not found" status so file is cleaned up later.
     *
     * @param context  to access shared prefs
     * @param filename name of the cache file that was not found
     */
    private static void markNotFound(final Context context, final String filename) {
        // Flags are stored as notfound_ plus the filename in the private AudioCacheService
        // preferences, the same key mergeAndDelete reads to skip a file. apply writes
        // asynchronously, and nothing in this class clears the flag once set.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Allows one save per filename at a time: a request for the name held in savingFilename is
        // dropped until a SAVED, CANCELLED or ERROR result for it clears the field. A request for
        // a different name proceeds and replaces savingFilename, so results for the earlier name
        // then no longer match.
        if (filename != null && filename.length() > 0
                && cache != null && !filename.equals(savingFilename)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is put in the static registry under the filename before the saver starts,
            // and saveStartTime is stamped so a later SAVED can turn it into lastSaveTime.
            registerCache(filename, cache);
            saverIntent.putExtra("com.cytetix.djremixoffline.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // On API 26 and later this uses startForegroundService, which obliges the started
            // service to call startForeground promptly; on older versions it is a plain
            // startService.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Save the cache to permanent storage.
     *
     * @param filename Name of file to store cache in
     */
    private void saveCache(final String filename) {
        startSaver(filename, cache);
    }

    /**
     * Load the cache from file.
     *
     * @param filename Name of file to load cache from
     */
    final void loadCache(final String filename) {
        // Uses the same one-at-a-time rule as startSaver, keyed on loadingFilename; the loader's
        // result for a plain load clears it in AudioCacheLoaderReceiver. The loader is started
        // with plain startService, not as a foreground service.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.cytetix.djremixoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // A load of the queued pendingFilename satisfies that request, so it is cleared to
            // keep the saver receiver from starting the same load again.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Switch to new AudioCacheMap.
     *
     * @param filename Name of the cache file to switch to
     * @param mergeCurrent whether the current cache is merged into the one opened
     */
    private void openCache(final String filename, final boolean mergeCurrent) {
        // On a registry hit, the registered map becomes current. On a miss, a new map is
        // registered and a load is started. The LOADED broadcast later comes back through
        // openCache with mergeCurrent true, and that time findCache succeeds.
        AudioCacheMap registeredCache = findCache(filename);
        if (registeredCache == null) {
            final AudioCacheMap oldCache = cache;
            // The outgoing map is kept in oldCache because the field is replaced before the merge,
            // and the new map gets the same delete listener as every other map this service
            // creates.
            cache = new AudioCacheMap(deleteListener);
            // Merging keeps the outgoing (unnamed) map's items in the new one.
            if (mergeCurrent && oldCache != null) {
                cache.mergeFrom(oldCache);
            }
            cache.statusListener = statusCallback;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            // Listeners are re-attached because onDestroy clears them on every registered map, and
            // a map found in the static registry may have been left there by an earlier service
            // instance.
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = statusCallback;
            // Merging copies entries from the outgoing map into the registered one, so items added
            // before the load finished are kept. The merge is skipped when the registered map
            // already is the current one.
            if (mergeCurrent && cache != null && registeredCache != cache) {
                registeredCache.mergeFrom(cache);
            }
            cache = registeredCache;
        }
        // currentFilename is set on both paths, and the LOADED handler accepts a plain load only
        // for this name, so selecting another file before a load ends makes that load's result
        // ignored.
        currentFilename = filename;
    }

    /**
     * Merges the current cache into a cache loaded for merging, makes it the current cache
     * and deletes the loaded file.
     *
     * @param filename Name of the loaded cache file
     * @return true if a loaded cache was found and merged
     */
    private boolean mergeLoadedCache(final String filename) {
        // Excluding currentFilename keeps the file deletion below from reaching the file the
        // current map is saved under.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            final AudioCacheMap loaded = findCache(filename);
            if (loaded != null) {
                loaded.deleteListener = deleteListener;
                loaded.statusListener = statusCallback;
                // The current map's entries go into the loaded map, which then becomes current and
                // is registered under currentFilename, so later saves start the saver with the
                // merged map.
                if (loaded != cache && cache != null) {
                    loaded.mergeFrom(cache);
                }
                cache = loaded;
                registerCache(currentFilename, cache);

                // getFileStreamPath resolves the name inside the app's private files directory,
                // the same place openFileInput and openFileOutput use; the delete result is
                // ignored by the empty callback.
                final File file = getFileStreamPath(filename);
                final String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onFileDeleted(boolean deleted) {
                        }
                    }).execute(absolutePath);
                }
                // Flagging the file as not found keeps mergeAndDelete from loading it again,
                // whether or not the asynchronous delete has finished or succeeded.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                    // Removing the registry entry leaves the merged map reachable only under
                    // currentFilename.
                    cacheRegistry.remove(filename);
                }
                return true;
            }
        }
        // False when the name is empty, is the current file, or no map was registered under it, so
        // the caller neither stamps a change nor broadcasts LOADED.
        return false;
    }

    final void broadcastError() {
        // Sends a generic ERROR with an empty FILE extra and no ERROR_MESSAGE; the downloader
        // ERROR branch uses the same action but puts its message text in FILE, and
        // broadcastErrorMessage sends both extras.
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.cytetix.djremixoffline.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.cytetix.djremixoffline.extra.FILE", "");
        localBroadcast.sendBroadcast(errorBroadcast);
    }

    /**
     * The comparison is strict and both times start at 0. A fresh service with no changes needs no
     * save, and a change in the millisecond a save started counts as saved.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so text and progress set by one caller stay until the next call
        // overwrites them; enqueueDownload resets the text to empty without touching progress, and
        // the PROGRESS branch sets both.
        if (notificationBuilder == null) {
            // The channel id here must match the one created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles the downloader's broadcasts, each carrying the cache filename the download was
     * started under; a broadcast updates the current map when that name equals currentFilename or
     * when the current map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.cytetix.djremixoffline.extra.AUDIO_CACHE_FILENAME");

            boolean currentFile = intentFilename != null && intentFilename.equals(currentFilename);

            if ("com.cytetix.djremixoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String key = intent.getStringExtra("com.cytetix.djremixoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // DOWNLOADING adds the key to pendingDownloads even for a download this
                    // instance did not enqueue, without raising activeDownloads; a later decrement
                    // for it is clamped at zero below.
                    if (currentFile || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.cytetix.djremixoffline.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        addPending(key);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.cytetix.djremixoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.cytetix.djremixoffline.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(downloadingIntent);
                    }
                }

            } else if ("com.cytetix.djremixoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String key = intent.getStringExtra("com.cytetix.djremixoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.cytetix.djremixoffline.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent travels with the download and is fired only
                        // once the file is marked downloaded; a PendingIntent that has been
                        // cancelled is ignored.
                        if (intent.getBooleanExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytetix.djremixoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (final PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Pending is read before the key is removed below; currentFile alone also
                        // counts, so a download for the current file lowers the counter even if
                        // its key was never recorded.
                        boolean isPending = currentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // An emptied set is replaced by null, which isPending and addPending
                            // both accept.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        // Example: two downloads started give activeDownloads 2; the first
                        // DOWNLOADED makes it 1 and nothing else happens; the second makes it 0,
                        // which saves the cache if changed and removes the foreground
                        // notification.
                        if (isPending) {                                // only count pending IDs
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged(); // save whenever all downloads are complete
                                // notification is dismissed even while in foreground mode
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache file also updates that file's stored
                    // map through AudioCacheUpdater; this runs even when the branch above already
                    // updated the current map because it contains the key.
                    if (!currentFile) {
                        final String path = intent.getStringExtra("com.cytetix.djremixoffline.extra.TO_PATH");
                        if (intentFilename != null && intentFilename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            // update our map
                            final Intent updaterIntent = new Intent("com.cytetix.djremixoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied onto the updater intent; AudioCacheUpdaterReceiver
                                // reads AUTOPLAY and AUTOPLAY_INTENT from the updater's SAVED
                                // broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.cytetix.djremixoffline.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.cytetix.djremixoffline.extra.KEY", key);
                            updaterIntent.putExtra("com.cytetix.djremixoffline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }

            } else if ("com.cytetix.djremixoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String key = intent.getStringExtra("com.cytetix.djremixoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cache.contains(key)) {
                        // Missing byte counts default to 0, so a broadcast without them shows an
                        // empty progress bar.
                        final long progressBytes = intent.getLongExtra("com.cytetix.djremixoffline.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.cytetix.djremixoffline.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        final String path = intent.getStringExtra("com.cytetix.djremixoffline.extra.TO_PATH");
                        if (path != null) {
                            // The shown name is the part after the last slash, or after the last
                            // backslash only when no slash is present; for example a path ending
                            // in /music/song.mp3 shows song.mp3, and a path with neither separator
                            // is shown whole.
                            int separator = path.lastIndexOf('/');
                            if (separator < 0) {
                                separator = path.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                fileName = path.substring(separator + 1);
                            } else {
                                fileName = path;
                            }
                        }

                        // Byte counts are cast to int for setProgress, so a total above
                        // Integer.MAX_VALUE, such as 3,000,000,000 bytes, becomes a negative
                        // value.
                        final Notification n = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the same id that startForeground used updates the
                        // foreground notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }

            } else if ("com.cytetix.djremixoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.cytetix.djremixoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        // The counter changes only for the current file's downloads or keys
                        // recorded as pending, so a cancel for any other download does not end the
                        // foreground state early.
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged(); // save whenever all downloads are complete
                                // notification is dismissed even while in foreground mode
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.cytetix.djremixoffline.FileDownloader.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.cytetix.djremixoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        // The downloader's message, when present, is sent in the FILE extra of the
                        // ERROR broadcast; without one, broadcastError sends an empty FILE.
                        final String error = intent.getStringExtra("com.cytetix.djremixoffline.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            final Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("com.cytetix.djremixoffline.AudioCache.broadcast.ERROR");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra("com.cytetix.djremixoffline.extra.FILE", error);
                            localBroadcast.sendBroadcast(errorBroadcast);
                        } else {
                            broadcastError();
                        }
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged(); // save whenever all downloads are complete
                                // notification is dismissed even while in foreground mode
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for the name in savingFilename, so the result of a superseded save is
     * dropped. Each accepted result clears savingFilename, letting the next save start, and then
     * starts the load waiting in pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cytetix.djremixoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save counts from when it started, so a change made while the saver ran
                    // still makes isSaveNeeded true.
                    lastSaveTime = saveStartTime;
                    final Intent saved = new Intent();
                    saved.setAction("com.cytetix.djremixoffline.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.cytetix.djremixoffline.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(saved);
                    savingFilename = "";
                    // The queued load waits for the save to end, however it ends, and
                    // pendingFilename is cleared after loadCache so it is not loaded twice.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.cytetix.djremixoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.cytetix.djremixoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save leaves lastSaveTime unchanged, so isSaveNeeded stays true and
                    // the next persistIfChanged tries again.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Announces that a cache file's contents are now in the current map, whether loaded directly
     * or merged in.
     */
    final void broadcastLoaded(String filename) {
        final Intent loaded = new Intent();
        // broadcast change
        loaded.setAction("com.cytetix.djremixoffline.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.cytetix.djremixoffline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(loaded);
    }

    final void broadcastCancelled(String filename) {
        // Used for both load and save cancellations, so listeners cannot tell them apart from the
        // action alone.
        final Intent cancelled = new Intent();
        cancelled.setAction("com.cytetix.djremixoffline.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.cytetix.djremixoffline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(cancelled);
    }

    /**
     * Listener for loading messages.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Results for MERGE_AND_DELETE come from loads started by mergeAndDelete, which does not
         * go through loadCache, so those branches do not check or clear loadingFilename.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cytetix.djremixoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.cytetix.djremixoffline.extra.MERGE_AND_DELETE", false)) {
                        // A merged load stamps lastChangeTime, so the merged map counts as unsaved
                        // and is written by the next persistIfChanged.
                        if (mergeLoadedCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        openCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // The load counts as a change, so the next persistIfChanged writes the
                        // loaded and merged map back under currentFilename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.cytetix.djremixoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cytetix.djremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.FILENAME");
                // For a merge, a missing file is flagged so mergeAndDelete skips it from then on;
                // for a plain load of the name in loadingFilename it is reported as a generic
                // error.
                if (intent.getBooleanExtra("com.cytetix.djremixoffline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.cytetix.djremixoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.FILENAME");
                // Errors in merge loads send nothing and are not flagged, so the next
                // mergeAndDelete call for that file starts the loader again.
                if (!intent.getBooleanExtra("com.cytetix.djremixoffline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Listens to AudioCacheUpdater and handles success/failure of open file updates.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Results are matched by key alone, not by cache filename. A SAVED result broadcasts
         * DOWNLOADED in both branches, but only a key found in pendingDownloads lowers
         * activeDownloads.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cytetix.djremixoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.cytetix.djremixoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.cytetix.djremixoffline.extra.PATH");
                    // Autoplay fires here for downloads of another cache file, after the updater
                    // has recorded the download in that file's map.
                    if (intent.getBooleanExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytetix.djremixoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged(); // save whenever all downloads are complete
                            // notification is dismissed even while in foreground mode
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cytetix.djremixoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.cytetix.djremixoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancels and errors from the updater broadcast nothing; they only release a
                    // pending key and the counter, with the same clamp and save at zero as the
                    // downloader branches.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged(); // save whenever all downloads are complete
                            // notification is dismissed even while in foreground mode
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cytetix.djremixoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.cytetix.djremixoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged(); // save whenever all downloads are complete
                            // notification is dismissed even while in foreground mode
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by the downloader and updater receivers, so listeners get the same DOWNLOADED
     * broadcast whichever map recorded the file.
     */
    final void broadcastDownloaded(String key, String path) {
        // report downloaded
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.cytetix.djremixoffline.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.cytetix.djremixoffline.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String key, String path) {
        // Sent from the map's delete listener and from deleteCachedFile, with the key and the
        // deleted file's path.
        final Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.cytetix.djremixoffline.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", key);
        deleteIntent.putExtra("com.cytetix.djremixoffline.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(deleteIntent);
    }

    final void broadcastErrorMessage(String key, String message) {
        // Carries ERROR_MESSAGE and puts the key in FILE, unlike broadcastError, which leaves FILE
        // empty and has no message.
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.cytetix.djremixoffline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cytetix.djremixoffline.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.cytetix.djremixoffline.extra.FILE", key);
        localBroadcast.sendBroadcast(errorIntent);
    }

    final boolean isPending(String key) {
        // Null-safe on both the set and the key, so a null key is reported as not pending.
        return pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key);
    }

    /////////////////////////
    // Interface           //
    /////////////////////////

    @Override
    public final boolean download(String key) {
        // A plain request: no overwrite, no autoplay and no autoplay intent.
        return enqueueDownload(key, false, false, null);
    }

    private void addPending(String key) {
        // The set is created lazily because every removal path sets it back to null once it
        // empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the key is already pending, is cached with its file present, or a
        // download was started; false for a missing cache, a null or empty key, or caching
        // disabled. The pending check runs before key validation and is false for null.
        if (isPending(key)) {
            // already downloading
            return true;
        }

        if (cache != null && key != null && key.length() > 0) {
            // A cached entry whose file has vanished from disk falls through to a new download,
            // just as if it had not been cached.
            if (!overwrite && cache.isCached(key)) {
                // file already cached
                final String path = cache.getPath(key);
                if (new File(path).exists()) {
                    // Example: a key cached at an existing path gets status READY, an
                    // ALREADY_IN_CACHE broadcast with that path and a true result, with nothing
                    // queued or counted.
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    // report downloaded
                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.cytetix.djremixoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", key);
                    downloadedIntent.putExtra("com.cytetix.djremixoffline.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(downloadedIntent);
                    return true;
                }
            }
            if (CacheSettings.isEnabled()) {
                // start the download
                cache.setStatus(key, CacheItem.CacheStatus.QUEUED);

                final File f = new File(cache.getDirectory());
                // The result of mkdirs is not checked; it also returns false when the directory
                // already exists.
                f.mkdirs();
                String cachePath = cache.newPendingPath(key);
                // The new pending path is stored on the item, and TO_PATH below is read back
                // through getPath, so the downloader gets what the map reports for the key after
                // setPendingPath.
                cache.setPendingPath(key, cachePath);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", key);
                downloadIntent.putExtra("com.cytetix.djremixoffline.extra.TO_PATH", cache.getPath(key));
                downloadIntent.putExtra("com.cytetix.djremixoffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME it receives against
                // currentFilename to tell downloads for the current file from downloads for
                // others.
                downloadIntent.putExtra("com.cytetix.djremixoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.cytetix.djremixoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false here; the overwrite argument only
                // decides whether the cache check above can return early.
                downloadIntent.putExtra("com.cytetix.djremixoffline.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses typed text/html are listed as unacceptable for this audio download.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.cytetix.djremixoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // must show a foreground notification
                final Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter and the foreground notification are set up only for a download that
                // starts. A service running downloads must be in the foreground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, n);
                startService(downloadIntent);
                // The key is recorded after the downloader starts and after the counter was
                // raised; for example starting keys A and B gives activeDownloads 2 and
                // pendingDownloads holding A and B.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Loads another cache file only to merge it into the current map and delete it; the result
     * returns as a LOADED broadcast with MERGE_AND_DELETE set. A flagged file is skipped through
     * the labeled break, and the current file is not loaded. Nothing here sets loadingFilename, so
     * several merge loads can run at once.
     */
    @Override
    public final void mergeAndDelete(String filename) {

        noFile:
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The flag is set by markNotFound after a merge completes or after the loader
                    // reports the file missing during a merge.
                    boolean notFound = prefs.getBoolean("notfound_" + filename, false);
                    if (notFound) {
                        // attempted to merge and delete this file before but it does not exist
                        break noFile;
                    }
                }
            }
            if (!filename.equals(currentFilename)) {
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.cytetix.djremixoffline.extra.FILENAME", filename);
                loaderIntent.putExtra("com.cytetix.djremixoffline.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    @Override
    public final void selectFile(String filename) {
        // Once a map exists: the same name returns at once; with a current file, that map is
        // registered and saved under its old name and the new file is opened without merging; with
        // no current file yet, the new file is opened with merging so items added before any file
        // was chosen carry over. With cache null, the file opens without merging.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    // duplicate Load command?
                    return;
                } else if (currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    openCache(filename, true);
                    return;
                }
            }
            openCache(filename, false);
        }
    }

    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a cancel request, carrying the current filename as
        // the download start did; the counter and pending set are released later by the CANCELLED
        // broadcast, not here.
        if (cache != null && key != null && key.length() > 0) {
            final CacheItem.CacheStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING
            ) {
                Intent cancelIntent = new Intent("com.cytetix.djremixoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", key);
                cancelIntent.putExtra("com.cytetix.djremixoffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.cytetix.djremixoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String key) {
        // Returns false when there is no cache, the key is empty, caching is disabled or nothing
        // is cached for the key; otherwise true, even before the asynchronous delete finishes.
        if (cache == null || key == null || key.length() <= 0 || !CacheSettings.isEnabled() ||
                !cache.isCached(key)) {
            return false;
        }

        final String path = cache.getPath(key);
        // With a null or empty path nothing changes, yet true is still returned.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The map is updated only in the callback after a successful delete; on failure
                // the item stays marked as downloaded and an ERROR is broadcast.
                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public final void onFileDeleted(boolean deleted) {
                        if (deleted) {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
                return true;
            }
            // file already deleted
            cache.setDownloaded(key, false);
            // In this case no DELETED broadcast is sent, only the status change through the map.
            cache.setStatus(key, CacheItem.CacheStatus.READY);
        }
        return true;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // After onDestroy the cache field is null, so the read methods here and below return
        // neutral values such as CacheItem.empty(), false or an empty path.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }


    @Override
    public final boolean containsItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public final void setProgress(String key, int progressPercent) {
        // The setters drop their update when cache is null instead of creating a map.
        if (cache != null) {
            cache.setProgress(key, progressPercent);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Static, so entries outlive any one service instance; a null or empty filename is ignored, a
     * null map removes the entry, and the ConcurrentHashMap is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap findCache(String filename) {
        // Returns null for a null or empty name, before anything has been registered, or when no
        // map is stored under the name.
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

}
