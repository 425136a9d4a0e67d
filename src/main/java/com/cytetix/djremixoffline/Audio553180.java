/*
 * Runs a playlist screen for a fixed set of tracks. Playback goes through a bound AudioService,
 * and each track offers context actions to play, share, download, show info, or set it as a
 * ringtone, notification or alarm sound. The playlist is either built from resource arrays or
 * loaded and expanded by the Audio553180_PlaylistManager service, which hands the result over
 * through a static slot and a local broadcast that PlaylistManagerReceiver adopts and merges into
 * the service. Playback changes come back as local broadcasts to AudioServiceReceiver, which
 * drives the seek bar, times, title and play/pause buttons. onStart binds the service and
 * registers the receivers, onStop saves, unbinds and unregisters them, and shuffle and repeat
 * modes are stored in shared preferences and read back from there as the current setting.
 */
package com.cytetix.djremixoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and the adapter's item-click and
 * context-menu callbacks also land here, so onItemClick and onCreateContextMenu get a row position
 * that is used directly as a playlist index.
 */
public class Audio553180 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * onReceive
         *
         * Receives broadcasts from the audio cache service; nothing is
         * done with them.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the main thread to reconcile the cache service's per-URI records with this
     * playlist. It corrects downloaded flags against files on disk, resets stale playing states
     * and starts queued downloads, then returns a Boolean that onPostExecute uses to decide
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * All state is read through the enclosing activity instance, so the task sees whatever
         * playlist and services the activity holds at the moment each line runs.
         */
        Audio553180 activity = Audio553180.this;

        /**
         * doInBackground
         *
         * Checks to see if the status of any tracks has changed.
         */
        @Override
        protected Object doInBackground(Object... params) {

            // Set by every write made to a cache record in this run, and returned as the task's
            // only result.
            boolean changed = false;

            // Both the playlist and a bound cache service are needed; with either missing, nothing
            // is checked and the task returns false.
            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null)) {
                // Both cache settings are read once per run, so a change made while the loop is
                // running applies only to the next run.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // itemIsCurrent is used below only together with sameAsService. When the
                    // service holds another playlist, the AudioItem.empty() placeholder therefore
                    // cannot mark any row as current.
                    boolean sameAsService = activity.playlist.matches(
                            activity.audioService.getPlaylist());

                    if (sameAsService) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();

                    for (int i=0; i<n; i++) {
                        // Cancellation is checked once per item, so cancel(true) from onStop ends
                        // the scan between items rather than part way through a record.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            // Cache records are keyed by the track's URI, so two rows with the
                            // same URI share one record.
                            String key = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(key)) {
                                boolean validPath;

                                CacheItem cacheItem =
                                        activity.audioCacheService
                                                .getCacheItem(key);

                                // A record flagged as downloaded stays so only while caching is
                                // enabled, its file name is non-empty and that file exists under
                                // getPath. Otherwise the flag is cleared. For example, a file
                                // deleted outside the app gets its flag turned off on the next
                                // run.
                                if (cacheItem.downloaded) {
                                    validPath = (cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService
                                                .getPath(cacheItem.fileName))
                                                    .exists()));

                                    if (!validPath) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // The reverse case is a record whose status says DOWNLOADED
                                    // but whose flag is unset. The flag is set when the file is
                                    // present; otherwise the status falls back to NONE. Either way
                                    // the record counts as changed.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        validPath = (cacheEnabled &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService
                                                        .getPath(cacheItem.fileName)).exists()));

                                        if (validPath) {
                                            activity.audioCacheService.setDownloaded(key, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setStatus(key, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // The status comes from the record fetched at the top of this
                                // iteration.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // A QUEUED record with auto-download on starts a download, but
                                // only for cacheable items that are not live streams. Any other
                                // record still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the service's current item on this same playlist.
                                // For example, row B left as PLAYING while the service plays row A
                                // becomes STOPPED.
                                if ((!autoDownload) || (status != CacheItem.CacheStatus.QUEUED)) {
                                    if ((status == CacheItem.CacheStatus.PLAYING) ||
                                            (status == CacheItem.CacheStatus.STREAMING)) {
                                        if ((!sameAsService) || (!itemIsCurrent)) {
                                            activity.audioCacheService
                                                    .setStatus(key, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            }

                            // For the service's current item the status is rewritten from live
                            // state: STREAMING when playing a stream, PLAYING when playing
                            // otherwise, PAUSED when paused. Other states leave it unchanged. This
                            // runs even when the item has no cache record yet.
                            if (sameAsService && itemIsCurrent) {
                                CacheItem.CacheStatus status = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }

                                // While the current track plays or is paused, each run counts as a
                                // change, so every run redraws the list.
                                if (status != null) {
                                    activity.audioCacheService.setStatus(key, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the downloaded-flag reconciliation runs;
                    // playing and queued statuses are left alone.
                    int n = activity.playlist.size();

                    for (int i=0; i<n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.containsItem(key)) {
                                boolean validPath;

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.downloaded) {
                                    validPath = (cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()));

                                    if (!validPath) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        validPath = (cacheEnabled &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()));

                                        if (validPath) {
                                            activity.audioCacheService.setDownloaded(key, true);
                                        } else {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is boxed as an Object; onPostExecute casts it back to Boolean.
            return new Boolean(changed);
        }

        /**
         * onCancel
         *
         * The task has been canceled.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * onPostExecute
         *
         * Updates the list if the status of an item changed.
         *
         * @param result An object resulting from the execution of the task.
         */
        @Override
        protected void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean.
            Boolean changed = (Boolean) result;

            // A cancelled task leaves the list as it is, even if records were changed before
            // cancellation.
            if (!isCancelled()) {
                if (changed) { // If anything changed
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            // The whole list is redrawn because any number of rows may have
                            // changed status.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the text used when sharing a track, wrapped in R.string.listening_to. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A streaming item also gets a
     * space and its URL appended. A null item gives an empty text, which is not wrapped.
     */
    private String describeNowPlaying(AudioItem item) {
        String title = "";

        // A null item leaves title empty, so the method returns the empty string unwrapped.
        if (item != null) {
            String current = item.title;

            if ((current != null) && (current.length() > 0)) {
                title = current;

                String artist = item.artist;
                String album = item.album;
                // The third part is the year (a track has no genre), as on the other screens.
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Parentheses appear only when at least one of artist, album or year is
                // non-empty. Parts are joined with ", " in that fixed order, skipping empty ones.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title = title + artist;

                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.hasShareableUri()) {
                    String url = "";

                    if (title.length() > 0) {
                        url = " ";
                    }

                    url = url + item.uri;
                    title = title + url;
                }
            } else {
                // With no title, the bare URI becomes the text and artist, album and year are
                // ignored; an empty or null URI leaves the text empty.
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    title = item.uri;
                }
            }
        }

        // Example: "Song (A, 1999)" is passed as the format argument of listening_to; an empty
        // text is returned as is so callers can substitute their own fallback.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * The requestCode is the runtime-permission request code: 1 ringtone, 2 notification, 3
     * alarm, matching the REQUEST_PERMISSION_* values. Code and track are stored so the permission
     * callbacks can resume. Both return to -1 when the flow ends.
     */
    private void setTrackAsSound(int requestCode, int track) {
        // Stored first so that both the rationale dialog and onRequestPermissionsResult can act on
        // the same request after this method returns.
        permissionRequestCode = requestCode;
        permissionTrackIndex = track;

        // Saving the sound file needs external-storage write permission; without it the flow
        // continues asynchronously and nothing is set yet.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system suggests explaining the request, the explanation dialog is shown
            // first. OK then asks for the permission with the stored code, and Cancel, back or a
            // tap outside drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Audio553180.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default :
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            /**
                             * onCancel
                             *
                             * Resets the permission request state and
                             * does not proceed with the request.
                             *
                             * @param dialog The dialog that was canceled will be passed into
                             *               the method.
                             */
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // The grant or denial arrives in onRequestPermissionsResult with this same code,
                // which maps it back to the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else { // We already have permission to save files
            // Permission is already held. Codes other than 1 to 3 do nothing but still clear the
            // pending request.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE :
                    setTrackAsSoundType(track, RingtoneManager.TYPE_RINGTONE);

                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND :
                    setTrackAsSoundType(track, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case REQUEST_PERMISSION_ALARM_SOUND :
                    setTrackAsSoundType(track, RingtoneManager.TYPE_ALARM);

                    break;
                default :
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist from FILENAME and passes the
     * maximum age along. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter triggers an expansion from the resource
     * arrays.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.cytetix.djremixoffline.Audio553180.PlaylistManager.action.LOAD",
                null, this, Audio553180_PlaylistManager.class);

        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * showTrackInfoDialog
     *
     * Shows a dialog with track information.
     *
     * @param item The track information should be found for this item.
     * @param metadata Contains Shoutcast server metadata for the track, if
     *                 it is a stream and metadata can be found.
     */
    void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
        // Clearing both fields marks the fetch as finished. After this, cancelling the progress
        // dialog no longer cancels a task, and onSaveInstanceState stops saving a pending item
        // that would restart the fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The handler belongs to the thread that created the activity, so posting moves the dialog
        // work there from whatever thread the callback arrived on.
        if (handler != null) {
            handler.post(new Runnable() {
                /**
                 * run
                 *
                 * Shows the information dialog on the main thread.
                 */
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // The comparison with TrackMetadata.empty() is by reference, so only that
                    // exact instance counts as "no metadata".
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty stream title goes under the track title after a blank line.
                        // For example "Mix" and "Now: Tune" give "Mix", an empty line, then "Now:
                        // Tune".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep +
                                    metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int resId;

                        // Any non-zero server status is treated as online.
                        if (metadata.serverStatus != 0) {
                            resId = R.string.metadata_status_online;
                        } else {
                            resId = R.string.metadata_status_offline;
                        }

                        // Builds five lines: the online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each filled in
                        // from its own format string.
                        trackInfoShoutcast = getString(resId) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream metadata has no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly fetched info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * updateShuffleButton
     *
     * Changes the shuffle button icon and color according to the
     * current shuffle mode.
     *
     * @param mode The current playback shuffle mode.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        // The button may be missing when the controls stub did not inflate, in which case nothing
        // changes.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL :
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;

                    break;

                // Shuffle on keeps the drawable the button already has and only changes its tint
                // to the highlight color.
                case SHUFFLE :
                    color = highlightColor;

                    break;

                // Any other mode resets the icon and tint and returns early, skipping the shared
                // tint call below.
                default :
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, updates the
     * button, and stores the mode under PREF_PLAYLIST_MODE, from which getSavedShuffleMode reads
     * it back as the current mode. The toast is shown only for a non-empty message.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Switching to SHUFFLE reorders the local list right away; switching to SEQUENTIAL
            // only changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;

                if (playlist != null) {
                    // When the service list already has the same order as the just-shuffled local
                    // list, it is left alone so the two keep matching; otherwise it gets its own
                    // shuffle.
                    shuffle = (!servicePlaylist.hasSameOrder(playlist));
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a getSavedShuffleMode call right after this
                // already sees the new mode.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * updateRepeatButton
     *
     * Changes the repeat button icon and color according to the
     * current repeat mode.
     *
     * @param mode The current playback repeat mode.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        // Shows the repeat mode on the indicator. Off uses the plain icon in the secondary color,
        // one-track uses the repeat-one icon, and all-tracks uses the plain icon; both repeat
        // modes end up tinted with the highlight color by the call after the switch.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;

            switch (mode) {
                case OFF :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;

                    break;

                case ONE_TRACK :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;

                    break;

                case ALL_TRACKS :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    color = highlightColor;

                    break;

                default :
                    // Any other mode resets icon and tint and returns early, skipping the final
                    // tint.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * applyRepeatMode
     *
     * Repeat mode has changed, so update the repeat button in the button row
     * and update the playlist accordingly. If a toast message was supplied,
     * show it as feedback.
     *
     * @param mode The current playback repeat mode.
     * @param toastMessage A toast message informing the user of the repeat mode
     *              changes.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through its setter, while the local playlist has its field set
        // directly; they are updated separately because they may be different playlist objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored under PREF_REPEAT_MODE, which getSavedRepeatMode reads back as the
                // current mode.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds a two-button confirmation dialog. The same click listener serves both buttons and
     * tells them apart by the `which` value, while back or an outside tap goes to cancelHandler.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener handler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create();

        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause appears only when the caller reports playing
     * and the service holds this screen's playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean serviceIsPlaying = false;

        if (isPlaying && isServicePlayingPlaylist()) {
            serviceIsPlaying = true;
        }

        // Button lookups are cached in fields on first use; onCreate also fills them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (serviceIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (serviceIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml by equals; a null lastHtml makes
     * any non-null value new.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;

        if (html != null) {
            if (!html.equals(lastHtml)) {
                newHtml = true;
            }
        }

        return newHtml;
    }

    /**
     * OK opens the system write-settings screen for this package. Its result comes back to
     * onActivityResult as REQUEST_PERMISSION_SETTINGS, which retries from the stored code and
     * track.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                // The package URI makes the settings screen open directly on this
                                // app's write-settings switch.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.cytetix.djremixoffline"));
                                // The user's choice is not reported in the result;
                                // onActivityResult checks canWriteSettings itself.
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default :
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    /**
                     * onCancel
                     *
                     * Cancels the permission sequence.
                     *
                     * @param dialog The dialog that was canceled will be passed into
                     *               the method.
                     */
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * onActivityResult
     *
     * Processes the result of the sequence of permission requests.
     * If the user has granted permission to change the setting,
     * remember the previous requested action, and then apply the
     * setting for that previous action.
     *
     * @param requestCode The integer request code originally supplied to
     *                    start request.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent object, which can be used to return
     *             information back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here; every other code goes straight to
        // the superclass.
        if (requestCode == REQUEST_PERMISSION_SETTINGS) {
            if (canWriteSettings()) {
                // Both stored values must still be set; the retry goes through setTrackAsSound,
                // which may then ask for the storage permission as a second step.
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    setTrackAsSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // Permission still missing: the pending request is dropped and no sound is set.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text shown instead of
     * queuing several toasts; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // Created with empty text and filled by setText, so the same instance serves every
                // message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view lookup is cached; onStop does not clear this field, so it persists across restarts.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * applyToolbarTheme
     *
     * Applies the correct theme to UI elements based on the highlight color.
     *
     * @param color The standard highlight color for the current toolbar.
     */
    private void applyToolbarTheme(int color) {
        // -1 means no color was supplied: the accent of the theme named by the toolbar_theme
        // attribute is used. If that attribute is not set, highlightColor keeps its previous
        // value.
        if (color == -1) {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                Resources.Theme toolbarTheme = ThemeUtils.getThemeValues(this, resId);
                color = ThemeUtils.getAccentColor(toolbarTheme);
                highlightColor = color;
            }
        } else {
            highlightColor = color;
        }

        // The secondary color equals the highlight unless a toolbar theme exists, in which case it
        // is that theme's inactive variant of the highlight.
        secondaryColor = highlightColor;

        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            Resources.Theme toolbarTheme = ThemeUtils.getThemeValues(this, resId);

            secondaryColor = ThemeUtils.getInactiveColor(toolbarTheme, highlightColor);
        }

        // Play, pause, previous, next, the title and both time labels use the highlight color; the
        // shuffle and repeat indicators start in the secondary color, and updateShuffleButton and
        // updateRepeatButton later choose between the two.
        ImageView playImage = (ImageView)findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(highlightColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(highlightColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(highlightColor);
        }
    }

    /**
     * setTrackAsSoundType
     *
     * Sets the selected track as the ringtone, notification sound,
     * or alarm sound.
     *
     * @param track The track which the sound type will be assigned to.
     * @param type The requested sound type. Possible values are RingtoneManager.TYPE_RINGTONE,
     *             RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     */
    private void setTrackAsSoundType(int track, int type) {
        // Setting a sound needs mounted external storage; otherwise a toast names the requested
        // sound type and nothing else happens.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range index leaves item null, which leads to the "could not get item"
                // toast.
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    // Live streams cannot become sounds, and the toast names the type, for example
                    // the ringtone string.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need phone service; notification and alarm sounds are
                        // still allowed on devices without a phone radio.
                        boolean noService = !hasPhoneService();

                        if (noService && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The work is handed to SetRingtoneService along with the item, the
                            // playlist folder and the type; its RINGTONE_SET or ERROR broadcast
                            // reaches SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the track the local current index, hands the whole playlist to the service and sends
     * the service's play action with that index. Nothing plays when the adapter has no item at
     * that position or no service is bound yet.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioItem current = null;
        // The item is read through the adapter, which assumes the recycler view exists and its
        // adapter is a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            current = (AudioItem)adapter.getItem(track);
        }

        if (current != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Resetting the error count and restoring flag gives the newly chosen track a
                // fresh start in the service.
                audioService.errorCount = 0;
                audioService.setRestoring(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, track);

                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look the view up
                // again, and lets updatePlaybackUi replace the title with the service's
                // now-playing text.
                titleView = null;

                // If the service is not bound yet, binding uses the same play intent and
                // onServiceConnected refreshes the UI; when already bound, the UI is refreshed at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Same lazy lookup as the total-time label; stopBlinking and the blink timer depend on this
     * cached field being set.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        String name = "Audio";

        return name.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException, and callers in this class pass only the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);

                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                name = getString(R.string.notification_sound);

                break;
            case RingtoneManager.TYPE_ALARM :
                name = getString(R.string.alarm_sound);

                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * statusText mirrors the title so it survives instance-state saves, and other methods compare
     * it with the no_track string to tell a placeholder from a real title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * expandPlaylist
     *
     * Starts the playlist manager service to expand the list of tracks
     * and save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cytetix.djremixoffline.Audio553180.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553180_PlaylistManager.class);

        // Builds an empty playlist shell with this screen's id, the saved shuffle and repeat modes
        // and this class as owner; the manager service then fills it from the four resource arrays
        // named in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio553180/playlist_985886_766788_553180";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The shell goes through the manager's static slot rather than the intent, and is placed
        // there before the service is started.
        Audio553180_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553180_track_files);

        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553180_track_titles);

        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553180_track_descriptions);

        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553180_track_types);

        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", FILENAME);
        // Asks the manager to save after expanding, so a later launch can load the file instead of
        // expanding again.
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner if the menu item exists, or marks it to start once the menu
        // is created.
        updateRefreshAnimationState();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap in the new playlist so the adapter instance stays the same.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553180));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the activity-private preferences written by
        // savePlaybackPosition, not from the named file getPrefs returns.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(PREF_FIRST_ITEM, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a playlist and a bound service; otherwise the request stays stored
        // and onServiceConnected handles it after binding.
        if ((playlist != null) && (audioService != null)) {
            boolean autoPlay = false;

            // A track requested by the launching intent plays only when the service is stopped, or
            // paused on another playlist. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    autoPlay = true;
                } else if (audioService.isPaused() && (!samePlaylist)) {
                    autoPlay = true;
                }

                if (autoPlay) {
                    playTrackAt(autoPlayTrack);
                }

                // Clear this value in case it wasn't used
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // A pending auto-play with no specific track starts from the first row under the
                // same conditions: service stopped, or paused on another playlist.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    autoPlay = true;
                } else if (audioService.isPaused() && (!samePlaylist)) {
                    autoPlay = true;
                }

                if (autoPlay) {
                    playTrackAt(0);
                }
            }

            // Cleared whether or not playback started, so a later refresh does not start playback
            // again.
            autoPlayPending = false;
        }
    }

    /**
     * getPrefs
     *
     * Returns the app's shared preferences.
     *
     * @return The shared preferences, or null if none.
     */
    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // activity-private file used for list position and player state.
        return getSharedPreferences("com.cytetix.djremixoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode
     *
     * Returns the most recent saved repeat mode, or the current
     * repeat mode from the playlist, if there is no saved repeat mode,
     * or the audio service if there is no playlist.
     *
     * @return The repeat mode from the shared preferences,
     *         or the playlist, or the audio service.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // getString falls back to OFF's name and valueOf never returns null, so the fallback
            // below is reached only when prefs is null; an unknown stored name makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * getSavedShuffleMode
     *
     * Returns the most recent saved shuffle mode, or the current
     *         shuffle mode from the playlist, if there is no saved
     *         shuffle mode, or the audio service if there is no playlist.
     *
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Same pattern as the repeat mode: SEQUENTIAL is the default, and the playlist and
            // service fallbacks apply only when prefs is null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * savePlaybackPosition
     *
     * Saves playback state, item index, and activity position for later.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // is saved as 0 so the restore scrolls to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Written to the activity-private file that refreshPlaylistAdapter reads the scroll
            // position from.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_FIRST_ITEM, position);

                    // The player state and current index are stored only when a playlist exists;
                    // the scroll position is always stored.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * isServicePlayingPlaylist
     *
     * Indicates whether there is a currently active audio service
     * and it is playing the same playlist as the activity.
     *
     * @return True if there is a currently active audio service
     *         playing the same playlist as the activity.
     */
    private boolean isServicePlayingPlaylist() {
        boolean playing = false;

        // True also while the service is paused or stopped, as long as its playlist matches this
        // screen's; callers that need actual playback check isPlaying separately.
        if (audioService != null) {
            if (playlist != null) {
                playing = playlist.matches(audioService.getPlaylist());
            }
        }

        return playing;
    }

    /**
     * canWriteSettings
     *
     * Indicates whether the current user can change settings.
     *
     * @return True if the current user can change settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M apps could write system settings without a runtime grant, so the answer
        // is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * hasPhoneService
     *
     * Indicates whether the device has phone service, as opposed
     * to being a Wi-Fi-only device.
     *
     * @return True if the device has phone service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;

        TelephonyManager phoneManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // When no telephony manager is available the device is assumed to have phone service.
        if (phoneManager != null) {
            if (phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }

        return hasService;
    }

    /**
     * updateRefreshAnimationState
     *
     * Updates the state of the currently visible refresh menu item animation,
     * or sets the flag which will cause the animation, when called for,
     * to appear after the menu item is actually created.
     */
    private void updateRefreshAnimationState() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        // progressRunning means "spinner wanted": it stays true only when the menu item did not
        // exist yet, so onCreateOptionsMenu can start the spinner later.
        progressRunning = pending;
    }

    /**
     * Collapses the refresh action view if present and clears the pending flag so a menu rebuilt
     * later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * updatePlaybackUi
     *
     * Updates the various UI items to reflect the current playback state.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are active only when the bound service holds this playlist; otherwise the
            // else branch resets everything to the "no track" state.
            if ((audioService != null) && isServicePlayingPlaylist()) {
                int maxValue = 0;
                int progress = 0;

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The seek bar range is the track duration as reported by the service, so seek
                    // bar units are the service's position units.
                    maxValue = audioService.getDuration();

                    seekBar.setMax(maxValue);

                    // The title is replaced with the service's now-playing text only when no view
                    // is cached, no title is stored, or the stored title is the "no track"
                    // placeholder, so an error message or custom title is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    progress = audioService.getCurrentPosition();

                    String position;

                    // -1 from the service means no position is available; the bar and label then
                    // show zero. The same applies to a duration of -1.
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        position = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);

                        position = "0:00";
                    }

                    setCurrentTimeText(position);

                    maxValue = audioService.getDuration();
                    String duration;

                    if (maxValue != -1) {
                        duration = TimeFormatter.format(maxValue);
                    } else {
                        duration = "0:00";
                    }

                    setTotalTimeText(duration);

                    // While playing, the ticker is scheduled one second ahead and keeps
                    // rescheduling itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh. Only user drags seek, and only while
                // the service holds this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    /**
                     * onProgressChanged
                     *
                     * Seeks the audio service to the new position when the
                     * user moves the SeekBar.
                     *
                     * @param seekBar The SeekBar to update.
                     * @param progress Playback location in the range 0 to max.
                     * @param fromUser True if the progress change was initiated by the user.
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    /**
                     * onStartTrackingTouch
                     *
                     * Does nothing.
                     *
                     * @param seekBar The SeekBar to update.
                     */
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    /**
                     * onStopTrackingTouch
                     *
                     * Does nothing.
                     *
                     * @param seekBar The SeekBar to update.
                     */
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist, the bar is disabled and zeroed, the times
                // read 0:00, the title shows the placeholder, blinking stops and the rows are
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * savePlaylist
     *
     * Saves current playlist for later.
     */
    private void savePlaylist() {
        // The manager writes the playlist to FILENAME; the playlist itself is handed over through
        // the static slot set just below, before the service starts.
        Intent intent = new Intent("com.cytetix.djremixoffline.Audio553180.PlaylistManager.action.SAVE", null, this,
                Audio553180_PlaylistManager.class);

        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME",
                FILENAME);
        Audio553180_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * mergeServicePlaylist
     *
     * Passes a newly loaded playlist to the audio service, carrying over
     * the service's current track and playback state.
     *
     * @param loaded The newly loaded playlist.
     */
    private void mergeServicePlaylist(Playlist loaded) {
        // Nothing happens without both a service and a loaded playlist; when the service has no
        // playlist yet, the loaded one is handed over as is.
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareMerge();

                // If the service already holds this screen's current playlist, no index is carried
                // over. If it holds a list that does not match the loaded one, the method returns
                // early and the service keeps its own list.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }

                    // The service's current index is kept only while it still points at the
                    // service's current item. Otherwise the item is looked up in the loaded list,
                    // first as an item and then by URI. For example, with index 3 stale and the
                    // playing track at row 5 of the loaded list, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);

                            if (index == -1) {
                                index = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index untouched.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded list takes over the service's playback state so that it shows as
                // playing or paused consistently.
                loaded.playerState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.errorCount = 0;
        }
    }

    /**
     * Stops the paused-state blinking and makes sure the time label ends visible, since the timer
     * may have left it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onItemSelected
     *
     * When user presses an item, begin playback of selected track.
     *
     * @param position The position of the selected item within the array of titles.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * buildItemContextMenu
     *
     * Adds the available actions for a track to its context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int track) {
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                AudioItem current = playlist.getItem(track);

                if (current != null) {
                    // Each entry's item id carries the track index and its group id the action;
                    // onContextItemSelected reads both back.
                    menu.setHeaderTitle(current.title);

                    menu.add(GROUP_TRACK_INFO, track, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    // The ringtone entry appears only on devices with phone service, matching the
                    // check in setTrackAsSoundType.
                    if (hasPhoneService()) {
                        menu.add(GROUP_RINGTONE, track, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(GROUP_NOTIFICATION, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(GROUP_ALARM, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(GROUP_SHARE, track, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The activity title string is used as the analytics name of this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource used by the base class for up
     * navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent is delegated to the shared static checker with the "material"
     * style key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = false;

        reachable = parentChecker.isReachable(this, "material");

        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;

        return enabled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * onClick
     *
     * Processes clicks on audio control button icons in the button bar.
     *
     * @param v The clicked view.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                /*
                 * Starts or continues playback for the selected track.
                 */
                if (audioService != null) {
                    // Play hands the screen's playlist to the service and plays its current index,
                    // or index 0 when there is no playlist; with no bound service the click does
                    // nothing.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;

                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                    startService(intent);
                } else {
                    return;
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                /*
                 * Pauses playback for the current track
                 */
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    return;
                }
            } else if (id == R.id.stop) {
                /*
                 * Stops playback for the current track.
                 */
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    return;
                }
            } else if (id == R.id.prev) {
                /*
                 * Skips to the previous track, either in the service or,
                 * when the service is not playing this playlist, in the list.
                 */
                if (isServicePlayingPlaylist()) {
                    // Previous and next go through the service only while it holds this playlist;
                    // otherwise they just move the local current index and redraw the rows, so the
                    // highlight moves without any playback.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    return;
                }
            } else if (id == R.id.next) {
                /*
                 * Player plays next track when the button is pressed.
                 */
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                /*
                 * Turn shuffle mode on and off.
                 */
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                /*
                 * Rotate through repeat modes.
                 */
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with its own confirming toast.
                switch (mode) {
                    case OFF :
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;
                    case ONE_TRACK :
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;
                    case ALL_TRACKS :
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));

                        break;
                    default :
                        break;
                }
            }
        }
    }

    /**
     * onContextItemSelected
     *
     * Context menu item has been selected for a playlist item.
     *
     * @param item The selected menu item.
     *
     * @return True if the context item was processed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;

        // The item id is the track index set in onCreateContextMenu; -1 skips all handling and
        // passes the item to the superclass.
        int track = item.getItemId();

        if (track != -1) {
            int group = item.getGroupId();

            switch (group) {
                // Track info only records the item and shows the progress dialog; the actual fetch
                // starts when onPrepareDialog prepares that dialog.
                case GROUP_TRACK_INFO :
                    processed = true;

                    if (playlist != null) {
                        AudioItem current = playlist.getItem(track);

                        if (current != null) {
                            /*
                             * Get metadata for the current track, if possible,
                             * and get it asynchronously
                             */
                            current.type.isLiveStream();

                            pendingTrackInfoItem = current;

                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;

                case GROUP_RINGTONE:
                    processed = true;

                    if (ringtoneMenuEnabled == true) {
                        // When the app may not write system settings, that permission is requested
                        // first and onActivityResult resumes with the stored code and track;
                        // otherwise setTrackAsSound continues with the storage permission.
                        if (canWriteSettings()) {
                            setTrackAsSound(REQUEST_PERMISSION_RINGTONE, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, track);
                        }
                    }

                    break;

                case GROUP_NOTIFICATION:
                    processed = true;

                    if (notificationMenuEnabled == true) {
                        if (canWriteSettings()) {
                            setTrackAsSound(REQUEST_PERMISSION_NOTIFICATION_SOUND, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND,
                                    track);
                        }
                    }

                    break;

                case GROUP_ALARM:
                    processed = true;

                    if (alarmMenuEnabled == true) {
                        if (canWriteSettings()) {
                            setTrackAsSound(REQUEST_PERMISSION_ALARM_SOUND, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, track);
                        }
                    }

                    break;
                case GROUP_SHARE:
                    processed = true;

                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem current = playlist.getItem(track);

                            if (current != null) {
                                // An empty description, such as an item with neither title nor
                                // URI, falls back to "listening to" plus the app name.
                                String shareText = describeNowPlaying(current);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppNameResolver.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                case GROUP_DOWNLOAD:
                    processed = true;

                    if (playlist != null) {
                        AudioItem current = playlist.getItem(track);

                        if (current != null) {
                            // Only cacheable, non-live tracks are downloaded. With the cache
                            // service bound it is called directly; otherwise a DOWNLOAD intent
                            // starts it with autoplay off.
                            if (current.isCacheable() &&
                                    (!current.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(current.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", current.uri);
                                    intent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    processed = true;

                    if (playlist != null) {
                        // Cancelling a download needs a bound cache service; otherwise the action
                        // is accepted but does nothing.
                        if (audioCacheService != null) {
                            AudioItem current = playlist.getItem(track);

                            if (current != null) {
                                audioCacheService.cancelDownload(current.uri);
                            }
                        }
                    }

                    break;

                case GROUP_DOWNLOAD_AND_PLAY:
                    processed = true;

                    if (playlist != null) {
                        AudioItem current = playlist.getItem(track);

                        if (current != null) {
                            if (current.isCacheable() &&
                                    (!current.type.isLiveStream())) {
                                // Builds a pending service intent that plays this track index in
                                // this playlist once the download ends, with a second pending
                                // intent that reloads the playlist from FILENAME. Each gets its
                                // own request code from RequestCodes.next, so the two
                                // PendingIntents are not merged.
                                int requestCode = RequestCodes.next();

                                Playlist current_playlist = playlist;
                                String title = current.title;

                                Intent serviceIntent = new Intent("com.cytetix.djremixoffline.audio.action.PLAY", null,
                                        this, AudioService.class);

                                serviceIntent.putExtra(EXTRA_TRACK_INDEX, track);
                                serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                                if (current_playlist != null) {
                                    String playlistId = current_playlist.id;
                                    serviceIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                                }

                                String prefix = Audio553180_PlaylistManager.getPrefix();
                                serviceIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                        prefix);

                                if ((title != null) && (!title.isEmpty())) {
                                    serviceIntent.putExtra(EXTRA_TITLE, title);
                                }

                                Intent playlistIntent = Audio553180_PlaylistManager.newLoadIntent(this,
                                        FILENAME);

                                PendingIntent pendingPlaylist = PendingIntent.getService(this,
                                        RequestCodes.next(), playlistIntent, 0);
                                serviceIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_LOAD_INTENT",
                                        pendingPlaylist);

                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, serviceIntent, 0);

                                // The play intent goes either to the bound cache service's
                                // download queue or, when unbound, into a DOWNLOAD intent with
                                // autoplay on; without a PendingIntent a toast is shown and the
                                // method returns at once.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(current.uri, false, true,
                                                pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra(
                                                "com.cytetix.djremixoffline.extra.FROM_URI", current.uri);

                                        downloadIntent.putExtra(
                                                "com.cytetix.djremixoffline.extra.AUTOPLAY", true);

                                        downloadIntent.putExtra(
                                                "com.cytetix.djremixoffline.extra.AUTOPLAY_INTENT",
                                                pendingIntent);

                                        startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();

                                    return processed;
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;

                case GROUP_PLAY:
                // Both play groups start the track the same way; neither sets a repeat mode here.
                case GROUP_PLAY_AND_REPEAT:
                    processed = true;
                    playTrackAt(track);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                case GROUP_PAUSE:
                    processed = true;

                    if (audioService != null) {
                        Playlist servicePlaylist = null;
                        boolean isServicePlaylist = false;
                        boolean isCurrentTrack = false;

                        if (playlist != null) {
                            servicePlaylist = audioService.getPlaylist();
                            isServicePlaylist = playlist.matches(servicePlaylist);
                        }

                        // Pause and stop apply only when the service holds this playlist and the
                        // index is the current track.
                        if (isServicePlaylist) {
                            isCurrentTrack = isServicePlaylist && playlist.isCurrentIndex(track);
                        }

                        // Pause and stop are sent only for the service's current track on this
                        // playlist; for any other row the menu action is accepted silently.
                        if (isCurrentTrack) {
                            audioService.errorCount = 0;
                            audioService.setRestoring(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                case GROUP_STOP:
                    processed = true;

                    if (audioService != null) {
                        Playlist servicePlaylist = null;
                        boolean isServicePlaylist = false;
                        boolean isCurrentTrack = false;

                        if (playlist != null) {
                            servicePlaylist = audioService.getPlaylist();
                            isServicePlaylist = playlist.matches(servicePlaylist);
                        }

                        if (isServicePlaylist) {
                            isCurrentTrack = isServicePlaylist && playlist.isCurrentIndex(track);
                        }

                        if (isCurrentTrack) {
                            audioService.errorCount = 0;
                            audioService.setRestoring(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                case GROUP_REWIND :
                    processed = true;

                    // Rewind needs both a service and a playlist. The current track is sought to 0
                    // and its stored progress cleared; for any other track only its stored
                    // progress is cleared, and only with a bound cache service.
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist;
                        boolean isServicePlaylist = false;
                        boolean isCurrentTrack = false;

                        servicePlaylist = audioService.getPlaylist();
                        isServicePlaylist = playlist.matches(servicePlaylist);

                        if (isServicePlaylist) {
                            isCurrentTrack = playlist.isCurrentIndex(track);
                        }

                        boolean changed = false;

                        if (isCurrentTrack) {
                            changed = true;

                            audioService.errorCount = 0;
                            audioService.setRestoring(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(track), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                changed = true;

                                audioCacheService.setProgress(playlist.getItemUri(track), 0);
                            }
                        }

                        // The list is redrawn only when something was reset, so progress markers
                        // in the rows update.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case GROUP_DELETE_FILE:
                    processed = true;

                    if (playlist != null) {
                        AudioItem current = playlist.getItem(track);

                        if (current != null) {
                            // The cached file is deleted through the bound cache service, or by a
                            // DELETE intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(current.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.cytetix.djremixoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI",
                                        current.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;

                default :
                    break;
            }
        }

        // Groups not handled above fall through to the superclass, which decides the return value.
        if (!processed) {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * onCreate
     *
     * Initializes the activity's UI elements and the playlist.
     *
     * @param savedInstanceState A Bundle object that references a
     *                           saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One local broadcast manager is used to register and unregister all three receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553180_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null) {
            // The controls layout is inflated into the stub; setting the inflated id to NO_ID lets
            // the inflated root keep the id from its own layout file.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();

            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is assumed present in the layout; fixed size and a linear manager are
        // set before any adapter is attached.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id has not been resolved yet.
        if (appNameId == -1) {
            appNameId = AppNameResolver.getAppNameId(this);
        }

        // True when track info was being shown or fetched before the restart
        boolean trackInfoPending = false;

        // Restores the track-info state, the status text and the refresh flags; a saved pending
        // item means a fetch was running and must start again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);

            pendingTrackInfoItem =
                    (AudioItem)savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);

            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);

            trackInfoDescription =
                    savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY =
                    savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning =
                    savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // A launching intent may ask for a track to auto-play; -1 means none, and
        // refreshPlaylistAdapter or onServiceConnected consumes the request.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and gets
        // a refresh action, while a fixed playlist is built directly from the four resource
        // arrays. While the manager is still busy, flags are recomputed only on a fresh start and
        // the spinner starts if an expansion is running.
        if (!Audio553180_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio553180_track_types,
                    R.array.Audio553180_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = DateUtils.DAY_IN_MILLIS;

                // With track info shown or pending, the load gets a maximum age of 0 instead of
                // one day.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }

                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio553180/playlist_985886_766788_553180";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio553180_track_files,
                        R.array.Audio553180_track_titles,
                        R.array.Audio553180_track_descriptions,
                        R.array.Audio553180_track_types);

                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553180_track_types,
                        R.array.Audio553180_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio553180_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimationState();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setUpAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the highlight color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * onCreateDialog
     *
     * Creates a dialog UI item when the activity calls showDialog().
     *
     * @param id The resource ID of the Dialog to create.
     *
     * @return A dialog appropriate to the specified type.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO :
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new
                                DialogInterface.OnClickListener() {
                                    // Both OK and cancel clear showingTrackInfo, so later prepares
                                    // skip filling the dialog and a restart does not reopen it.
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_PROGRESS :
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops a running fetch, drops the pending item and
                // removes the dialog so it is rebuilt next time; with no task running, only the
                // dialog is dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    /**
     * onCreateOptionsMenu
     *
     * Creates menu toolbar menu items.
     *
     * @param menu The menu object.
     *
     * @return True to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced onto the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept so the spinner methods can expand and collapse its action view;
        // a spinner requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                updateRefreshAnimationState();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Runs the ad setup again once the base class reports the delayed ad load.
        super.onDelayedAdLoad();

        AdHelper.setUpAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * onDestroy
     *
     * Cleans up.
     *
     * The system calls this method before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // The service reference is dropped so it is not used after destruction; unbinding itself
        // happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * onOptionsItemSelected
     *
     * Responds to shuffle mode and repeat mode changes, sharing,
     * stopping and refreshing, depending on which menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();

        boolean updated = false;

        switch (id) {
            case R.id.shuffle_mode_on:
                // Menu changes to shuffle give no toast, unlike the toolbar button.
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the item is passed to
                // the superclass.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    updated = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    updated = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    updated = true;
                }

                break;

            case R.id.share: {
                String shareText = "";

                // Share prefers the service's now-playing text, without checking which playlist it
                // plays, then appends the current item's URL when shareable. Otherwise it uses the
                // local current item, and as a last resort "listening to" plus the app name.
                if ((audioService != null) && audioService.isPrepared()) {
                    String current = audioService.getNowPlayingText();

                    if ((current != null) && (current.length() > 0) &&
                            (!current.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, current);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        String url = "";

                        if (shareText.length() > 0) {
                            url = " ";
                        }

                        url = url + currentItem.uri;
                        shareText = shareText + url;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    AudioItem current = playlist.getCurrentItem();

                    shareText = describeNowPlaying(current);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameId));
                }

                updated = true;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                updated = true;

                break;

            // This item only reports through a toast; it never scrolls the list.
            case R.id.goto_current_track :
                /*
                 * Reports that there is no current track.
                 */
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                updated = true;

                break;

            case R.id.refresh :
                // The list position is saved before expanding so the refreshed adapter can scroll
                // back to it.
                savePlaybackPosition();
                expandPlaylist();

                updated = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            default:
                break;
        }

        if (updated) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Position and player state are saved on every pause, so they are current even if the
        // process is killed afterwards.
        savePlaybackPosition();

        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
        // during a configuration-change restart.
        retainingConfig = false;
    }

    /**
     * onPrepareDialog
     *
     * Prepares a dialog before it is shown.
     *
     * @param id The resource ID of the Dialog to be prepared.
     * @param dialog The dialog to be prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless track info should be showing and the dialog view
                // exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String title;

                    // An empty or missing title shows the "no title" string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                // Artist, album, year, stream info and description each show their heading,
                // divider and text only when the value is non-empty; otherwise all three are
                // hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the description text has been laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_PROGRESS :
                // Nothing is pending, for example after a restart once the fetch had finished. The
                // dialog is removed on the next handler turn rather than during preparation, and a
                // toast tells that no info can be fetched.
                if (pendingTrackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }

                    return;
                }

                final AudioItem item = pendingTrackInfoItem;

                // For live streams the page is fetched only when the URI differs from lastHtml;
                // otherwise the dialog opens at once with empty metadata and shows just the title
                // and description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        // A failed page is recorded in lastHtml and a toast tells of it.
                        HtmlLoaderTask htmlTask = new HtmlLoaderTask(new TrackDownloadCallback(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // The file's tags give the artist, album and year.
                    TagsCallback listener = new TrackTagsCallback(this, item);

                    // Asset tracks are read through an asset file descriptor; any IOException
                    // while opening it falls back to a title-and-description dialog posted on the
                    // handler.
                    if (item.isAsset()) {
                        AssetInfoTask audioTask = new AssetInfoTask(listener);
                        trackInfoTask = audioTask;

                        try {
                            // Asset paths are relative to the playlist folder, for example folder
                            // "tracks" and url "a.mp3" give "tracks/a.mp3". An empty or null
                            // folder uses the URL alone.
                            // The playlist is null while a recreated screen loads it again; its folder is its id.
                            String dir = playlist != null ? playlist.folder : "Audio553180/playlist_985886_766788_553180";
                            String path = item.uri;
                            String filename = path;

                            if (dir != null && (!"".equals(dir))) {
                                filename = dir + "/" + filename;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filename);

                            audioTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException exc) {
                            exc.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets have their tags read remotely
                        // from the item URI.
                        RemoteMetadataTask metaTask = new RemoteMetadataTask(listener);
                        trackInfoTask = metaTask;

                        metaTask.execute(new String[] {item.uri});
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu items matching the saved shuffle and repeat modes are checked each time the
        // menu is prepared.
        MenuItem group = menu.findItem(R.id.shuffle_mode);

        if (group != null) {
            SubMenu submenu = group.getSubMenu();

            if (submenu != null) {
                int id = R.id.shuffle_mode_off;

                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        group = menu.findItem(R.id.repeat_mode);

        if (group != null) {
            SubMenu submenu = group.getSubMenu();

            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getSavedRepeatMode();

                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;

                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;

                        break;

                    default:
                        break;
                }

                MenuItem item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The grant is checked on the first result only, and the track comes from the index stored
        // when the request was made.
        switch(requestCode) {
            case REQUEST_PERMISSION_RINGTONE :
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSoundType(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSoundType(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_PERMISSION_ALARM_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSoundType(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                // Codes this screen does not own go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        // The pending request is cleared whatever the outcome, so a later callback cannot reuse
        // the old track.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On restart, an expanded playlist is expanded again and a saved one is reloaded with an
        // age limit of a day. Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio553180_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart in progress; onPause clears it again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running fetch is saved as its item, so onCreate can restart it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(BUNDLE_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the
        // previously stored offset is saved.
        if (showingTrackInfo) {
            View view = trackInfoView;

            if (view != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);

                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * onStart
     *
     * Binds the audio service and registers BroadcastReceivers for
     * various intents.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind between bindService and the connection callback;
        // onStop clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.cytetix.djremixoffline.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered at most once per start; onStop unregisters it
        // and sets the field to null so the next start registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new
                    IntentFilter("com.cytetix.djremixoffline.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("com.cytetix.djremixoffline.broadcast.TRACK_CHANGED");
            intentFilter
                    .addAction("com.cytetix.djremixoffline.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new
                    IntentFilter("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter
                    .addAction("com.cytetix.djremixoffline.SetRingtoneService.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new
                    IntentFilter("com.cytetix.djremixoffline.Audio553180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.cytetix.djremixoffline.Audio553180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.cytetix.djremixoffline.Audio553180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.cytetix.djremixoffline.Audio553180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("com.cytetix.djremixoffline.Audio553180.PlaylistManager.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes controls right away, before the service connection exists, which shows the "no
        // track" state until onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && (!Audio553180_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that is still pending; both flags reset so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means no swatch color; the controls keep their background, while the title color is
        // still applied, with -1 again meaning the toolbar theme's accent.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the screen layout, which must contain the recycler, the
        // controls stub and the ad container looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Instance-state bundle keys for the track-info dialog, the status text and the refresh flags,
     * written in onSaveInstanceState and read in onCreate.
     */
    final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /* Bundle key for the last HTML document. */
    final static String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";

    final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    final static String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    final static String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    final static String BUNDLE_STATUS_TEXT = "StatusText";

    final static String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Intent extra keys; the track index, player type, playlist id and title go to the audio
     * service, and AutoPlayTrack is read from the launching intent.
     */
    final static String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack",
            EXTRA_TRACK_INDEX = "com.cytetix.djremixoffline.extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = "com.cytetix.djremixoffline.extra.PLAYER_TYPE",
            EXTRA_PLAYLIST_ID = "com.cytetix.djremixoffline.extra.PLAYLIST_ID",
            EXTRA_TITLE = "com.cytetix.djremixoffline.extra.TITLE";

    /**
     * Keys in the activity-private preferences written by savePlaybackPosition.
     */
    static final String PREF_FIRST_ITEM = "listIndex";
    static final String PREF_CURRENT_TRACK = "currentTrack";
    static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Keys in the named preferences file from getPrefs, holding enum names of the shuffle and
     * repeat modes.
     */
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Saved playlist file used by the manager for loading, saving and the download-and-play reload
     * intent.
     */
    static final String FILENAME = "Audio553180_playlist.json";

    /* Dialog ids. */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog, matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;

    /* Context menu groups. */
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context menu group ids; each tells onContextItemSelected which action an entry stands for,
     * while the item id carries the track.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_AND_REPEAT = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE_FILE = 19;

    /* Permission request codes. */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    /**
     * Runtime permission codes, reused in setTrackAsSound to choose the sound type.
     */
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Kept apart from the permission codes so onActivityResult can recognise the return from the
     * write-settings screen.
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 50;

    /**
     * Adopts playlists produced by the manager service and controls the refresh spinner; a failed
     * load leads to an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cytetix.djremixoffline.Audio553180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service keeps following this
                // screen only if it is bound and has no playlist or one matching the old local
                // list.
                boolean preservePlaylist = true;

                if (audioService == null) {
                    preservePlaylist = false;
                } else if (audioService.getPlaylist() != null &&
                        (!audioService.getPlaylist().matches(playlist))) {
                    preservePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist managerPlaylist = Audio553180_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    // The manager's static playlist becomes the screen's; repeat and shuffle come
                    // from preferences and override whatever the loaded file held.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleButton(getSavedShuffleMode());
                    updateRepeatButton(getSavedRepeatMode());

                    // The adopted list is saved back to FILENAME right after loading.
                    savePlaylist();

                    if (preservePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    // A paused service on this playlist starts the time label blinking.
                    if ((audioService != null) && isServicePlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.cytetix.djremixoffline.Audio553180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.cytetix.djremixoffline.Audio553180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean preservePlaylist = true;

                if (audioService == null) {
                    preservePlaylist = false;
                } else if (audioService.getPlaylist() != null &&
                        (!audioService.getPlaylist().matches(playlist))) {
                    preservePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist managerPlaylist = Audio553180_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleButton(getSavedShuffleMode());
                    updateRepeatButton(getSavedRepeatMode());

                    if (preservePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops after an expansion even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.cytetix.djremixoffline.Audio553180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cytetix.djremixoffline.Audio553180.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.cytetix.djremixoffline.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name, otherwise valueOf throws;
                    // only an expansion error needs action, to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * AudioServiceReceiver
     *
     * Internal receiver class registered by onStart() to handle
     * intents delivered by the AudioService when the status of tracks
     * changes and playlist updates or errors occur.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * onReceive
         *
         * Processes intents delivered by the AudioService when
         * the status of tracks changes.
         *
         * @param context The context in which the receiver is running.
         *
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the bound service holds this screen's playlist, so
            // playback of another list does not change this screen.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.cytetix.djremixoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cytetix.djremixoffline.extra.STATE");

                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // A missing state extra makes valueOf throw, and an unknown name throws
                // IllegalArgumentException.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing already shows the pause button and resets the bar and time, so the
                    // controls react before audio starts.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        /*
                         * Show Preparing in progress
                         */
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping clears a real title but leaves the "no track" placeholder in
                        // place.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused :
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default :
                        break;
                }

                // Every state change redraws all rows so the per-row play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only if the seek bar is cached, which updatePlaybackUi
                // does from onStart.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.cytetix.djremixoffline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cytetix.djremixoffline.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" placeholder; non-empty text is blanked while
                // the service is stopped and a real title is shown, matching the Stopped handling
                // above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.cytetix.djremixoffline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.cytetix.djremixoffline.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a broadcast without a message changes
                // nothing.
                String errorMessage =
                        intent.getStringExtra("com.cytetix.djremixoffline.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * onReceive
         *
         * Receives the result of setting a ringtone; nothing is done with it.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cytetix.djremixoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Last swatch color from onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarColor;
    /**
     * Starting tints until applyToolbarTheme replaces both, from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int highlightColor = -536870913;
    private int secondaryColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    private TextView titleView;
    private TextView currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private String statusText;

    /**
     * -1 means no track was requested; refreshPlaylistAdapter and onServiceConnected reset it
     * after use.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Both are -1 when no sound-setting flow is pending, and set together for the duration of one
     * flow.
     */
    private int permissionTrackIndex = -1, permissionRequestCode = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /*
     * Connection to AudioService is established when activity starts,
     * Connection is removed when activity stops.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound follows the connection callbacks, bindRequested covers the time from
     * bindService to onStop.
     */
    private boolean serviceBound = false, bindRequested = false,
            cacheBound;
    /**
     * True when the refresh spinner should run but the menu item did not exist yet; saved across
     * restarts.
     */
    private boolean progressRunning;
    /**
     * Blink phase toggled by each timer tick.
     */
    private boolean blinkVisible = false;
    private boolean retainingConfig;
    /**
     * Whether the playlist comes from the manager, with loading, saving and refresh, rather than
     * being built directly.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    private boolean shareAction = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True from the moment the info dialog is requested until the user closes it; package-private
     * so the helper runnables can set it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheCommands cacheCommands;

    private CacheSyncTask cacheSyncTask;

    private MenuItem refreshMenuItem;

    /**
     * The running fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Non-null while info for this item is being fetched; saved in the bundle so a restart can
     * resume the fetch.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * playbackConnection
     *
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        /**
         * onServiceConnected
         *
         * Connects the audio service binder to a service object when
         * binding is complete, casting the binder to a ServiceBinder
         * and retrieving the WeakReference to a service from it.
         *
         * @param className The component name of the service.
         * @param binder The IBinder object.
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a weak reference whose get may return null, which the guarded
            // code below and elsewhere allows for.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls now that the service is known, then starts blinking if it is
            // paused on this playlist.
            updatePlaybackUi();

            if ((audioService != null) && isServicePlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty matching service list replaces the local object so both share one
                // instance and one current index. An empty or null one receives the screen's list.
                // A non-empty list that does not match is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.errorCount = 0;
                        audioService.setRestoring(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                }

                // An auto-play request that arrived before binding is run now and cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // Indicator buttons are refreshed from the stored modes once the service is known.
            updateShuffleButton(getSavedShuffleMode());
            updateRepeatButton(getSavedRepeatMode());
        }

        /**
         * onServiceDisconnected
         *
         * Marks the audio service as no longer bound.
         * @param className The component name of the service.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Remove connection to service
            serviceBound = false;
        }
    };

    /**
     * cacheConnection
     *
     * Defines callbacks for binding to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * onServiceConnected
         *
         * Connects the audio cache service binder to a service object
         * when binding is complete, casting the binder to a ServiceBinder
         * and retrieving the WeakReference to a service from it.
         *
         * @param className The component name of the service.
         * @param binder The IBinder object.
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, then the screen-specific cache file name is
            // passed to mergeAndDelete.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio553180_cache.dat");
        }

        /**
         * onServiceDisconnected
         *
         * Marks the audio cache service as no longer bound.
         * @param className The component name of the service.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Remove connection to service
            cacheBound = false;
            cacheCommands = null;
        }
    };

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Each tick flips the current-time label between visible and invisible; stopBlinking stops the
     * timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on its thread, so runnables posted from fetch callbacks run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated content of the info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    private Toast toast = null;
    /**
     * -1 until onCreate resolves the app name string id.
     */
    int appNameId = -1;

    /**
     * Volatile so a write from another thread is seen by the UI thread when isNewHtml compares
     * against it.
     */
    volatile String lastHtml;

    private static boolean sharedFlag = true;

    /**
     * Updates the bar and current time from the service once a second, rescheduling only while the
     * service reports playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        /**
         * run
         *
         * Updates the activity's seek bar according to current playback
         * progress.
         */
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Shared cache file selected when the cache service connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * One checker shared by all instances for the parent reachability test.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Shows only the title and description and clears the tag fields. The fetch is marked finished
     * and the scroll offset reset before the fields are replaced.
     */
    static final class ShowTrackInfoRunnable
    implements Runnable
    {
        /**
         * Holds the activity strongly until the runnable runs on the handler.
         */
        final private Audio553180    outer;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio553180 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // The progress dialog is removed first so it does not stay on screen behind the info
            // dialog.
            outer.removeDialog(DIALOG_PROGRESS);

            outer.trackInfoTask = null;
            outer.pendingTrackInfoItem = null;

            outer.trackInfoScrollY = 0;

            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;

            outer.showingTrackInfo = true;

            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
