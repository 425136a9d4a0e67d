/*
 * Plays the held Playlist with one MediaPlayer at a time. Start commands and bound clients choose
 * an index. play(int) then builds a fresh player, opens an asset or a URI, announces the track and
 * prepares it asynchronously, and onPrepared either starts it or leaves it paused. Completion and
 * errors advance through the playlist's next(). Every state change goes through setState, which
 * copies it into the playlist, manages foreground status and broadcasts it. A static instance lets
 * playlist managers hand in loaded or expanded playlists, which are posted to the main handler
 * before any field changes.
 */
package com.cytetix.djremixoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. Screens bind to it (action START) and start it with
 * the play, pause, stop, previous and next actions; it answers with local broadcasts
 * (category DEFAULT) and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION = "com.cytetix.djremixoffline.audio.action.";
  private static final String EXTRA = "com.cytetix.djremixoffline.extra.";
  private static final String BROADCAST = "com.cytetix.djremixoffline.broadcast.";

  /** The running service, for the playlist managers' static calls. */
  private static volatile AudioService instance;

  /** Playback errors in a row: after a failed track the next one is tried, until every track failed. */
  public int errorCount;

  /**
   * Set by setPlaylist or by onPlaylistLoaded and onPlaylistExpanded. While it is null, only a
   * PLAY carrying a load intent has any effect.
   */
  private Playlist playlist;
  /**
   * Read by getRepeatMode only while no playlist is held; setRepeatMode writes both this field and
   * the playlist's.
   */
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private MediaPlayer player;
  /**
   * True only from onPrepared until the next releasePlayer. Pause, seek, position and duration
   * check it before touching the player.
   */
  private boolean prepared;
  /** The next prepared track is left paused (a restored session) instead of started. */
  private boolean restoring;
  private PlaybackState state = PlaybackState.Stopped;
  private AudioItem currentItem;
  /** A PLAY that waits for its playlist to be loaded (see onPlaylistLoaded). */
  private String pendingPlaylistId;
  /**
   * The index to play once the pending playlist arrives; -1 or an out-of-range index falls back to
   * that playlist's current index.
   */
  private int pendingIndex;
  /**
   * Created in onCreate on the main thread, so everything posted to it runs there.
   */
  private Handler handler;
  private LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate() {
    super.onCreate();
    // Published first, so the static playlist callbacks can reach this service.
    instance = this;
    handler = new Handler();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Notification channels exist only from API 26; buildNotification posts on this channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel),
              NotificationManager.IMPORTANCE_LOW));
    }
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    // Leaves a newer instance alone if a later onCreate has already replaced this one.
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder built around this service; clients call the public
    // methods below through it.
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is used without a null check; with START_NOT_STICKY the system does not restart
    // the service with a null intent.
    String action = intent.getAction();
    if (getPlayAction().equals(action)) {
      play(intent);
    } else if (getPauseAction().equals(action)) {
      // Ignored while preparing, paused or stopped, so the player is paused only once it is
      // actually playing.
      if (prepared && state == PlaybackState.Playing) {
        player.pause();
        setState(PlaybackState.Paused);
      }
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getPreviousAction().equals(action)) {
      // A null from previous() means there is nothing to move to; otherwise the playlist's new
      // current index is played.
      if (playlist != null && playlist.previous() != null) {
        play(playlist.getCurrentIndex());
      }
    } else if (getNextAction().equals(action)) {
      // MANUAL marks this as a user skip; onCompletion and onError pass COMPLETION instead.
      if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL) != null) {
        play(playlist.getCurrentIndex());
      }
    }
    // If the process is killed, the service is not recreated until something starts it again.
    return START_NOT_STICKY;
  }

  /**
   * TRACK_INDEX (-1 or none: the current track) is played, or resumed when it is the paused track.
   * With a PLAYLIST_ID other than the held playlist's, PLAYLIST_LOAD_INTENT is sent to load that
   * playlist first.
   */
  private void play(Intent intent) {
    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
    String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    // A first or different playlist is never played directly. The request is parked in
    // pendingPlaylistId and pendingIndex and finished by onPlaylistLoaded.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
      // Without a load intent, the request is dropped.
      if (loadIntent != null) {
        try {
          pendingPlaylistId = playlistId;
          pendingIndex = index;
          loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
          // A cancelled load intent clears the parked request, so a later load does not start
          // playback nobody asked for.
          pendingPlaylistId = null;
        }
      }
      return;
    }
    if (playlist == null) {
      return;
    }
    if (index < 0) {
      // A negative current index becomes track 0.
      index = Math.max(0, playlist.getCurrentIndex());
    }
    // When the same track is already loaded, a paused one resumes and a playing one is left alone;
    // neither restarts from the beginning.
    if (prepared && AudioItem.areSame(playlist.getItem(index), currentItem)) {
      if (state == PlaybackState.Paused) {
        player.start();
        setState(PlaybackState.Playing);
      }
      return;
    }
    play(index);
  }

  private void play(int index) {
    AudioItem item = playlist.getItem(index);
    // If getItem finds no track, the player, index and state stay as they were.
    if (item == null) {
      return;
    }
    // The index and current item are set before preparing, so the broadcasts and any error below
    // refer to the new track.
    playlist.setCurrentIndex(index);
    currentItem = item;
    // Every track gets a new player; releasing the old one also clears prepared.
    releasePlayer();
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        // Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3" open
        // "music/a.mp3". With no folder, the uri is used as it is.
        String folder = playlist.folder;
        AssetFileDescriptor fd = getAssets().openFd(
            folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The descriptor is closed right after setDataSource; the player keeps its own reference
        // to the data.
        fd.close();
      } else {
        player.setDataSource(this, Uri.parse(item.uri));
      }
      // Preparing leaves foreground status as it is in setState. The two broadcasts let screens
      // show the new title before any sound starts.
      setState(PlaybackState.Preparing);
      broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
      broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
          .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
      // Asynchronous, so opening a network source does not block the main thread; onPrepared or
      // onError follows.
      player.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
      // A source that cannot be opened takes the same skip-or-stop path as a playback error.
      onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  private void stop() {
    releasePlayer();
    setState(PlaybackState.Stopped);
    // stopSelf ends the started state; a still-bound client keeps the service alive until it
    // unbinds.
    stopSelf();
  }

  private void releasePlayer() {
    // Cleared first, so position and duration queries return -1 from here on.
    prepared = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // A successful prepare ends the current run of errors.
    errorCount = 0;
    // A restored session is shown paused at its track; the flag applies to one prepare only.
    if (restoring) {
      restoring = false;
      setState(PlaybackState.Paused);
    } else {
      mp.start();
      setState(PlaybackState.Playing);
    }
  }

  /** Plays the next track by the playlist's shuffle and repeat rules, or stops at the end. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (playlist != null && playlist.next(Playlist.AdvanceSource.COMPLETION) != null) {
      play(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Counts failures since the last successful prepare. Once it reaches the playlist size,
    // playback stops. Example: with 3 broken tracks, errors 1 and 2 skip ahead (1<3, 2<3), and
    // error 3 stops (3<3 is false).
    errorCount++;
    // Built before any skip or stop, so the message names the track that failed.
    String message = getString(R.string.audio_unable_to_play, getNowPlayingText());
    boolean skip = playlist != null && errorCount < playlist.size()
        && playlist.next(Playlist.AdvanceSource.COMPLETION) != null;
    if (skip) {
      // Only the player is released here; play() below creates the next one after the error
      // broadcast.
      releasePlayer();
    } else {
      stop();
    }
    // After STATE_CHANGED Stopped, so the screen shows the message instead of a blank title.
    broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    if (skip) {
      play(playlist.getCurrentIndex());
    }
    // Returning true tells MediaPlayer the error was handled, so onCompletion is not also called.
    return true;
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      // Copied into the playlist, so anything holding the playlist sees the same state.
      playlist.playerState = newState;
    }
    if (newState == PlaybackState.Playing) {
      // Foreground with notification id 1 while playing. Paused keeps the notification and Stopped
      // removes it; Preparing changes nothing.
      startForeground(1, buildNotification());
    } else if (newState != PlaybackState.Preparing) {
      stopForeground(newState == PlaybackState.Stopped);
    }
    broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
        .putExtra(EXTRA + "PLAYER_TYPE", 0));
  }

  /** Reopens the playlist's screen (its owner class, else the screen its id is named after). */
  private android.app.Notification buildNotification() {
    // Called only from setState(Playing), so a playlist is held. Example: with no owner class, the
    // id "Screen/main" opens the class <package>.Screen.
    Intent open = new Intent().setClassName(this, playlist.ownerClassName != null
        ? playlist.ownerClassName : getPackageName() + "." + playlist.id.split("/")[0]);
    open.putExtra("fromNotification", true);
    // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the screen forward instead
    // of stacking a new one.
    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return new NotificationCompat.Builder(this, "audio_playback")
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(playlist.title != null ? playlist.title : getString(R.string.app_name))
        .setContentText(getNowPlayingText())
        .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
        .setOngoing(true)
        .build();
  }

  private void broadcast(Intent intent) {
    // Every broadcast from this service carries the DEFAULT category, so receiver filters can
    // match on it.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Called on a playlist manager's worker thread with the playlist it loaded. A PLAY waiting for
   * that playlist now plays its track.
   */
  static void onPlaylistLoaded(final Playlist loaded) {
    // instance is read once into a local, since another thread can change it at any time.
    final AudioService service = instance;
    if (service != null && loaded != null) {
      // Posted to the main handler, so the fields change on the main thread, where commands and
      // the player's callbacks also run.
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          // Only a load matching the parked request starts playback. Other loads, or a repeat
          // delivery after the request was cleared, are ignored.
          if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
            service.setPlaylist(loaded);
            service.errorCount = 0;
            // A pendingIndex of -1, or one beyond the new playlist, falls back to its current
            // index, at least 0.
            service.play(loaded.isValidIndex(service.pendingIndex) ? service.pendingIndex
                : Math.max(0, loaded.getCurrentIndex()));
          }
        }
      });
    }
  }

  /**
   * Called on a playlist manager's worker thread with the playlist it expanded. A stopped service
   * holding the same playlist takes the expanded one, so the next screen that binds takes it too.
   */
  static void onPlaylistExpanded(final Playlist expanded) {
    final AudioService service = instance;
    if (service != null && expanded != null) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          // Only while stopped, so a playing or paused session never has its track list swapped
          // underneath it; matches decides whether the two are the same playlist.
          if (service.state == PlaybackState.Stopped && expanded.matches(service.playlist)) {
            service.playlist = expanded;
          }
        }
      });
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setRestoring(boolean restoring) {
    this.restoring = restoring;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** True while a track is loaded (playing or paused). */
  public boolean isPrepared() {
    return prepared;
  }

  /** True when the current track comes over the network. */
  public boolean isStreaming() {
    return currentItem != null && !currentItem.isAsset();
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  /** Title of the current track (its uri without a title), "" without one. */
  public String getNowPlayingText() {
    if (currentItem == null) {
      return "";
    }
    // A null or empty title shows the uri instead, so an untitled stream shows its URL.
    return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
  }

  /** -1 when no track is loaded. */
  public int getCurrentPosition() {
    // Also -1 while preparing and after release, when prepared is false.
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** -1 when no track is loaded. */
  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public void seekTo(int millis) {
    if (prepared) {
      player.seekTo(millis);
      // POSITION_CHANGED lets every listening screen follow a seek made by any one client.
      broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    // When a playlist is held, its own mode takes precedence over this service's field.
    return playlist != null ? playlist.repeatMode : repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    this.repeatMode = repeatMode;
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    // SEQUENTIAL when no playlist is held; there is no setter here, so the playlist's field is the
    // only source.
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * All actions share one prefix; screens build their intents from these getters, and
   * onStartCommand compares against the same values.
   */
  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getPreviousAction() {
    return ACTION + "PREVIOUS";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }
}
