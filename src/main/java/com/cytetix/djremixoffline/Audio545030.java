/*
 * Shows one playlist of audio tracks with a bar of playback controls, and drives playback through
 * a bound AudioService. The playlist is built directly from track resources, or loaded and
 * expanded by Audio545030_PlaylistManager through intents whose results come back as local
 * broadcasts to PlaylistManagerReceiver; that receiver swaps in the new playlist, merges the
 * service's current index into it and redraws the list. onStart binds the service and registers
 * three local receivers, and onStop undoes both; audioConnection hands the playlist to the service
 * once bound and runs any pending auto-play. Long-pressing a track opens a context menu for track
 * info (progress dialog 3, then an async task, then dialog 2), setting a ringtone or alarm through
 * a chain of permission prompts, sharing and cache actions. Shuffle and repeat choices are kept in
 * shared preferences so every later read starts from them.
 */
package com.cytetix.djremixoffline;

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
 * Acts as the adapter's item-click and context-menu listener as well as the click listener for
 * every control button, so all user actions on the list and the bar come back into this one
 * object.
 */
public class Audio545030 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;

    // Navigation checker for this activity
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    /**
     * Primary colour from onToolbarSwatchReady, painted as the background of the music control
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with R.string.no_track to decide whether to overwrite or blank the title, and it
     * is saved and restored under "StatusText".
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Nearly every use is guarded
     * by a null check or by isPlayingPlaylist, which itself requires it to be non-null.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheConnected;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved only while dialog 2 is open and reapplied by a
     * posted scrollTo once the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of dialog 2, filled by setTrackInfo or by a track-info callback; a
     * null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null means a fetch is pending. It is saved as
     * "GettingTrackInfo", so a recreated screen knows a fetch was under way and onPrepareDialog(3)
     * has an item to start from again.
     */
    AudioItem trackInfoItem;
    /**
     * Task fetching the current track info; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last page that failed to load; isNewHtml compares against it, so a live stream
     * whose page failed once gets an empty-metadata dialog instead of another download. Volatile
     * so a write on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list has to be expanded by the playlist manager rather than built in
     * place; it decides whether onCreate loads, onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh toolbar item, or null while the menu is not built or has no refresh item.
     * startRefreshProgress can only expand it when it exists.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshProgress ran before the menu existed; onCreateOptionsMenu then starts
     * the progress it missed. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is open; cleared by its OK button or by cancelling it, and saved so a
     * recreated screen reloads the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It can be replaced by the service's own instance when the two match,
     * or by the instance the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    private AudioCacheCommands cacheCommands;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved in onCreate while it is still -1; used for the share
     * text when there is no track text.
     */
    int appNameId = -1;
    /**
     * Menu choice (1 ringtone, 2 notification, 3 alarm) and track position remembered across the
     * permission dialogs; -1 means no request is pending. The type is also used as the permission
     * request code, which onRequestPermissionsResult maps back.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created on first use and reused, so each message from showToast goes through the
     * same instance with new text.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. Both start with the same value and applyThemeColors
     * recomputes them from the toolbar theme or the swatch accent.
     */
    private int onColor = 0xDFFFFFFF;
    private int offColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only between the connection callbacks; serviceBindRequested marks a
     * bind in flight. onStart binds only when both are false, and onStop unbinds when either is
     * true, so a pending bind is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    // Indicates when the blinking label is visible.
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from any thread run on the thread that built
     * the activity.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track to start from the launching intent's "AutoPlayTrack" extra, or -1. It is used once by
     * whichever of audioConnection and refreshPlaylistView first sees both a playlist and a
     * service, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService, refreshes the controls and reconciles this screen's
     * playlist with the one the service is already playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder hands the service out through serviceReference. The null checks that
            // follow cover get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it shows the service's state against
            // the playlist this screen had.
            updateControls();

            // If the service is paused, make sure the pause indicator is blinking.
            if (audioService != null && isPlayingPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // When the service already plays a matching playlist, this screen adopts the
                    // service's instance so both share one current index and player state, and the
                    // adapter is switched to it. A non-matching service playlist is left playing
                    // untouched.
                    if (playlist.matches(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        // Resets the service's error counter and restoring flag after the
                        // hand-over, as playTrack does before it starts a track.
                        audioService.errorCount = 0;
                        audioService.setRestoring(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                else
                {
                    // Service doesn't have an active playlist so set it with the current one.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                }

                // An explicit track from the intent wins over playing the first track, and both
                // requests are cleared so refreshPlaylistView does not start playback again.
                // Example: AutoPlayTrack 3 gives playTrack(3) and autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // getShuffleMode and getRepeatMode read the stored preferences first, so the icons
            // show the saved choice even when the service's playlist was adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, takes the cache service from the binder and passes it the shared cache file
     * name, then the name of this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio545030_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Marks the cache service as gone for code that checks cacheConnected.
            cacheConnected = false;
            // cacheCommands is dropped with the connection; audioCacheService is not cleared
            // here.
            cacheCommands = null;
        }
    };

    // Blinks the current time label.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Displays the current playback progress.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // Reschedules update if player was playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" leaving out empty parts, then appends the item URI when
     * it is shareable. Example: title "Intro", empty album, artist "Mixer", empty year gives
     * "Intro (Mixer)". With no title, the URI alone is used without the shareable check.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Stays empty for a null item or one with neither title nor URI, which makes the callers
        // fall back to the app name.
        String result = "";
        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                result = itemTitle;

                // Only the first present part goes in without a comma; each later part is prefixed
                // with ", ".
                if (haveAlbum || haveArtist || haveYear)
                {
                    result += " (";

                    if (haveAlbum)
                    {
                        result += album;
                        if (haveArtist)
                        {
                            result += ", " + artist;
                        }
                        if (haveYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        result += artist;
                        if (haveYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        result += year;
                    }

                    result += ")";
                }

                if (item.hasShareableUri())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }

                    result += item.uri;
                }
            }
            else
            {
                String location = item.uri;
                if (location != null && location.length() > 0)
                {
                    result = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in R.string.listening_to. An empty one stays empty, so the
        // callers fall back to the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is granted, then sets the track as a sound. The pending
     * fields are stored first because the permission prompt answers later, in
     * onRequestPermissionsResult, which reads pendingIndex.
     */
    private void setSoundWithPermission(int type, int position)
    {
        pendingType = type;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, a confirm dialog explains first;
            // OK requests the permission with the pending type as request code, Cancel or back
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio545030.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                    break;

                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
                // Returns with the pending fields still set; the dialog or
                // onRequestPermissionsResult clears them.
                return;
            }

            // No rationale needed, so the permission is requested directly; the answer arrives in
            // onRequestPermissionsResult with the same type as request code.
            ActivityCompat.requestPermissions(this,
                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                type);
            return;
        }

        // Menu choice (1 ringtone, 2 notification, 3 alarm) to ringtone type (1, 2, 4).
        switch (type)
        {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Permission was already granted, so the request is finished here and the pending fields
        // are cleared.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum
     * age. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts it listens for,
     * and NOT_LOADED makes it expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.cytetix.djremixoffline.Audio545030.PlaylistManager.action.LOAD",
            null, this, Audio545030_PlaylistManager.class);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio545030_playlist.json");
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields read by onPrepareDialog. The comparison is by reference, so only
     * the exact instance returned by TrackMetadata.empty() counts as no metadata. Artist, album
     * and year are cleared here (a stream has none); TrackInfoCallback fills them from a file's tags.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineBreak = System.getProperty("line.separator");

            // A stream title is added below the item title after a blank line. Example: item title
            // "Radio" and stream title "Live" give "Radio", an empty line, then "Live".
            if (metadata.getStreamTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines: server status (online when serverStatus is non-zero), current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcast = new StringBuilder()
                .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineBreak)
                .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                .append(lineBreak)
                .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(lineBreak)
                .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(lineBreak)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch and shows the result. Task and item are cleared at once so the saved state no
     * longer records a pending fetch; the dialog work is posted to the handler so it runs on the
     * UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards progress dialog 3 entirely so the next track-info
                    // request builds a fresh one, then dialog 2 is filled and shown from the top.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive colour; SHUFFLE keeps the current
     * drawable and tints it with the active colour. Nothing happens when the layout has no shuffle
     * indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = offColor;
                    break;
                case SHUFFLE:
                    color = onColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * icon, saves the choice and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusString)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reorders the local playlist right away.
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        else
        {
            audioServicePlaylist = null;
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from the local one,
            // or when there is no local playlist. When both fields point at the same instance, the
            // order already matches, so it is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true))
            {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under "PLAYLIST_MODE", which getShuffleMode reads first; commit writes
                // synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusString != null && statusString.length() > 0)
        {
            showToast(statusString);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the repeat-one icon; OFF is tinted
     * inactive and the other two active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = offColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = onColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = onColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, updates the icon and
     * stores the choice under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusString)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusString != null && statusString.length() > 0)
        {
            showToast(statusString);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must switch on the button; dismissing by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its playlist is this screen's, so another screen's playback still shows play here. Buttons
     * are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service maps the name to a path and the file must exist.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * False for a null URL or for the page that failed last, which makes onPrepareDialog skip the
     * download for that stream.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * On M and later, setting a sound also needs the write-settings grant. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues the flow from
     * the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingType = type;
        pendingIndex = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The result is checked in onActivityResult().
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cytetix.djremixoffline"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    // Merges the service's current index and state into a newly loaded playlist.
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                // Called before the sameAs and matches comparisons that follow.
                Playlist.prepareMerge();
                // When the service still holds this screen's current playlist, the index step is
                // skipped and only the player state is copied.
                if (!audioServicePlaylist.sameAs(playlist))
                {
                    // A service playing some other playlist keeps it; the new playlist is not
                    // handed over.
                    if (!audioServicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is trusted only if it points at the item the service
                    // is actually playing; otherwise the item is looked up in the new playlist,
                    // first as an item, then by URI. Example: index -1 and current item URI found
                    // at position 5 gives current index 5.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 means pick it from the toolbar theme; if no theme is found, onColor keeps
     * its previous value.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)
        {
            // Auto-select accent color
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeValues(this, themeId));
                this.onColor = accentColor;
            }
        }
        else
        {
            this.onColor = accentColor;
        }

        // offColor starts equal to onColor and, when the theme is found, becomes the theme's
        // inactive shade of it.
        this.offColor = this.onColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            this.offColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeValues(this, themeId), this.onColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(onColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(onColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // tint them active when their mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(onColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream and, for a ringtone, that the device is a phone; the first failure shows a toast
     * naming the sound type.
     */
    private void setAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // hasPhone treats a missing TelephonyManager as a phone, so only a device that
                    // reports no phone type is refused.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work is done by SetRingtoneService, which gets the item, the playlist
                    // folder and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves the playlist's current index even when no track can start, then, when the adapter has
     * an item there and a service is bound, hands the playlist to the service and starts it at
     * that index.
     */
    private void playTrack(int itemPosition)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(itemPosition) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setRestoring(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", itemPosition);
            startService(startIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is not bound yet, the start intent is also used to bind it, and
            // audioConnection refreshes the controls once connected; otherwise they are refreshed
            // now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons and
     * saved state still see the text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    // Builds an empty playlist and asks the playlist manager to expand it from the track resources.
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cytetix.djremixoffline.Audio545030.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio545030_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio545030/playlist_985886_766788_545030";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio545030_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio545030_track_files);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio545030_track_titles);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio545030_track_descriptions);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio545030_track_types);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio545030_playlist.json");
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startRefreshProgress();
    }

    /**
     * Returns at once without a recycler view. The adapter is created on the first call and only
     * given the new playlist afterwards.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio545030));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the last scroll position.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int firstVisible = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a paused session of this playlist is not restarted. The requested track
            // is used up even if it was not played.
            if (autoPlayTrack >= 0)
            {
                boolean matching = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matching))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without an auto-play request there is nothing to do.
                if (!autoPlayFirst)
                    return;

                boolean matching = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matching))
                {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Unlike getPreferences, this named file is shared by any code that opens the same name, so
     * shuffle and repeat choices are not tied to this screen.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.cytetix.djremixoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins and defaults to OFF when absent, so the fallbacks to the playlist and
     * then the service are used only when no preferences object is returned. valueOf throws for a
     * stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode result = null;

        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup order as getRepeatMode, with "PLAYLIST_MODE" defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode result = null;

        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    // Saves the scroll position and current playback state.
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The central test for whether service events and controls belong to this screen: the
     * service's playlist must match this screen's.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings grant does not exist, so it counts as held.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        boolean refresh;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refresh = false;
        }
        else
        {
            refresh = true;
        }
        progressWhenReady = refresh;
    }

    /**
     * Puts the seek bar and the current-time label back to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view if there is one and drops any deferred request.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up on each call because
     * onStop drops it; without a seek bar nothing is updated.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                // Duration and position exist only once the service is prepared; before that the
                // bar stays enabled at zero.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title is shown yet or the
                    // shown one is the no-track text, so an error text set by the receiver is not
                    // overwritten here.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String progressValue;
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        progressValue = TimeFormatter.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        progressValue = "0:00";
                    }
                    setCurrentTime(progressValue);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Updates current playback position.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while this screen's playlist is the one playing;
                // otherwise only the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // This playlist is not playing, so the bar is disabled, zeroed and titled no-track,
            // blinking stops and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Hands the playlist to the playlist manager and asks it to save it.
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cytetix.djremixoffline.Audio545030.PlaylistManager.action.SAVE",
            null, this, Audio545030_PlaylistManager.class);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio545030_playlist.json");
        Audio545030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stops the current time blinker and leaves the label visible.
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int itemPosition)
    {
        if (itemPosition < 0)
            return;

        playTrack(itemPosition);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track position;
     * onContextItemSelected decodes both. Track info needs a real item, and the ringtone entry
     * also needs a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition)
    {
        if (playlist != null && playlist.isValidIndex(itemPosition))
        {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhone())
            {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Activity title to be reported to analytics.
     *
     * @return Activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545030_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns a class list for adding to TaskStackBuilder.
     *
     * @return List of classes for TaskStackBuilder.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Indicates whether the activity is a detail activity.
     *
     * @return Returns true to make the activity show a back button.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }

    /**
     * Indicates whether the activity should show the Toolbar.
     *
     * @return Returns true to ask the activity to show the Toolbar, false to hide it.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. If the grant is now held, the
     * storage-permission step runs with the pending type and index; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingIndex != -1)
                {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts at its current index (0 without a
     * playlist). Prev and next drive the service only while this playlist is playing; otherwise
     * they just move the local index and redraw the list without playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int itemId = view.getId();
            if (itemId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    startIntent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (itemId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (itemId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (itemId == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceSource.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (itemId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step announced
                // by a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the group and position set in onCreateContextMenu. An item id of -1 and unknown
     * groups go to the superclass; a recognised group that changes nothing still falls through to
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemPosition = menuItem.getItemId();
        if (itemPosition == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info: the item is remembered and progress dialog 3 is shown; onPrepareDialog for
        // that dialog starts the fetch.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(itemPosition);
                if (item != null)
                {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                // Each sound choice checks the write-settings grant first. Example: choosing
                // notification on M without it calls requestWriteSettingsPermission(2, position),
                // and after the settings screen onActivityResult calls setSoundWithPermission(2,
                // position).
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, itemPosition);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemPosition);
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, itemPosition);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemPosition);
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, itemPosition);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemPosition);
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemPosition);
                        if (item != null)
                        {
                            // An empty now-playing text means the item had neither title nor URI,
                            // so the share falls back to "listening to" the app name.
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                    AppNameResolver.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Two PendingIntents are built, each with its own code from
                        // RequestCodes.next so they do not replace one another: one reloads the
                        // playlist and rides inside the play intent, the other plays the track and
                        // goes to the cache service as its autoplay intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.cytetix.djremixoffline.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio545030_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.cytetix.djremixoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio545030_PlaylistManager.createLoadIntent(this,
                            "Audio545030_playlist.json");
                        playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null)
                        {
                            // A bound cache service queues the download directly; otherwise
                            // AudioCacheService is started with the same URI and autoplay intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(item.uri, false, true, pendingPlay);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                    "com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY_INTENT",
                                    pendingPlay);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Plain download without autoplay, through the bound service or an intent
                        // to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemPosition);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the track the service is playing from this playlist.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
                {
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
                {
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    // Restarting the current track seeks to zero and clears its cached progress;
                    // for any other track only the cached progress is cleared. The list is redrawn
                    // only if something changed.
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
                    {
                        audioService.errorCount = 0;
                        audioService.setRestoring(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(itemPosition), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(itemPosition), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete from cache
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.cytetix.djremixoffline.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up views, restores saved state and then gets a playlist: built at once from resources,
     * loaded through the playlist manager, or awaited from a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545030_activity_title);

        // The control bar comes from a ViewStub and must be inflated before the play, pause and
        // other buttons can be found.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
            {
                // ViewStub inflate() call failed, so hide the view.
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppNameResolver.getAppNameId(this);
        }

        boolean trackInfoPending;
        // A saved pending fetch item counts as pending track info even when the dialog flag was
        // false.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When no load is already running, the playlist is either loaded through the manager or
        // built here from the resource arrays and shown at once.
        if (!Audio545030_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio545030_track_types,
                R.array.Audio545030_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Maximum age of one day (milliseconds), or 0 while track info is pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio545030/playlist_985886_766788_545030";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                    R.array.Audio545030_track_files,
                    R.array.Audio545030_track_titles,
                    R.array.Audio545030_track_descriptions,
                    R.array.Audio545030_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running, so its broadcast will deliver the playlist. Without saved
            // state, the expandable and refresh flags are recomputed from the resources.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio545030_track_types,
                    R.array.Audio545030_track_files);
            }

            // An expansion in progress shows the refresh progress now or as soon as the menu
            // exists.
            if (Audio545030_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setUpAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors pick the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in a view kept in trackInfoView; closing it either way clears
     * showingTrackInfo. Dialog 3 is the indeterminate "getting track info" progress.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch, allowing interruption,
                        // and removes the dialog so the next request gets a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its own icon, or removed when sharing is
        // off.
        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the playlist can be refreshed, and a deferred progress
        // request is started now that the item exists.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.setUpAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled and the service reference dropped; unbinding itself happens
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        int itemId = item.getItemId();

        // This item always answers with the no-current-track toast.
        if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.refresh)
        {
            // The scroll position is saved before the playlist is rebuilt so refreshPlaylistView
            // can restore it.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            // Repeat items apply only with a playlist; otherwise the superclass gets the item.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.share)
        {
            String message = "";

            // A prepared service supplies its now-playing text, skipped when it is the no-track
            // text, plus the current item's shareable URI. Otherwise the playlist's current item
            // is described, and with no text at all the app name is shared.
            if (audioService != null && audioService.isPrepared())
            {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, text);
                }

                // Add stream URL to the share message
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (message.length() > 0)
                    {
                        message = message + " ";
                    }
                    message = message + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }

            String text = message.length() == 0
                ? getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId)) : message;

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            // The shuffle items apply the mode but stay unhandled, so the superclass also receives
            // them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        else
        {
            handled = false;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, fills each section from the track-info fields. For dialog 3, starts the fetch
     * that fits the item, and each path ends in showTrackInfo or one of the posted runnables.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, shoutcast and description sections all follow one rule:
                // heading, divider line and text are shown together when the value is non-empty
                // and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restores the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would have no content to move over.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // A live stream gets its info from a web page. A page that failed before is not
                // fetched again; the dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        // A failed page is recorded in lastBadHtml and a toast tells of it.
                        HtmlLoaderTask htmlTask = new HtmlLoaderTask(new TrackDownloadListener(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                // The file's tags give the artist, album and year.
                TagsCallback listener = new TrackInfoCallback(this, item);

                // A bundled asset is opened through the asset manager under the playlist folder;
                // any other item is read remotely by RemoteMetadataTask.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        // The playlist is null while a recreated screen loads it again; its folder is its id.
                        String folder = playlist != null ? playlist.folder : "Audio545030/playlist_985886_766788_545030";
                        // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }

            // There is no item to load, so remove the progress dialog and tell that no info can be
            // fetched.
            if (handler != null)
            {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type from setSoundWithPermission, and the track comes from
     * pendingIndex. A denial does nothing, and the pending fields are cleared after every result,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed: EXPANDED status runs a new expansion, SAVED
     * reloads with a one-day maximum age, any other status leaves it alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio545030_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys. The scroll offset is captured only while
     * dialog 2 is open; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or already binding, registers the three local
     * receivers, and shows the controls as they stand until the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // The same START action and player type 0 are sent on each bind from this screen.
            Intent intent = new Intent("com.cytetix.djremixoffline.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cytetix.djremixoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cytetix.djremixoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cytetix.djremixoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cytetix.djremixoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds and unregisters, and drops cached views so they are looked up again after restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio545030_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A primary colour of -1 leaves the bar background alone; the accent, -1 included, goes to
     * applyThemeColors, where -1 means auto-select.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cytetix.djremixoffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: takes over a loaded or expanded playlist,
     * expands when loading failed, and stops the refresh progress on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionString = intent.getAction();

            if ("com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(actionString))
            {
                // Worked out before the playlist is replaced: true only when a service is bound
                // and either has no playlist or plays one matching the old local playlist. A null
                // service therefore gives false, which guards the setPlaylist call below.
                boolean matchFound = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    matchFound = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio545030_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The loaded playlist takes the stored repeat and shuffle modes, so the user's
                    // choice overrides what was saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (matchFound)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateControls();

                    // If the service is paused, make sure the pause indicator is blinking.
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
                return;
            }

            if ("com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(actionString))
            {
                expandPlaylist();
                return;
            }

            // Same takeover as a load, except nothing is saved and the refresh progress is
            // stopped.
            if ("com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(actionString))
            {
                boolean matchFound = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    matchFound = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio545030_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matchFound)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshProgress();
                return;
            }

            // Only ERROR broadcasts get past this test; PLAYLIST_SAVED is ignored. The status
            // extra must name a PlaylistStatus constant, since valueOf throws otherwise.
            if (!"com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionString)
                && "com.cytetix.djremixoffline.Audio545030.PlaylistManager.broadcast.ERROR".equals(actionString))
            {
                String statusString = intent.getStringExtra(
                    "com.cytetix.djremixoffline.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Hide the spinning refresh button in the toolbar.
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every service broadcast unless this screen's playlist is the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionString = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.cytetix.djremixoffline.broadcast.STATE_CHANGED".equals(actionString))
            {
                String stateString = intent.getStringExtra("com.cytetix.djremixoffline.extra.STATE");
                intent.getIntExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant. Preparing
                // clears the position and shows pause; Stopped resets and blanks the title;
                // Playing rebuilds the controls; Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                        // Refresh metadata
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it holds track text, so an existing
                        // no-track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Make sure track title is blank
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Change play/pause stream image.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED".equals(actionString))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.cytetix.djremixoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString))
            {
                String nowPlayingText = intent.getStringExtra("com.cytetix.djremixoffline.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // A text that arrives after playback has stopped is blanked while the title
                    // still holds track text; a missing or empty text becomes the no-track text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Make sure track title is blank
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR carries a message to show; TRACK_CHANGED is ignored.
            if (!"com.cytetix.djremixoffline.broadcast.TRACK_CHANGED".equals(actionString)
                && "com.cytetix.djremixoffline.broadcast.ERROR".equals(actionString))
            {
                String errorMessage = intent.getStringExtra("com.cytetix.djremixoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache status of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        Audio545030 activity = Audio545030.this;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            // Needs both a playlist and a bound cache service; without the audio service only the
            // downloaded flags are reconciled.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();

                if (activity.audioService != null)
                {
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item is compared
                    // instead of the service's current item.
                    AudioItem currentItem = playingCurrentPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String link = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(link))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(link);
                            // A downloaded flag is cleared when caching is off or the file is
                            // gone; an item marked DOWNLOADED without the flag gets the flag if
                            // the file exists, or falls back to NONE otherwise. Example: flag set
                            // but file deleted gives setDownloaded false and a changed result.
                            if (cacheItem.downloaded)
                            {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(link, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(link, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(link, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // A queued item starts downloading when the queue is enabled and the
                            // item can be cached; PLAYING or STREAMING left on an item that is no
                            // longer current becomes STOPPED.
                            if (queueEnabled && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING
                                || status == CacheItem.CacheStatus.STREAMING)
                                && (!playingCurrentPlaylist || !isCurrent))
                            {
                                activity.audioCacheService.setStatus(link, CacheItem.CacheStatus.STOPPED);
                                result = true;
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other state its status is left as is.
                        if (playingCurrentPlaylist && isCurrent)
                        {
                            CacheItem.CacheStatus newStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                }
                                else
                                {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            activity.audioCacheService.setStatus(link, newStatus);
                            result = true;
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String link = item.uri;
                        if (activity.audioCacheService.containsItem(link))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(link);
                            // Same reconciliation of downloaded flag and file as above, without
                            // any play status.
                            if (cacheItem.downloaded)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setDownloaded(link, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(link, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(link, CacheItem.CacheStatus.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean) obj;
            // The list is redrawn only when the task was not cancelled and some cache status
            // changed.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
