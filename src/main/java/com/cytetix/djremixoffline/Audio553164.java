/*
 * Runs a screen that lists one playlist of audio tracks, plays them through a bound AudioService
 * and offers per-track actions: setting a ringtone, notification or alarm sound, sharing, showing
 * track info, and downloading, deleting or resetting cached copies. onStart binds the service and
 * registers local receivers for service state, ringtone results and playlist manager results;
 * onStop undoes both and, for expandable playlists, asks the manager to save. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by
 * Audio553164_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the
 * activity's playlist and hand it to the service. Shuffle and repeat modes persist in preferences
 * and are reapplied to each new playlist. Track info uses managed dialogs: dialog 3 is a spinner
 * while a background task fetches tags or stream status, and the task's callback fills the
 * trackInfo fields and opens dialog 2.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * PlaylistAdapter, so all three kinds of callback come back to this activity's playlist and
 * service fields.
 */
public class Audio553164 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls; it stays unset when the swatch gives white.
     */
    private int toolbarColor;
    /**
     * Last text put in the track title by setTrackTitle. It is kept even when the view is missing,
     * so it can be saved across recreation and compared with the no_track string by updateControls
     * and the service receiver.
     */
    private String statusText;
    /**
     * Set when the binder connects and cleared in onDestroy. Binding finishes asynchronously after
     * onStart, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled when audioCacheServiceConnection connects. While it is null, the download and delete
     * actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate before onStart needs it; every receiver in this class is registered
     * through it, so they receive only broadcasts sent inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * The track info dialog layout view
     */
    private View trackInfoView;

    /**
     * For restoring the scroll position in the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Track info title
     */
    String trackInfoTitle;

    /**
     * Track info album
     */
    String trackInfoAlbum;

    /**
     * Track info artist
     */
    String trackInfoArtist;

    /**
     * Track info year
     */
    String trackInfoYear;

    /**
     * Track info Shoutcast status
     */
    String trackInfoShoutcast;

    /**
     * Track info description
     */
    String trackInfoDescription;

    /**
     * The item whose track info is being retrieved.
     */
    AudioItem gettingTrackItem;

    /**
     * The async task for getting track info
     */
    TrackInfoTask trackInfoTask;

    /**
     * The last track URI whose track info could not be read.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays can be expanded by the playlist manager. Then the playlist is
     * loaded, expanded and saved through that service rather than built directly in onCreate.
     * Saved across recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * it. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;

    /**
     * The RecyclerView used by the activity
     */
    protected RecyclerView recyclerView;

    /**
     * The LayoutManager used by the activity
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The Refresh action menu item
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether to start the progress indicator when the Refresh action menu item is ready to update
     * in onCreateOptionsMenu(Menu)
     */
    private boolean progressWhenReady;

    /**
     * Whether to show the Refresh action menu item
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be open. It is saved so a recreated activity
     * knows it had the dialog open, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be replaced by the service's own instance in
     * onServiceConnected or by the manager's result on load or expand, so other code should not
     * hold on to an older reference.
     */
    private Playlist playlist;
    private AudioCacheCommands cacheCommands;

    /**
     * The SeekBar used to update and display playback position
     */
    private SeekBar seekBar;

    /**
     * The text view holding the current playback position
     */
    private TextView currentTimeView;

    /**
     * The text view holding the duration
     */
    private TextView totalTimeView;

    /**
     * The text view holding the track title
     */
    private TextView trackTitleView;

    /**
     * The play button
     */
    private ImageButton playButton;

    /**
     * The pause button
     */
    private ImageButton pauseButton;

    /**
     * The string id of the app's name, retrieved on first create.
     */
    int appNameId = -1;

    /**
     * 1, 2 or 3 for ringtone, notification or alarm, or -1 when no sound request is pending. The
     * same number is passed as the permission request code, so onRequestPermissionsResult can
     * switch on it directly.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index the pending sound request applies to, or -1. It carries the row across the
     * trip through the write-settings screen or the permission prompt.
     */
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so repeated messages update a single toast.
     */
    private Toast toast = null;

    /**
     * The color used to display notification icons
     */
    private int normalIconColor = 0xdfffffff;

    /**
     * The color used to display notification icons when it represents an inactive (off) audio setting
     */
    private int inactiveIconColor = 0xdfffffff;

    /**
     * serviceBound is set on connect; serviceBinding is set as soon as bindService is called, so
     * onStart and playTrack do not bind a second time while a connection is pending. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries in onCreateContextMenu and the matching
     * actions in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Current visibility state of the blinking time display
     */
    private boolean blinkVisible = false;

    /**
     * The Handler from which to post delayed statements
     */
    private final Handler handler = new Handler();

    /**
     * The device's rotation during onCreate
     */
    private int displayRotation = -1;

    /**
     * The track to auto-play when the activity is started
     */
    private int autoPlayTrack = -1;

    /**
     * Builds "title (artist, album, year)" from the parts present. For example, title "Song",
     * artist "A" and year "2001" give "Song (A, 2001)"; album "B" alone gives "Song (B)". A web
     * URL track gets " " plus its URI appended. With no title the URI alone is used, and a
     * non-empty text is then wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Stays empty for a null item or for one with neither title nor URI, and an empty result
        // is returned unwrapped so callers can test its length and fall back to the app name.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is present; a bare title is used as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The 1/2/3 code is mapped to a RingtoneManager type here and again in
     * onRequestPermissionsResult. Code and index are stored first so the rationale dialog and the
     * permission result can resume the same request after the user answers.
     */
    private void setAsSoundWithPermission(int ringtoneType, int listIndex) {
        this.permissionRequestCode = ringtoneType;
        this.permissionTrackIndex = listIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permission already granted: start the service now and clear the pending request. A code
        // other than 1 to 3 starts nothing but is still cleared.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    startSetRingtoneService(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The system asked for a rationale, so the reason is shown first. Only the OK button
            // goes on to request the permission; Cancel, any other button or dismissing the dialog
            // drop the pending request.
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code is the request code, so the result arrives in the
                            // matching 1, 2 or 3 case of onRequestPermissionsResult with
                            // permissionTrackIndex still set.
                            ActivityCompat.requestPermissions(Audio553164.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            };
            showPermissionDialog(message, listener, cancelListener);
        }
        else {
            // No rationale needed: request at once, with the sound code as request code.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing how old the
     * saved copy may be. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts; on the latter it expands the playlist from the resource
     * arrays instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.cytetix.djremixoffline.Audio553164.PlaylistManager.action.LOAD", null, this, Audio553164_PlaylistManager.class);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio553164_playlist.json");
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and its metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by reference, so only that shared instance counts as
        // no metadata. With metadata, a non-empty stream title is put below the item title after a
        // blank line.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackMetadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle()
                    : item.title;
            // A non-zero serverStatus reads as online and zero as offline; current and unique
            // listeners, peak, maximum and bitrate follow, one line each, in that order.
            shoutcast = new StringBuilder()
                    .append(getString(trackMetadata.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            trackMetadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            trackMetadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, trackMetadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams carry no file tags, so artist, album and year are cleared; onPrepareDialog then
        // hides those three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for the given item and metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        // The fetch is finished, so the task and the pending item are cleared before the dialog
        // switch.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // The dialog swap runs as a Runnable posted to the activity's handler, after the
            // calling callback has returned, rather than inside it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is closed and the fields filled before showDialog(2), so
                    // onPrepareDialog reads the new values; new info starts scrolled to the top.
                    removeDialog(3);
                    setTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Redraws the shuffle indicator for a mode; it does nothing when the music controls were not
     * inflated.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL draws the icon in the inactive color and SHUFFLE in the normal color. Any
            // other mode falls through to the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = normalIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's playlist is shuffled first. The service's playlist is shuffled only when
     * hasSameOrder says it is not the activity's, so one playlist is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        // The mode is persisted under PLAYLIST_MODE with commit, which writes synchronously.
        // getShuffleMode reads it back, so the onClick toggle, the checked menu item and each
        // newly loaded playlist follow this saved value.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Redraws the repeat indicator: OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the
     * repeat-one icon, and OFF is tinted with the inactive colour. Nothing happens without the
     * view.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF uses the inactive color. ONE_TRACK switches to the repeat-one icon.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = normalIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service when bound and to the activity's playlist, updates the
     * icon and persists it under REPEAT_MODE, so getRepeatMode and playlists loaded later pick it
     * up. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * True when the URI is non-null and differs from the last stream URI whose status page failed.
     * onPrepareDialog uses it to skip a fetch that already failed for that stream and open the
     * dialog with empty metadata instead.
     */
    private boolean hasNewHtml(String html) {
        return html != null &&  !html.equals(lastBadHtml);
    }

    /**
     * Shows a permission request dialog with OK and Cancel buttons.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument; the
        // cancel listener covers back presses and outside touches.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist, so playback of another playlist shows the play button here. Views are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used on API 23 and up when the app may not write system settings. It stores the request,
     * then offers to open the system's write-settings screen; that result returns with request
     * code 50, where onActivityResult resumes setAsSoundWithPermission with the stored code and
     * index.
     */
    private void requestWriteSettings(int ringtoneType, int listIndex) {
        this.permissionRequestCode = ringtoneType;
        this.permissionTrackIndex = listIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.cytetix.djremixoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Shows a Toast with the given text
     * @param text The text to display.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            // One Toast is created on first use and kept, so each later call updates that toast's
            // text instead of making another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets drawable tint colors for the play and pause buttons based on the theme or the custom
     * title color.
     * The inactiveIconColor is used for the shuffle and repeat buttons when their settings are off.
     * @param customColor The custom color to apply, or Color.WHITE (-1) to use the theme color
     */
    private void applyThemeColor(int customColor) {

        // Normal color...
        if (customColor == Color.WHITE) {
            // Use theme color
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute, normalIconColor keeps its current value, which on
            // the first call from onCreate is its field initialiser.
            if (themeId != 0) {
                // Get the theme color
                Resources.Theme toolbarTheme = ThemeUtils.getThemeValues(this, themeId);
                normalIconColor = ThemeUtils.getAccentColor(toolbarTheme);
            }
        }
        else {
            // Set custom color
            normalIconColor = customColor;
        }

        // Inactive color...
        inactiveIconColor = normalIconColor;
        // The inactive color starts equal to the normal color and differs only when a toolbar theme
        // gives a background to derive it from.
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // Get the theme color
            Resources.Theme toolbarTheme = ThemeUtils.getThemeValues(this, themeId);
            // getInactiveColor derives the off-state colour from the toolbar theme and the normal
            // colour.
            inactiveIconColor = ThemeUtils.getInactiveColor(toolbarTheme, normalIconColor);
        }

        final android.graphics.PorterDuff.Mode FILTER_MODE = android.graphics.PorterDuff.Mode.SRC_IN;

        // Set play button color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(normalIconColor, FILTER_MODE);

        // Set pause button color
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(normalIconColor, FILTER_MODE);

        // Set playing title color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(normalIconColor);

        // Set playing time color
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(normalIconColor);

        // Set previous button color
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(normalIconColor, FILTER_MODE);

        // Set next button color
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(normalIconColor, FILTER_MODE);

        // Set shuffle button color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // recolour them by mode once the service connects or a playlist arrives.
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, FILTER_MODE);

        // Set repeat button color
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, FILTER_MODE);

        // Set total time color
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(normalIconColor);
    }

    /**
     * Hands one track to SetRingtoneService after a chain of checks, each failing with its own
     * long toast: external storage mounted, a playlist present, a valid index, not a live stream,
     * and, for ringtones only, a device with phone service. The item, the playlist folder and the
     * RingtoneManager type go in as extras.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        AudioItem audioItem = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName names the sound kind in the message; it throws for
                        // anything but the three RingtoneManager types, which are the only values
                        // passed in by the callers here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the duration label, looking the view up once and caching it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets the selected track to be the one in use; starts playing that track.
     */
    private void playTrack(int position) {
        // The index is set on the activity's playlist before the playlist is handed to the
        // service, so the service starts from this track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // recyclerView is assigned in onCreate, so this runs only after that. The adapter's item
        // is used just to confirm the position exists; without it nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Resets errorCount and switches restoring off before the play intent, as the
                // pause, stop and restart actions also do.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setRestoring(false);
                // The play action goes through startService with the track index, so the service
                // is started as well as bound and can keep playing after this screen unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so the next setTrackTitle looks the title view up again.
                trackTitleView = null;

                // If not yet bound, binding with the same intent lets onServiceConnected refresh
                // the controls; when already bound they are refreshed here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else
                    updateControls();
            }
        }
    }

    /**
     * For updating the play time display so it can be blinked.
     */
    private void setCurrentTimeText(String text) {
        // Looks the current-time view up once and caches it; blinker and stopBlinking also use
        // this field.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event": the literal is lower-cased before the suffix is added.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Records the text first, so it is remembered even when the title view has not been inflated.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void expandPlaylist() {
        // Starts the service that expands the playlist from the app resources.
        Intent intent =
                new Intent("com.cytetix.djremixoffline.Audio553164.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553164_PlaylistManager.class);

        // An unfilled playlist carrying the id, the saved shuffle and repeat modes and the owner
        // class is stored through the manager's static setCurrentPlaylist before the service
        // starts, so it is in place when the EXPAND action is handled.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio553164/playlist_985886_766788_553164";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist completedPlaylist = builder.build();
        Audio553164_PlaylistManager.setCurrentPlaylist(completedPlaylist);

        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553164_track_files);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553164_track_titles);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553164_track_descriptions);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553164_track_types);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio553164_playlist.json");
        // The extras carry the resource ids of four parallel arrays and request saving to the same
        // JSON file that loadPlaylistIfStale and savePlaylist name.
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh indicator stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or
        // onStop, collapses it.
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        // Nothing to show before onCreate has found the list.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio553164
                    );

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Keep list position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // The scroll position comes from the activity's own preferences, written by
        // savePlaybackState, not from the getPrefs file that holds the modes. It defaults to the
        // first row.
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play the requested track
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist; a playing service, or one paused on this playlist, is left alone. The
            // request is cleared either way, so it applies once.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            }
            else if (pendingRefresh) {
                // The same rule for a pending refresh, starting from the first track.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cytetix.djremixoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks below are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode = null;

        if (settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme for shuffle: SEQUENTIAL when nothing is stored, valueOf throws on an unknown
     * name, and the fallbacks apply only without a preference file.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is (NO_POSITION), plus the playlist's
     * player state and current index, in the activity's own preferences. refreshPlaylistView
     * scrolls back to that row. Called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The gate for most playback UI: true only when the service is bound and its playlist matches
     * this activity's playlist by Playlist.matches.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False only when the telephony manager reports no phone radio; a missing manager counts as
     * having one. The ringtone menu entry and action depend on this.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tmgr != null && tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. If the menu is not created yet,
     * progressWhenReady stays true and onCreateOptionsMenu starts it later; the flag is also saved
     * across recreation.
     */
    private void startRefreshProgress() {
        progressWhenReady = true;

        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        }
    }

    /**
     * Collapses the indicator and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Updates the media controls and track info based on the current state of the service,
     * or resets the controls if this playlist is not the one in the service.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The range is the track duration in the units getCurrentPosition returns, so
                    // a progress value can be passed straight to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is set yet or it reads
                    // no_track, so an error message put there by the receiver is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position; the bar and label then show the start,
                    // 0:00.
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Starts the once-a-second loop; progressRunnable reposts itself while the
                    // service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek; progress set by code, such as the update loop, is ignored.
                // The seek itself is skipped if another playlist took over, but the label still
                // follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // no_track marks the idle title; other methods compare statusText with it to
                // decide whether to replace or blank it.
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redraws every row so the list reflects the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the activity's playlist in the manager's static slot, then asks the service to save it
     * to the same JSON file used for loading. Called on stop for expandable playlists and after
     * each load.
     */
    private void savePlaylist() {
        // Starts the service that saves the playlist to persistent storage.
        Intent intent =
                new Intent("com.cytetix.djremixoffline.Audio553164.PlaylistManager.action.SAVE", null, this, Audio553164_PlaylistManager.class);
        intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio553164_playlist.json");
        Audio553164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the play time display blinker and makes sure it is visible.
     */
    private void stopBlinking() {
        // Visibility is restored because a blink tick may have left the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track selected where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                // prepareMerge runs before any playlist comparison.
                Playlist.prepareMerge();
                // When the service is not already on the activity's playlist object, the new one
                // is handed over only if it matches the service's playlist; a service on an
                // unrelated playlist keeps it and the method returns without changes.
                if (!currentServicePlaylist.sameAs(playlist)) {
                    if (!currentServicePlaylist.matches(newPlaylist))
                        return;

                    // Attempt to select the same track if possible
                    int currentIndex = currentServicePlaylist.getCurrentIndex();
                    // The service's own index is kept when the item there is the service's current
                    // item; otherwise that item is searched in the new playlist, first as an item
                    // and then by URI. Example: a track moved from index 2 to 5 is found by
                    // indexOf and 5 is selected.
                    if (currentIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            // If still not found, check by the track path
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentTrack.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's selection as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Whenever the service had a playlist, its playback state is copied onto the new
                // one.
                newPlaylist.playerState = audioService.getState();
            }

            // Set the current playlist in the service
            audioService.setPlaylist(newPlaylist);
            // Every hand-off of a playlist to the service resets errorCount, as in playTrack and
            // onClick.
            audioService.errorCount = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Return from the write-settings screen opened by requestWriteSettings. If access is
            // now granted, the stored request resumes through setAsSoundWithPermission, which may
            // still ask for storage permission; otherwise the request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                        setAsSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                    }
                }
                else {
                    this.permissionRequestCode = -1;
                    this.permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        // Buttons are told apart by view id; ids not listed below are ignored.
        int numericId = view.getId();
        if (numericId == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service and resumes from its current
                // index, or 0 without a playlist, so pressing play here also switches the service
                // to this playlist.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (numericId == R.id.pause) {
            if (audioService != null) { startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); }
        } else if (numericId == R.id.stop) {
            if (audioService != null) { startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); }
        } else if (numericId == R.id.prev) {
            // Previous and next drive the service only when it is on this playlist; otherwise they
            // move this playlist's selection and redraw the list without starting playback.
            if (isPlayingThisPlaylist()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (numericId == R.id.next) {
            if (isPlayingThisPlaylist()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (numericId == R.id.indicator_shuffle) {
            // Toggles from the saved mode, not from the playlist field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (numericId == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The index of the selected item is always stored in the item's itemId property,
        // so we can use this for referencing the selected item regardless of what group
        // the item belongs to. The groupId property identifies the chosen action.
        int groupId = item.getGroupId();
        int listIndex = item.getItemId();

        // -1 is not a row position, so such items go to the superclass.
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set the row as ringtone, notification or alarm sound, each behind its
        // flag; on API 23 and up without write-settings access the settings screen is offered
        // first, and the request resumes from onActivityResult.
        switch (groupId) {
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(1, listIndex);
                }
                else {
                    requestWriteSettings(1, listIndex);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(2, listIndex);
                }
                else {
                    requestWriteSettings(2, listIndex);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(3, listIndex);
                }
                else {
                    requestWriteSettings(3, listIndex);
                }
            }
            break;
        // Share sends a plain-text intent with the row's title details and any shareable URI, or
        // the app name when that text is empty.
        case 4:
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);
            }
            break;
        // Track info: showDialog(3) opens the spinner, and onPrepareDialog for dialog 3 starts the
        // fetch for gettingTrackItem.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackItem = audioItem;
                    // Shows a progress dialog and gets the track info
                    showDialog(3);
                }
            }
            break;

        // Cacheable, non-live rows only. A PendingIntent for the PLAY action carries the track
        // index, playlist id, manager prefix, optional title and a nested PendingIntent that
        // reloads the playlist file.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Fresh request codes keep the play and load PendingIntents apart from each
                    // other and from earlier ones, since the system treats PendingIntents with the
                    // same intent and request code as one.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    // Plays the track once it has been downloaded.
                    Intent playIntent = new Intent("com.cytetix.djremixoffline.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", listIndex);
                    playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio553164_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.cytetix.djremixoffline.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio553164_PlaylistManager.createLoadIntent(this, "Audio553164_playlist.json");
                    playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingPlayIntent != null) {
                        // With the cache service bound the download is queued through it;
                        // otherwise a DOWNLOAD intent carries the same URI, the autoplay flag and
                        // the PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                        else {
                            Intent intent = new Intent("com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", true);
                            intent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;

        // Download only, without autoplay, with the same cacheable and non-live check.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null)
                        audioCacheService.download(audioItem.uri);
                    else {
                        Intent intent = new Intent("com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Both groups play the chosen row, as a row tap does.
        case 14:
        case 15:
            playTrack(listIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the row is the service's current track on this playlist, so
        // the entry on any other row does nothing.
        case 16:
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        // Restart: for the current track the service seeks to 0; for any row the bound cache
        // service's stored progress for its URI is reset to 0. The list is redrawn only when
        // something was reset.
        case 18:
        {
            boolean handled = false;
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                    }
                    handled = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        // The cached copy is deleted through the bound service or, without it, a DELETE intent
        // with the URI.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.cytetix.djremixoffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every listed group reports the selection as handled, even when its checks let nothing
        // happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio553164_activity_title);

        // Inflate the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by music_controls; with NO_ID as inflated id the inflated root
            // keeps the id from its own layout.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(android.view.View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) viewStub.setVisibility(View.GONE);
        }

        // Set play button action
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // All player buttons share this activity's onClick, which tells them apart by id.
        if (playButton != null) playButton.setOnClickListener(this);

        // Set pause button Action
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Previous button action
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        // Next button action
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // Shuffle indicator button action
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        // Repeat indicator button action
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Set the layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes need not
        // remeasure it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app name's id
        if (appNameId == -1)
            appNameId = AppNameResolver.getAppNameId(this);

        boolean hasTrackInfoState = false; // whether we have track info in the saved state

        // Restores what onSaveInstanceState wrote. A saved gettingTrackItem means a track info
        // fetch was under way when the old instance went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                hasTrackInfoState = true;

            // Used when onPrepareDialog is called
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once rather than waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a track to play once playlist and service are ready;
            // -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // When the manager is not already loading, this decides how the playlist is obtained.
        // Expandable arrays go through the manager with a maximum age of 0 when track info was
        // showing or being fetched and one day otherwise; other playlists are built here from the
        // arrays and shown at once.
        if (!Audio553164_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553164_track_types, R.array.Audio553164_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the playlist if it is stale.
                loadPlaylistIfStale(showingTrackInfo || hasTrackInfoState ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio553164/playlist_985886_766788_553164";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio553164_track_files, R.array.Audio553164_track_titles, R.array.Audio553164_track_descriptions, R.array.Audio553164_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The playlist id is the asset path and its owner the class name, as in
                // expandPlaylist, so playlists built either way compare as the same playlist.
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy, for example after a rotation: the flags are worked out only on
            // a fresh start, since otherwise they were restored above, and the indicator resumes
            // if an expansion is running.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio553164_track_types, R.array.Audio553164_track_files);
            if (Audio553164_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad
        {
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdHelper.setUpAd(this, adLayout);
        }

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE tells applyThemeColor to use the toolbar theme's accent;
        // onToolbarSwatchReady may apply another colour later.
        applyThemeColor(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        // Dialog 2 is built once as a managed dialog, keeping its view in trackInfoView;
        // onPrepareDialog fills that view each time it is shown. OK and cancel both clear
        // showingTrackInfo.
        case 2: // Track info dialog

            // Build a layout view with the track info layout
            LayoutInflater layoutInflator = LayoutInflater.from(this);
            trackInfoView = layoutInflator.inflate(R.layout.audio_track_info, null);

            // Use the layout in a dialog
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                    ).create();
            break;

        // Dialog 3 is an indeterminate spinner while track info is fetched. Cancelling it stops
        // the running task with interruption, clears the pending item and removes the dialog, so
        // the next request builds a new one.
        case 3: // Getting track info dialog
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    }
            );
            dialog = progress;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action is forced onto the toolbar with a share icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only when needRefresh is set. Keeping the reference lets
        // startRefreshProgress show progress, and a start deferred before the menu existed happens
        // now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Runs the base handling, then sets up the ad in the content layout again, as onCreate
        // does.
        super.onDelayedAdLoad();
        {
            // Set up the ad
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdHelper.setUpAd(this, adLayout);
        }
    }

    /**
     * Cancels the track info task and clears references.
     */
    @Override
    protected void onDestroy() {
        // Cancel track info task and clean up objects
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        // Dropping the service reference makes callbacks that arrive later find no service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the options menu
        boolean result = false;

        switch (item.getItemId()) {
            // Refresh saves the list position first, then re-expands the playlist from resources;
            // refreshPlaylistView scrolls back to that row when the result arrives.
            case R.id.refresh:

                // Trigger service to expand the playlist from the app resources.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.stop:

                // Stop playing this track
                if (audioService != null) { startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); }
                result = true;
                break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Text comes from the service's now-playing text when prepared, with the no_track
            // placeholder dropped and a shareable URI appended; else from the playlist's current
            // item via buildNowPlayingText; else the app name. Example: "Song" with a web URI
            // gives listening_to for "Song", a space, then the URI.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)))
                        title = "";
                    if (title != null && title.length() > 0)
                        text = getString(R.string.listening_to, title);

                    // Get URL to the track being played
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) text += " "; // Add separator space
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));

                // Invoke the default text sharing app
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                result = true;
                break;

            // Repeat choices need a playlist; without one, result stays false and the superclass
            // handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // The shuffle choices leave result false, so the superclass still decides the return
            // value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        if (!result) {
            boolean superHandledIt = super.onOptionsItemSelected(item);
            if (!superHandledIt)
                return false;
            else
                return true;
        }
        else
            return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position each time the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Filled only while showingTrackInfo is set. Each section below appears only when its
            // text is non-empty, so an empty artist hides its heading, divider and text together.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set the title
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title is replaced by the track_has_no_title text.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Sets the scroll position to where the user last had it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog content is laid out
                                // and has a height to scroll within.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            // Dialog 3 starts the fetch for the item chosen in the context menu; with no item the
            // else branch below closes it.
            final AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
                // Live streams read the server's status page through HtmlLoaderTask, unless the
                // same URI failed before; then the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        gettingTrackItem = audioItem;
                        HtmlLoaderTask htmlTask = new HtmlLoaderTask(new StreamInfoListener(this, audioItem));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                    }
                    else
                        showTrackInfo(audioItem, TrackMetadata.empty());
                } else {
                    // Files are read for their tags; TagsInfoCallback fills the fields and opens
                    // dialog 2.
                    gettingTrackItem = audioItem;
                    // The file's tags (artist, album, year) are shown with the item's title and
                    // description.
                    TagsCallback resultHandler = new TagsInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        // Get the track info from the asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Asset URIs are relative to the playlist folder. Example: folder "F"
                            // and URI "t.mp3" open "F/t.mp3"; a null or empty folder leaves the
                            // URI as it is.
                            String assetPath = audioItem.uri;
                            // The playlist is null while a recreated screen loads it again; its folder is its id.
                            String basePath = playlist != null ? playlist.folder : "Audio553164/playlist_985886_766788_553164";
                            if (basePath != null && !"".equals(basePath))
                                assetPath = basePath + "/" + assetPath;
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the dialog opens with the item's own
                            // info. It is posted, since this runs inside onPrepareDialog.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new InfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Get the remote track info
                        RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(resultHandler);
                        // Anything that is not an asset is read remotely from its URI.
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no item to fetch, for example after a cancel cleared it, the progress
                // dialog is closed on the next loop pass and the user is told no info came.
                if (handler != null) {
                    handler.post(new InfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the shuffle and repeat sub-menu items that match the
        // saved modes; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the Off item.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedMenuItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selectedMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        selectedMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int permissionCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setAsSoundWithPermission. Only a grant starts the service, for
        // the stored track index. The pending request is cleared in every case, including a denial
        // and codes passed to the superclass.
        switch (permissionCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager. An EXPANDED status runs expandPlaylist
        // again, a SAVED status loads the file if older than a day, and any other status does
        // nothing.
        if (playlistExpandable) {
            // Refresh the ad
            AdHelper.reset();
            // Check whether the PlaylistManager has finished expanding or saving while we were away.
            PlaylistStatus status = Audio553164_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keep these when destroying and recreating on a device rotation
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        // Each key here is read back in onCreate under the same name, so both sides must change
        // together.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise it is not
        // saved and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when no binding is established or pending; onServiceConnected then refreshes
        // the controls, reconciles the playlists and runs any pending auto-play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Using BIND_AUTO_CREATE, which also creates the service if needed.
            Intent intent = new Intent("com.cytetix.djremixoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // Five service broadcast actions are routed to AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.cytetix.djremixoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cytetix.djremixoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cytetix.djremixoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cytetix.djremixoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager's results for this screen: loaded, not loaded, saved, expanded
            // and error.
            IntentFilter intentFilter = new IntentFilter("com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Update the controls from the current service state.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless a save is already running.
        if (playlistExpandable)
            if (!Audio553164_PlaylistManager.isSaving(this))
                savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the audio service
        if (serviceBound || serviceBinding) {
            // Unbinds even while binding is still pending, so the next onStart can bind again;
            // audioService itself stays set until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These get reinitialized when starting again
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // White as the primary color means the swatch gave no usable color, so the controls keep
        // their background. accentColor still goes on to applyThemeColor.
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553164_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() { return Audio553164.parentHelper.isReachable(this, "material"); }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;
        // Each entry uses its action as group id and the row position as item id, which
        // onContextItemSelected reads back. Only valid rows get entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs phone service as well as the flag.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * A BroadcastReceiver that listens for intent broadcasts from the audio caching service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * ServiceConnection for caching audio items to the device.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Set selected cache file
            audioCacheService.selectFile("audio_cache.dat");

            // Merge and delete this activity's cache file
            audioCacheService.mergeAndDelete("Audio553164_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCommands = null;
        }
    };

    /**
     * A BroadcastReceiver that listens for intent broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service is on this activity's playlist, so
            // playback started from another screen leaves these controls alone.
            if (!isPlayingThisPlaylist()) return;

            if ("com.cytetix.djremixoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cytetix.djremixoffline.extra.STATE");
                intent.getIntExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the state name is not a
                // PlaybackState constant, and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the time to 0:00 while the new
                    // track is prepared.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player blanks the title unless it already reads no_track.
                    case Stopped:
                        resetProgressUi();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes everything from the service, which also restarts the
                    // progress loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.cytetix.djremixoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cytetix.djremixoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; real text while the service is stopped is blanked,
                // unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.cytetix.djremixoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.cytetix.djremixoffline.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.cytetix.djremixoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cytetix.djremixoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A BroadcastReceiver that listens for intent broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no playlist or is on one matching the activity's.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences, so the loaded file cannot override the user's
                // latest choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio553164_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the saved repeat and shuffle mode to the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new playlist over only when the service is on a matching one.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved right after each load.
                    savePlaylist();

                    // Hands the playlist over anyway when the service had none or was on this one,
                    // even if syncServicePlaylist returned early.
                    if (isPlayingCurrentPlaylist) {
                        // Set the current playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateControls();

                    // Blink the time display if paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // Resumes the paused blink after the controls are redrawn.
                        if (audioService.getState() == AudioService.PlaybackState.Paused
                                && blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist if it was not found
                expandPlaylist();
            } else if ("com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Do nothing
            } else if ("com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion result: the same steps as a load, except for the extra save, which
                // SAVE_AFTER_EXPANDING already requested, and the control refresh.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio553164_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the saved repeat and shuffle mode to the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        // Set the current playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The indicator stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cytetix.djremixoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error needs UI work, stopping the indicator. valueOf
                    // throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            Audio553164.this.stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A task that syncs the cache status of local cache items with the cache
     * service's current status.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The outer instance, through which the background work reads the activity's fields.
         */
        Audio553164 activity = Audio553164.this;

        @Override
        protected final void onCancelled() {

        }

        /**
         * Updates the status of the cache items in the current activity.
         *
         * @return Boolean result indicating whether any cache items were
         * updated.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // This runs off the UI thread and reads the activity's fields through activity.
            boolean resourcesChanged = false;

            // Works only with a playlist and a bound cache service. It returns Boolean true when
            // any cache entry changed, which tells onPostExecute to redraw the list.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();

                if (this.activity.audioService != null) {

                    // When another playlist is playing, currentTrack falls back to
                    // AudioItem.empty() and playingThisPlaylist is false, so no row takes the
                    // current-track branches.
                    boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Stops early once cancelled, for example by onStop.
                        if (this.isCancelled()) break;
                        AudioItem audioItem = this.activity.playlist.getItem(i);

                        if (audioItem == null) continue;
                        String audioUri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                        if (this.activity.audioCacheService.containsItem(audioUri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(audioUri);

                            // Adjust downloaded cache item status
                            if (cacheItem.downloaded) {
                                // A file counts as present only when caching is enabled and a file
                                // with the stored name exists at the service's path; a downloaded
                                // entry without it is marked not downloaded.
                                boolean fileExists =
                                        cacheEnabled &&
                                                this.activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    this.activity.audioCacheService.setDownloaded(audioUri, false);
                                    resourcesChanged = true;
                                }

                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // An entry with DOWNLOADED status but no downloaded flag is
                                // repaired: the flag is set if the file exists, otherwise the
                                // status goes back to NONE.
                                boolean fileExists =
                                        cacheEnabled &&
                                                this.activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    this.activity.audioCacheService.setDownloaded(audioUri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                }

                                resourcesChanged = true;
                            }

                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // With queuing enabled, queued items start downloading if cacheable
                            // and not live.
                            if (queueEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                // Start the queued download
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING mark on any row that is not the current
                                // track of this playlist becomes STOPPED.
                                if (!playingThisPlaylist || !isCurrentTrack) {
                                    this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                    resourcesChanged = true;
                                }
                            }
                        }
                        // The current track's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; each such update counts as a change.
                        if (playingThisPlaylist && isCurrentTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PLAYING);
                                }

                                resourcesChanged = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
                                resourcesChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and no playback statuses
                    // are touched.
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (this.isCancelled()) break;
                        AudioItem audioItem = this.activity.playlist.getItem(i);

                        if (audioItem == null) continue;
                        String audioUri = audioItem.uri;

                        if (this.activity.audioCacheService.containsItem(audioUri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(audioUri);

                            // Adjust downloaded cache item status
                            if (cacheItem.downloaded) {
                                boolean fileExists =
                                        cacheEnabled &&
                                                this.activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    this.activity.audioCacheService.setDownloaded(audioUri, false);
                                    resourcesChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists =
                                        cacheEnabled &&
                                                this.activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    this.activity.audioCacheService.setDownloaded(audioUri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                }

                                resourcesChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(resourcesChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean resourcesChanged = (Boolean) result;

            // No redraw when the task was cancelled or nothing changed.
            if (!this.isCancelled() && resourcesChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Blinks the current time display
     */
    private BlinkTimer blinker =
            new BlinkTimer(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Each tick flips the time view's visibility; with blinkVisible
                            // starting false, the first tick hides it and the next shows it again.
                            if (Audio553164.this.currentTimeView != null) {
                                Audio553164.this.currentTimeView.setVisibility(Audio553164.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                Audio553164.this.blinkVisible = !Audio553164.this.blinkVisible;
                            }
                        }
                    });

    /**
     * Updates the seek bar position from the audio service and keeps calling itself as long as the audio service is playing.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // The loop ends when the service or the seek bar is gone; onStop clears the
                    // seek bar.
                    if (audioService != null) {
                        if (seekBar != null) {
                            int currentPosition = audioService.getCurrentPosition();
                            if (currentPosition != -1) {
                                seekBar.setProgress(currentPosition);
                                setCurrentTimeText(TimeFormatter.format(currentPosition));
                            } else {
                                seekBar.setProgress(currentPosition);
                                setCurrentTimeText("0:00");
                            }

                            // Keep updating while the service is playing.
                            if (audioService.isPlaying())
                                seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                }
            };

    /**
     * Clears the playing progress UI.
     */
    private void resetProgressUi() {
        // The seek bar is looked up again because onStop clears it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference; the null checks below cover
            // a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled.
            updateControls();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches wins: its instance replaces the
                // activity's so both share one object, and the adapter switches to it. A service
                // with no or an empty playlist takes the activity's. A non-empty, non-matching one
                // stays in the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setRestoring(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                }

                // Pending auto-play runs here whatever the service's state, unlike in
                // refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicator icons show the saved modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Gets the status page of a live stream for the track info dialog.
     */
    static final class StreamInfoListener implements HtmlLoaderTask.DownloadListener {
        final Audio553164 activity;
        final AudioItem audioItem;

        StreamInfoListener(Audio553164 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onSuccess(TrackMetadata result) {
            // showTrackInfo posts the dialog switch to the activity's handler.
            activity.showTrackInfo(audioItem, result);
        }

        @Override
        public final void onError(String badHtml, int errorCode) {
            // Only error codes -3 and -1 keep the stream's url, so it is not fetched again. Other
            // codes (a connection failure) are tried again next time.
            if(errorCode == HtmlLoaderTask.ERROR_HTTP_STATUS || errorCode == HtmlLoaderTask.ERROR_NOT_STATUS_PAGE)
                activity.lastBadHtml = badHtml;
            // Nothing could be fetched: the request is over and the user is told.
            activity.trackInfoTask = null;
            activity.gettingTrackItem = null;
            // Run directly, not posted: it closes the spinner and shows the failure toast.
            new InfoErrorRunnable(activity).run();
        }
    }

    /**
     * Shows the track info dialog with a file's tags.
     */
    static final class TagsInfoCallback implements TagsCallback {
        final Audio553164 activity;
        final AudioItem audioItem;

        TagsInfoCallback(Audio553164 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTagsLoaded(TrackInfo result) {
            // The spinner is removed before the fields are filled and dialog 2 is shown, whose
            // onPrepareDialog reads them. A null result leaves artist, album and year empty, which
            // hides those sections.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.gettingTrackItem = null;
            activity.trackInfoTitle = audioItem.title;
            if(result != null) {
                activity.trackInfoArtist = result.artist;
                activity.trackInfoAlbum = result.album;
                activity.trackInfoYear = result.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            // New info opens at the top.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog without tag data, when the asset can't be opened.
     */
    static final class InfoFallbackRunnable implements Runnable {
        final Audio553164 activity;
        final AudioItem audioItem;

        InfoFallbackRunnable(Audio553164 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // The same steps as TagsInfoCallback without tags: only title and description are
            // shown.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.gettingTrackItem = null;
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Tells the user that the track info could not be fetched.
     */
    static final class InfoErrorRunnable implements Runnable {
        final Audio553164 activity;

        InfoErrorRunnable(Audio553164 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Removing dialog 3 discards it, so the next track info request creates it anew.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
