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
 * Acts as the click listener for every control bar button and as both the item click and context
 * menu listener of the PlaylistAdapter, which receives this activity in setupAdapter.
 */
public class Audio553177 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * onContextItemSelected tells entries apart only by their group id, while the item id carries
     * the playlist position. Each group value must therefore stay distinct, even though many
     * entries share the same item id.
     */
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int PLAY_CACHED_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_PAUSE_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_PLAYBACK_GROUP = 17;
    private static final int RESET_PROGRESS_GROUP = 18;
    private static final int DELETE_DOWNLOAD_GROUP = 19;

    // Permission request codes
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * These values serve both as runtime permission request codes and as pendingRequestCode, which
     * onActivityResult replays after the settings screen. They must not collide with
     * REQUEST_WRITE_SETTINGS_PERMISSION or with codes that onRequestPermissionsResult passes on to
     * the base class.
     */
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;

    /**
     * Filled from the binder in playbackServiceConnection and cleared in onDestroy. Until the
     * service connects it is null, so nearly every control path checks it first and otherwise does
     * nothing.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested turns true as soon
     * as bindService is called. onStart and playTrackAt test both flags so they do not bind twice,
     * and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * The list the adapter shows. It is replaced when the manager reports a loaded or expanded
     * playlist. In onServiceConnected it is swapped for the service's own instance when the two
     * match, so that index changes on either side are seen by both.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Filled by cacheServiceConnection. Where it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent, and the cancel and reset actions do
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheCommands cacheCommands;
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Request code for the system write-settings screen, which is opened with
     * startActivityForResult. Its result comes back in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Together with pendingTrackIndex this remembers which sound type and which track a permission
     * flow is for; -1 in either means nothing is pending. Both are cleared on every exit path of
     * the dialogs and results, but they are not put into the saved instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog. onSaveInstanceState
     * also reads its scroll view to keep the position.
     */
    private View trackInfoView;
    /**
     * These fields hold the text the info dialog shows. They are set by showTrackInfo or the
     * helper classes below, written to the bundle in onSaveInstanceState and read back in
     * onCreate, so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared when a
     * result, an error or a cancel arrives. Because it is parcelled into the bundle, a recreated
     * activity starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. The progress dialog's cancel listener cancels it, and so does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream page that failed with one of the two error codes handled in
     * StreamInfoListener.onError. isNewBadHtml compares against it so the same page is not
     * requested again. It is volatile so that a write made from the loader callback is seen by
     * every thread.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private boolean textBlinkState = false;
    /**
     * Each tick flips currentTimeView between visible and invisible, so the elapsed time flashes
     * while playback is paused. The receiver and onServiceConnected start the timer on Paused, and
     * stopBlinking halts it and makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkState ?
                        View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    private LocalBroadcastManager localBroadcastManager;

    private int toolbarColor;

    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls. defaultColor tints
     * the active controls and the on state of the shuffle and repeat indicators, and modeColor
     * tints their off state.
     */
    private int defaultColor = 0xdfffffff;
    private int modeColor = 0xdfffffff;

    /**
     * Each flag decides whether the matching context menu entry is added and whether a selection
     * of it is acted on. A selection whose flag is off breaks out, and onContextItemSelected still
     * returns true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists. onCreateOptionsMenu
     * then starts the animation. The flag is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It becomes true when the track
     * arrays are expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager service rather than straight from resources. It
     * controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * True while the info dialog should be showing. The OK button and cancel clear it, and it is
     * kept across recreation so onCreate knows the dialog was open.
     */
    boolean showingTrackInfo;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate resolves it. The share fallback text uses it to name the app.
     */
    int appNameId = -1;
    private static boolean defaultEnabled = true;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
     * onServiceConnected or setupAdapter, whichever first runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, track 0 starts once the playlist and the service are
     * both there. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * A Handler built without a looper binds to the thread that constructs the activity, which is
     * the main thread. Runnables posted through it therefore touch views safely.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    private CacheSyncTask cacheSyncTask;

    /**
     * A single Toast is reused, so rapid mode changes replace its text instead of stacking several
     * toasts.
     */
    private Toast toast = null;

    /**
     * The last text given to setTrackTitle. It lets updateControls and the receiver tell the
     * no_track placeholder apart from a title or a status message, and it is saved across
     * recreation.
     */
    private String statusText;

    @Override
    public final void onItemClick(int position) {
        // The adapter can report a negative position, such as RecyclerView.NO_POSITION, when the
        // row is no longer bound. Such clicks are dropped.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as its item id. This is how onContextItemSelected
        // learns which track was chosen.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // The track info entry is offered only when the item exists. Without an item the header
        // falls back to a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony. hasTelephony treats a missing
        // TelephonyManager as present, so only devices reporting PHONE_TYPE_NONE lose the entry.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_GROUP, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(NOTIFICATION_SOUND_GROUP, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(ALARM_SOUND_GROUP, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_GROUP, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index
        int pos = item.getItemId();
        // Entries added with no position carry id -1 and go to the base class unchanged.
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        String shareText;
        switch (item.getGroupId()) {
            // Only the item is stored here. showDialog(3) leads to onPrepareDialog, which starts
            // the fetch for pendingTrackInfoItem.
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case RINGTONE_GROUP:
                // On API 23 and later the sound can only be set once the app may write system
                // settings. Without that right the settings screen is offered first, and
                // onActivityResult continues into the storage permission step. Either way the code
                // and position are recorded as pending.
                if (!ringtoneEnabled) break;
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(
                            RINGTONE_PERMISSION_REQUEST, pos);
                } else {
                    requestWriteSettingsPermission(
                            RINGTONE_PERMISSION_REQUEST, pos);
                }
                return true;
            case NOTIFICATION_SOUND_GROUP:
                if (!notificationSoundEnabled) break;
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(
                            NOTIFICATION_SOUND_PERMISSION_REQUEST, pos);
                } else {
                    requestWriteSettingsPermission(
                            NOTIFICATION_SOUND_PERMISSION_REQUEST, pos);
                }
                return true;
            case ALARM_SOUND_GROUP:
                if (!alarmSoundEnabled) break;
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(
                            ALARM_SOUND_PERMISSION_REQUEST, pos);
                } else {
                    requestWriteSettingsPermission(
                            ALARM_SOUND_PERMISSION_REQUEST, pos);
                }
                return true;
            case SHARE_GROUP:
                if (!shareEnabled) break;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        // describeListening already wraps non-empty text in listening_to. Only an
                        // empty result falls back to listening_to with the app's name.
                        shareText = describeListening(audioItem);
                        if (shareText.length() == 0) {
                            String name = AppNameResolver.getAppName(this,
                                    appNameId);
                            shareText = getString(
                                    R.string.listening_to, name);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                // intent stays null when the item or the playlist was missing. Then only the toast
                // is shown and the method reaches its final return true.
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;
            case PLAY_CACHED_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    // This needs a cacheable item that is not a live stream. Otherwise it breaks
                    // out, and the method still returns true.
                    if (audioItem != null && audioItem.isCacheable() &&
                            (!audioItem.type.isLiveStream())) {
                        // The play intent and the playlist load intent each get their own request
                        // code from RequestCodes.next(). Their PendingIntents are therefore not
                        // treated as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent =
                                new Intent(
                                        "com.cytetix.djremixoffline.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra(
                                "com.cytetix.djremixoffline.extra.TRACK_INDEX",
                                pos);
                        playIntent.putExtra(
                                "com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra(
                                    "com.cytetix.djremixoffline.extra.PLAYLIST_ID",
                                    pl.id);
                        }
                        playIntent.putExtra(
                                "com.cytetix.djremixoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio553177_PlaylistManager.getActionPrefix());
                        if (trackTitle != null &&
                                !trackTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.cytetix.djremixoffline.extra.TITLE",
                                    trackTitle);
                        }
                        // The load intent is wrapped as a PendingIntent inside the play intent, so
                        // the service can have the manager reload Audio553177_playlist.json.
                        Intent loadIntent =
                                Audio553177_PlaylistManager.
                                        createLoadIntent(this,
                                                "Audio553177_playlist.json");
                        playIntent.putExtra(
                                "com.cytetix.djremixoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pi =
                                PendingIntent.
                                        getService(this,
                                                requestCode,
                                                playIntent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly with the PendingIntent to
                            // fire after the download. Otherwise the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                            // AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                // Playback starts once the download is finished
                                audioCacheService.enqueueDownload(
                                        audioItem.uri, false,
                                        true, pi);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.cytetix.djremixoffline.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.cytetix.djremixoffline.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.cytetix.djremixoffline.extra.AUTOPLAY_INTENT",
                                        pi);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() &&
                            (!audioItem.type.isLiveStream())) {
                        // The rules are the same as for playing a cached copy, but no
                        // PendingIntent is built and AUTOPLAY is false. The download therefore
                        // does not start playback.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent =
                                new Intent(
                                        "com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        downloadIntent.putExtra(
                                "com.cytetix.djremixoffline.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra(
                                "com.cytetix.djremixoffline.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case CANCEL_DOWNLOAD_GROUP:
                // Cancelling is possible only through a bound cache service. Unlike download and
                // delete, there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both entries just start the track at pos, the same as a tap on the row.
            case PLAY_GROUP:
            case PLAY_PAUSE_GROUP:
                playTrackAt(pos);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case PAUSE_GROUP:
                // Pausing is honoured only when the service is playing this very playlist and pos
                // is its current track. A pause request for any other row breaks out with no
                // effect.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos)) {
                    // User commands reset errorCount and turn restoring off before the intent is
                    // sent, as playTrackAt does.
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case STOP_PLAYBACK_GROUP:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos)) {
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                    Intent stopPlaybackIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopPlaybackIntent);
                    return true;
                }
                break;
            case RESET_PROGRESS_GROUP:
                // For the current track, the player also seeks to 0 and the cached progress is
                // zeroed. For any other track only the cache service's stored progress is zeroed,
                // which needs a bound cache service. The list is redrawn only when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean itemPlaying =
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(pos);
                    if (itemPlaying) {
                        audioService.errorCount = 0;
                        audioService.setRestoring(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(pos), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case DELETE_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly. Otherwise a DELETE
                        // intent carrying the item's uri is started.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent =
                                new Intent(
                                        "com.cytetix.djremixoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        deleteIntent.putExtra(
                                "com.cytetix.djremixoffline.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The track comes from pendingTrackIndex because the permission result carries no
        // position. An empty grantResults means the request was cancelled, and then nothing is
        // set.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                            pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                            pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every code, including those passed to the base class.
        // A later result cannot then replay an old request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending request, then checks the storage permission. If it is missing, either a
     * rationale dialog or the system request follows, and onRequestPermissionsResult finishes the
     * job. If it is already granted, the sound is set at once and the pending fields are cleared.
     */
    private void requestStoragePermissionAndSet(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(
                        R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is clicked,
                                        // not when the dialog is built. A newer request made
                                        // meanwhile would be the one that gets asked for.
                                        ActivityCompat.requestPermissions(
                                                Audio553177.this,
                                                new String[]{Manifest.
                                                        permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button and any other button id count as
                                    // declining, so the pending request is dropped.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(message, dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(pos, RingtoneManager.
                            TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setAsRingtone(pos, RingtoneManager.
                            TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST:
                    setAsRingtone(pos,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * resultCode is not relied on. canWriteSettings is checked again after the user returns from
     * the settings screen. If the right was granted and a request is still pending, the storage
     * permission step runs next. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks the user to open the system screen for this package's write-settings access. The chosen
     * code and position stay pending until onActivityResult or one of the dialog listeners clears
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = pos;
        String message = getString(
                R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.
                                            ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes ACTION_MANAGE_WRITE_SETTINGS open the
                                // page for this app rather than the general list.
                                Uri uri = Uri.parse("package:" +
                                        "com.cytetix.djremixoffline");
                                intent.setData(uri);
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install time, so no runtime
        // check is needed and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The new mode is applied to the service, to the activity's playlist and to the indicator. It
     * is then saved by name under REPEAT_MODE, where getRepeatMode reads it back. commit writes
     * synchronously, so a read right after sees the new value. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The activity's playlist is shuffled first. The service's playlist is shuffled separately
     * only when hasSameOrder says its order differs from the activity's. A list already in step is
     * thus not reshuffled into a different order. The mode is then saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !pl.hasSameOrder(playlist))) {
                pl.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // SEQUENTIAL draws the indicator in the inactive modeColor and SHUFFLE in
            // defaultColor. Any other value resets the icon, tints it inactive and returns early.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_shuffle_black_24dp));
                    color = modeColor;
                    break;
                case SHUFFLE:
                    color = defaultColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_shuffle_black_24dp));
                    indicator.setColorFilter(modeColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // OFF shows the plain repeat icon in the inactive colour. ONE_TRACK switches to the
            // repeat-one icon, and ALL_TRACKS keeps the plain icon. Both of those end up tinted
            // with defaultColor by the final setColorFilter call.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    color = modeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    indicator.setColorFilter(modeColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isNewBadHtml(String html) {
        // True only for a non-null url that differs from the last page that failed. A stream whose
        // page failed last time is shown with empty metadata instead of being fetched again.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which switches on the button id. Back or a tap outside
        // goes to the cancel listener, so every way out of the dialog is handled.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static String getEventName() {
        // Returns audio_event. The literal is lower-cased when the method runs.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // The service is handed the activity's playlist and its error count is reset before
            // the play action is sent. The intent asks for the playlist's current index, or for
            // track 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playbackIntent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(playbackIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent playbackIntent = new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(playbackIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent playbackIntent = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(playbackIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle goes by the mode stored in preferences, not by the playlist's field.
                // SEQUENTIAL becomes SHUFFLE, and any other value becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastMessage = getString(
                            R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            toastMessage);
                } else {
                    String toastMessage = getString(
                            R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            toastMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                String toastMessage;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step shows a
                // toast that names the new mode.
                switch (mode) {
                    case OFF:
                        toastMessage = getString(
                                R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                toastMessage);
                        break;
                    case ONE_TRACK:
                        toastMessage = getString(
                                R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                toastMessage);
                        break;
                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                toastMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void expandPlaylist() {
        // First a fresh playlist built by PlaylistExpander is stored in the manager's static slot.
        // Then the manager is sent the resource ids of the track arrays and asked to save after
        // expanding. It answers with PLAYLIST_EXPANDED or ERROR, and both handlers stop the
        // refresh animation started here.
        Intent serviceIntent = new Intent(
                "com.cytetix.djremixoffline.Audio553177.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553177_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        // This id is also used when onCreate builds a playlist that is not expandable, and as the
        // asset folder fallback in onPrepareDialog. All three copies must stay identical.
        expander.id = "Audio553177/playlist_985886_766788_553177";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio553177_PlaylistManager.setLoadedPlaylist(expander.build());
        serviceIntent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553177_track_files);
        serviceIntent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553177_track_titles);
        serviceIntent.putExtra(
                "com.cytetix.djremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553177_track_descriptions);
        serviceIntent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553177_track_types);
        serviceIntent.putExtra(
                "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME",
                "Audio553177_playlist.json");
        serviceIntent.putExtra(
                "com.cytetix.djremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * The stored name is read with SEQUENTIAL as its default. valueOf throws
     * IllegalArgumentException for a name that is not a ShuffleMode constant. The playlist, the
     * service and SEQUENTIAL are consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same lookup as getShuffleMode, but under REPEAT_MODE with OFF as the default and as the last
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private SharedPreferences getPrefs() {
        // The mode preferences live in their own file. The list scroll position and player state
        // go to getPreferences instead, which is private to this activity.
        return getSharedPreferences("com.cytetix.djremixoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds the share text, wrapped in listening_to unless empty. Artist, album and year go in
     * parentheses in that order, skipping empty ones: title Song, artist A and album B give Song
     * (A, B). The uri is appended when the item asks for it. Without a title the uri alone is
     * used, and a null item gives an empty string.
     */
    private String describeListening(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    shareText = name + " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                } else {
                    shareText = name;
                }
                // The uri follows the title text after a space. For example, Song (A, B) with a
                // shareable uri u becomes Song (A, B) u before the listening_to wrapping.
                if (item.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText += item.uri;
                }
            }
        }
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. Otherwise the shared Toast is created once with
        // empty text and then updated and shown.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the title view cannot be found. The next updateControls
        // still knows whether a real title or the placeholder is shown.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // This compares playlists only with matches, not with the playback state. A stopped
        // service still holding this playlist counts as playing it.
        if (audioService == null || playlist == null ||
                !playlist.matches(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The selection moves even when nothing can be played. The item is taken from the
            // adapter rather than the playlist, so a missing adapter means no play request.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null :
                (AudioItem) adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setRestoring(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The cached title view is dropped so setTrackTitle looks it up again, in case the
            // layout changed.
            trackTitleView = null;
            // While unbound, the play intent doubles as the bind intent and the method returns.
            // updateControls then runs from onServiceConnected instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackServiceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private ServiceConnection playbackServiceConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder must be a ServiceBinder. The service taken from serviceReference may be null,
            // and the following steps check for that.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's serviceReference may yield null. The steps below check audioService
            // before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            // Reconnecting to a paused player of this playlist resumes the blinking elapsed time.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service adopts the activity's playlist. A matching one is adopted by
                // the activity and the adapter instead, so both share one object with one current
                // index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setRestoring(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play is honoured here because this is the first point where both
                // a service and a playlist are known. Afterwards the auto-play state is cleared so
                // it runs only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Unlike the playback connection, audioCacheService is used without a null check, so
            // serviceReference must yield the service here.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared audio_cache.dat is selected. mergeAndDelete is then asked to fold
            // Audio553177_cache.dat into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553177_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCommands = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist. A
            // service busy with another playlist therefore leaves these controls untouched.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.cytetix.djremixoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.cytetix.djremixoffline.extra.STATE");
                intent.getIntExtra(
                        "com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
                // The broadcast must carry a STATE extra that names a PlaybackState constant, or
                // valueOf throws.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(
                                stateName);
                switch (state) {
                    // Preparing already shows the pause button and zeroes the seek bar and clock,
                    // before the track is ready.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(
                                    R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Keep a status message that replaced the track title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls sets the seek bar range and starts progressUpdater for
                        // the playing track.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes straight into the seek bar, whose maximum updateControls sets
                // from getDuration, so both must be in the same unit. Nothing happens while
                // seekBar is null.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.cytetix.djremixoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                String text = intent.getStringExtra(
                        "com.cytetix.djremixoffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text is blanked while the
                // service is stopped and the shown text is something other than the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.cytetix.djremixoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cytetix.djremixoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.cytetix.djremixoffline.extra.ERROR_MESSAGE");
                // An error message replaces the title and so also becomes statusText.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytetix.djremixoffline.Audio553177.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // This is computed before the playlist field is replaced. It is true when the
                // service has no playlist or is holding one that matches the old activity
                // playlist, and false when there is no service. audioService is therefore non-null
                // wherever it is used under this flag.
                boolean preservePlaylist = audioService == null ? false :
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot. The broadcast only signals that
                // the slot is ready.
                Playlist pl = Audio553177_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The stored modes override whatever the loaded file held. The service is
                    // synced before the adapter is rebuilt, and the result is saved back through
                    // the manager.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (preservePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.cytetix.djremixoffline.Audio553177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // With no saved playlist to load, the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.cytetix.djremixoffline.Audio553177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // This works like the loaded case, but without savePlaylist, since expandPlaylist
                // already asked the manager to save after expanding. The refresh animation stops
                // even when the slot is empty.
                boolean preservePlaylist = audioService == null ? false :
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio553177_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (preservePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.cytetix.djremixoffline.Audio553177.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("com.cytetix.djremixoffline.Audio553177.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra(
                        "com.cytetix.djremixoffline.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws if STATUS does not name a PlaylistStatus. Only an expanding
                    // error changes the screen, by stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the track
     * the service is currently playing selected.
     */
    private void syncServicePlaylist(Playlist pl) {
        // Does nothing without a service reference or a playlist. If the service already holds a
        // playlist that differs from the activity's and is not the same playlist as pl, the
        // service keeps its own and is left alone. Otherwise pl ends up in the service with
        // errorCount reset.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison here is between servicePlaylist and the activity's current
                // playlist field, not pl, since the receiver calls this method after assigning pl
                // to that field.
                Playlist.prepareMerge();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(pl)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item the
                    // service is playing. Otherwise that item is looked up in pl, first as an item
                    // and then by its uri. A miss leaves -1, and pl's own index is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = pl.indexOf(audioItem);
                            if (index == -1) {
                                index = pl.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto pl whenever the service already had
                // a playlist, including when the index search was skipped.
                pl.playerState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.errorCount = 0;
        }
    }

    private void setupAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once with this activity as its context and both listeners. Later
        // calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio553177);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.
                    getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to last position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. A track already playing or paused on this playlist is left alone, and
                // autoPlayTrack is consumed either way.
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !isThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending auto-play there is nothing to start. pendingAutoPlay is already
                // false in that case, so skipping the reset below changes nothing.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !isThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.cytetix.djremixoffline.Audio553177.PlaylistManager.action.SAVE",
                null, this, Audio553177_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME",
                "Audio553177_playlist.json");
        // The manager reads the playlist from its static slot, so the slot is filled before the
        // service is started.
        Audio553177_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553177_activity_title);
        // Set up the music control bar
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppNameResolver.getAppNameId(this);
        }
        // True when the info dialog was open or a fetch was under way at recreation. In that case
        // the playlist is requested with a maximum age of 0 instead of a day.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved status text is shown again at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A track index in the launch intent's AutoPlayTrack extra is played once the service
            // and the playlist are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // A load already running in the manager will finish through the receiver registered in
        // onStart, so it is not started twice. Otherwise the code chooses between asking the
        // manager for the playlist and building it synchronously from resources.
        if (!Audio553177_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553177_track_types,
                    R.array.Audio553177_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the saved playlist only if it is at most a day old
                refreshPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that is not expandable is built here directly from the four track
                // arrays, with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio553177/playlist_985886_766788_553177";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio553177_track_files,
                        R.array.Audio553177_track_titles,
                        R.array.Audio553177_track_descriptions,
                        R.array.Audio553177_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupAdapter();
            }
        } else {
            // On a fresh start during a manager load, the expandable flags are worked out from
            // resources. With a bundle the restored values are kept.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553177_track_types,
                        R.array.Audio553177_track_files);
            }
            if (Audio553177_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setUpAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown during a fetch.
        // Both are managed dialogs, so onPrepareDialog fills them in each time they are shown.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a new one and onPrepareDialog starts a new fetch. All of this is skipped
                // when no task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The pending state is cleared at once. The dialog work is posted to mainHandler, so it
        // runs on the main thread whichever thread calls this method.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // TrackMetadata.empty() is compared by identity. Only real metadata adds the
                    // stream title and the server statistics.
                    if (metadata != null &&
                            metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream title goes under the item's title after a blank line.
                        // For example, item title Radio with stream title Song gives Radio, an
                        // empty line, then Song.
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
                                item.title + newLine +
                                        newLine +
                                        metadata.getStreamTitle() : item.title;
                        // The statistics block has five lines: online or offline, current and
                        // unique listeners, peak, maximum, and bitrate.
                        shoutcast =
                                getString(metadata.serverStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Listener for the download of an audio item's track page.
    static final class StreamInfoListener implements HtmlLoaderTask.DownloadListener {
        /**
         * Holds a strong reference to the activity for the life of the download.
         */
        final Audio553177 activity;
        final AudioItem audioItem;

        StreamInfoListener(Audio553177 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onSuccess(TrackMetadata downloadResult) {
            // A successful download goes through showTrackInfo, which posts its dialog work to the
            // main thread.
            activity.showTrackInfo(audioItem,
                    downloadResult);
        }

        @Override
        public final void onError(String error,
                                  int errorCode) {
            // Only codes -3 and -1 keep the stream's url in lastBadHtml, so it is not fetched again.
            if (errorCode == HtmlLoaderTask.ERROR_HTTP_STATUS
                    ||
                    errorCode == HtmlLoaderTask.ERROR_NOT_STATUS_PAGE) {
                activity.lastBadHtml = error;
            }
            // Nothing could be fetched: the fetch is over, the progress dialog goes and a toast says so.
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            new InfoErrorRunnable(activity).run();
        }
    }

    // Fills in the activity's track info fields from the parsed track info
    // and shows the track info dialog.
    static final class TagsInfoCallback implements
            TagsCallback {
        final Audio553177 activity;
        final AudioItem audioItem;

        TagsInfoCallback(Audio553177 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTagsLoaded(TrackInfo trackInfo) {
            // The progress dialog is removed and the pending fetch is cleared before the info
            // dialog is opened.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            activity.trackInfoTitle = audioItem.title;
            // With no parsed info, the artist, album and year sections are blanked, so
            // onPrepareDialog hides them.
            if (trackInfo
                    !=
                    null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.showingTrackInfo = true;
            activity.trackInfoScrollY = 0;
            activity.showDialog(2);
        }
    }

    // Shows the track info dialog with only the audio item's own title and
    // description.
    static final class InfoFallbackRunnable
            implements Runnable {
        final Audio553177 activity;
        final AudioItem audioItem;

        InfoFallbackRunnable(Audio553177 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Used when an asset cannot be opened. The dialog still opens, showing only what the
            // playlist item itself carries.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            activity.trackInfoScrollY = 0;
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    // Tells the user that the track info could not be fetched.
    static final class InfoErrorRunnable
            implements Runnable {
        final Audio553177 activity;

        InfoErrorRunnable(Audio553177 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The progress dialog is removed before the toast, so it does not stay on screen after
            // a failed fetch.
            activity.removeDialog(3);
            Toast.makeText(activity,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad view is set up again in the same container used by onCreate.
        AdHelper.setUpAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553177_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the service reference dropped before the base class
        // tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int themeColor) {
        // -1 means no swatch. The control bar then keeps its background, but the theme colours are
        // still applied.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    private void applyThemeColors(int themeColor) {
        // With -1, defaultColor becomes the toolbar theme's accent colour, provided the
        // toolbar_theme attribute resolves to a resource. Otherwise the previous value stays. A
        // real theme colour is taken as is.
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.getResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                defaultColor = ThemeUtils.getAccentColor(
                        ThemeUtils.getThemeValues(this, toolbarThemeResId));
            }
        } else {
            defaultColor = themeColor;
        }
        // modeColor starts equal to defaultColor. It becomes the theme's inactive variant only
        // when the toolbar theme resolves.
        modeColor = defaultColor;
        int toolbarThemeResId = ThemeUtils.getResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            modeColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemeValues(this, toolbarThemeResId), defaultColor);
        }

        // Buttons and text take defaultColor, while both mode indicators start in modeColor.
        // update*Indicator retints the indicators whenever a mode is shown.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(defaultColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(defaultColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(defaultColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private void setAsRingtone(int pos, int type) {
        // Sounds are written to external storage, so nothing happens without mounted media except
        // a toast that names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    // Live streams cannot become sounds. A ringtone also needs telephony, checked
                    // with the same rule as the context menu.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this, getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).
                                show();
                        return;
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the RingtoneManager type.
                    // Its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent serviceIntent = new Intent(
                            this, SetRingtoneService.class);
                    serviceIntent.putExtra(
                            "com.cytetix.djremixoffline.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra(
                            "com.cytetix.djremixoffline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra(
                            "com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).
                    show();
        }
    }

    private String getRingtoneTypeLabel(int type) {
        int stringId;
        // Only the three RingtoneManager types used by this activity have labels. Any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With share enabled, the item is pinned to the toolbar with its icon. Otherwise it is
        // removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. An animation asked for before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is expanded again from resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist. Without one they report unhandled and reach
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // With a prepared player, the share text is built from the service's now-playing
                // text plus the current item's shareable uri. Otherwise the playlist's current
                // item is described. Empty text falls back to listening_to with the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeListening(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to,
                        AppNameResolver.getAppName(this, appNameId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries apply their mode but report unhandled, so the base class also
            // receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action is sent only with a service, but the item counts as handled
                    // either way.
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu opens, so the checked shuffle and repeat entries always
        // follow the stored modes, not the last tap.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling is skipped unless the dialog is meant to be showing and its view was
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleField = (TextView) trackInfoView.
                        findViewById(R.id.title_text);
                if (titleField != null) {
                    String displayTitle;
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        displayTitle = trackInfoTitle;
                    } else {
                        displayTitle = getString(R.string.track_has_no_title);
                    }
                    titleField.setText(displayTitle);
                }
                // Each optional section has a heading, a divider line and a text. All three show
                // for a non-empty value and are hidden as GONE for null or empty values. The same
                // rule repeats for album, year, server statistics and description.
                View section = trackInfoView.
                        findViewById(R.id.artist_heading);
                View line = trackInfoView.
                        findViewById(R.id.artist_line);
                TextView textField = (TextView) trackInfoView.
                        findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoArtist);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                section = trackInfoView.
                        findViewById(R.id.album_heading);
                line = trackInfoView.
                        findViewById(R.id.album_line);
                textField = (TextView) trackInfoView.
                        findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoAlbum);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                section = trackInfoView.
                        findViewById(R.id.year_heading);
                line = trackInfoView.
                        findViewById(R.id.year_line);
                textField = (TextView) trackInfoView.
                        findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoYear);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                section = trackInfoView.
                        findViewById(R.id.shoutcast_heading);
                line = trackInfoView.
                        findViewById(R.id.shoutcast_line);
                textField = (TextView) trackInfoView.
                        findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoShoutcast);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                section = trackInfoView.
                        findViewById(R.id.description_heading);
                line = trackInfoView.
                        findViewById(R.id.description_line);
                textField = (TextView) trackInfoView.
                        findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoDescription);
                        textField.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Restore the scroll position once laid out
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the metadata fetch for the item chosen in the context menu. The item stays in
            // pendingTrackInfoItem until showTrackInfo runs, so a recreated activity can restart
            // the fetch. Live streams are read as HTML, assets through a file descriptor, and
            // anything else remotely. Every outcome ends in showTrackInfo or a helper class below.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose page failed before, with the same url, skips the download and
                    // shows the dialog with empty metadata.
                    if (!isNewBadHtml(item.uri)) {
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    HtmlLoaderTask.DownloadListener callback =
                            new StreamInfoListener(this, item);
                    HtmlLoaderTask loaderTask = new HtmlLoaderTask(callback);
                    trackInfoTask = loaderTask;
                    loaderTask.execute(new String[]{item.uri});
                    return;
                }
                pendingTrackInfoItem = item;
                TagsCallback callback = new TagsInfoCallback(this, item);
                // Assets are opened from the playlist's folder. For example, folder F and uri
                // a.mp3 give F/a.mp3, and an empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetUri = item.uri;
                        // The playlist is null while a recreated screen loads it again; its folder is its id.
                        String folder = playlist != null ? playlist.folder : "Audio553177/playlist_985886_766788_553177";
                        assetUri = folder != null && !"".equals(folder) ?
                                folder + "/" + assetUri : assetUri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new InfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read remotely from its
                // uri, and the result arrives in TagsInfoCallback.
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                trackInfoTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[]{item.uri});
                return;
            }
            // When nothing is pending, for example after recreation with no fetch running, the
            // progress dialog is removed and a toast tells that no info can be fetched. The removal
            // is posted so it runs after showDialog has finished with it.
            if (mainHandler != null) {
                mainHandler.post(new InfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart of an expandable list, ads are reset and the manager's last status
        // decides what happens. EXPANDED expands again, SAVED reloads a file at most a day old,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio553177_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item being fetched is saved so onCreate and onPrepareDialog can restart its fetch.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing. Otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action binds to the service without a play request. The guard keeps a bind
        // that is already pending from being repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.cytetix.djremixoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when it is null, and onStop sets it back to
        // null, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioReceiverFilter = new IntentFilter(
                    "com.cytetix.djremixoffline.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("com.cytetix.djremixoffline.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("com.cytetix.djremixoffline.broadcast.ERROR");
            audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        audioReceiverFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneReceiverFilter = new
                    IntentFilter(
                    "com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.cytetix.djremixoffline.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneReceiverFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerReceiverFilter = new
                    IntentFilter(
                    "com.cytetix.djremixoffline.Audio553177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction(
                    "com.cytetix.djremixoffline.Audio553177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction(
                    "com.cytetix.djremixoffline.Audio553177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction(
                    "com.cytetix.djremixoffline.Audio553177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction(
                    "com.cytetix.djremixoffline.Audio553177.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        playlistManagerReceiverFilter);
            }
        }

        // Controls are refreshed right away. Before the service connects, this shows the stopped,
        // no-track state.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable &&
                !Audio553177_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindService registered the connection as soon as it was called, so unbinding is needed
        // even when onServiceConnected has not yet run.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The cached views are dropped so they are looked up again after the next start.
        // progressUpdater also stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void stopBlinking() {
        // Stopping the timer can leave the time view in its hidden phase, so the view is made
        // visible again.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a start that is still waiting for the menu.
        startProgressWhenReady = false;
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, start once the menu is created
        boolean delay = true;
        // Without the menu item, the animation is deferred through startProgressWhenReady until
        // onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }
        startProgressWhenReady = delay;
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxSaveAgeMillis as the allowed age.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long maxSaveAgeMillis) {
        Intent serviceIntent = new Intent(
                "com.cytetix.djremixoffline.Audio553177.PlaylistManager.action.LOAD",
                null, this, Audio553177_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME",
                "Audio553177_playlist.json");
        // The age limit travels with the request. Whether the saved file is recent enough is
        // decided by the manager.
        serviceIntent.putExtra(
                "com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxSaveAgeMillis);
        startService(serviceIntent);
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or a file name. Otherwise the path the cache service
        // gives for the name is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getPath(fileName)).exists();
    }

    /** Brings the cache item states in line with the playlist and the player. */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The outer activity. doInBackground reads the activity's playlist and services
         * through it on a background thread.
         */
        Audio553177 activity = Audio553177.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if (playlist != null && activity.audioCacheService != null) {
                // When verification is off, downloaded flags are not kept. Every flagged item is
                // reset, since the file check is never made.
                boolean verifyDownloads = CacheSettings.isEnabled();
                boolean resumeQueuedDownloads = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // The playing item is fetched only when the service holds this playlist.
                    // Without that, no row is given a playing, streaming or paused status below.
                    AudioItem playingItem = isThisPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked for each track, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String id = item.uri;
                        boolean thisTrackPlaying = item.isSameAs(playingItem);
                        if (activity.audioCacheService.containsItem(id)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(id);
                            // Reconciliation works in both directions. A flagged download whose
                            // file is gone loses its flag. An item whose status is DOWNLOADED
                            // without the flag gains the flag if the file exists, and is otherwise
                            // reset to NONE.
                            if (ci.downloaded) {
                                if (!(verifyDownloads && activity.cachedFileExists(ci.fileName))) {
                                    activity.audioCacheService.setDownloaded(id, false);
                                    modified = true;
                                }
                            } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (verifyDownloads && activity.cachedFileExists(ci.fileName)) {
                                    activity.audioCacheService.setDownloaded(id, true);
                                } else {
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheStatus status = ci.status;
                            // With the queue setting on, queued downloads are restarted for
                            // cacheable tracks that are not live streams. Playing or streaming
                            // marks left on tracks that are no longer current become STOPPED.
                            if (resumeQueuedDownloads &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) &&
                                    (!isThisPlaylist || !thisTrackPlaying)) {
                                activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.STOPPED);
                                modified = true;
                            }
                        }
                        // The current track's status is set from the live player: STREAMING or
                        // PLAYING while it plays, PAUSED while paused.
                        if (isThisPlaylist && thisTrackPlaying) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setStatus(id,
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(id,
                                        CacheItem.CacheStatus.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags are reconciled, and no
                    // playing state is touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String id = item.uri;
                        if (activity.audioCacheService.containsItem(id)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(id);
                            if (ci.downloaded) {
                                if (verifyDownloads && activity.cachedFileExists(ci.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(id, false);
                            } else {
                                if (ci.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (verifyDownloads && activity.cachedFileExists(ci.fileName)) {
                                    activity.audioCacheService.setDownloaded(id, true);
                                } else {
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result reports whether any cache state changed, which onPostExecute uses to
            // decide on a redraw.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause stores the list position and player state, so setupAdapter can scroll back
        // after recreation.
        savePlaybackState();
        retainedForConfigChange = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible, NO_POSITION is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState is stored by name with the current track index. playerState
                        // must not be null here, since name() is called on it.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateControls() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service on another playlist, every control is reset to the
            // stopped, no-track state and the list is redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when nothing or the
                // placeholder is shown, so a status message stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                // -1 from the service means no position, which is shown as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(
                            currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ?
                        TimeFormatter.format(duration) : "0:00");
                // Per-second progress updates start only while playing. progressUpdater keeps
                // rescheduling itself from then on.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.
                    OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser) {
                    // Only user drags seek, and only on this playlist's player. Progress set by
                    // code does not send seek requests back.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons follow the real playing state once the service is known.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each tick shows the current position. It reschedules itself one second later only
            // while the service reports playing, so pausing, or losing seekBar in onStop, ends the
            // loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this playlist. A service playing another playlist leaves the
        // play button visible.
        isPlaying = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The play and pause buttons are never both visible. The pause button shows during
            // playback and the play button otherwise.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, which must hold the recycler and the control bar stub that onCreate
        // uses.
        setContentView(R.layout.audio_main);
    }
}
