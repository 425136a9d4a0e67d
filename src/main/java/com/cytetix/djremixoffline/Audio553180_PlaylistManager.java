/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keyed by action strings built from getPrefix(). Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static query methods can report
 * progress from any context without a service instance. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. Loaded or expanded playlists become the static
 * currentPlaylist that later EXPAND and SAVE requests work on. CANCEL is acted on at once in
 * onStartCommand on the main thread, while queued work checks the cancelled flag and the cancel
 * state of the loader and expander.
 */
package com.cytetix.djremixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553180_PlaylistManager extends IntentService
{

  /**
   * Static so it outlives a service instance, which the system may destroy once its queue is
   * empty; it is replaced only on a successful load or expansion, or through setCurrentPlaylist.
   */
  private static          Playlist        currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while onHandleIntent
   * replaces it on the worker thread; it holds the loader of the latest load or save.
   */
  private volatile        Playlist.PlaylistLoader       fileIo;
  /**
   * Volatile for the same reason as fileIo; holds the expander created by the latest EXPAND
   * request.
   */
  private volatile        Playlist.PlaylistExpander     expander;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set only in onStartCommand and never reset, so it stays true for the rest of this instance's
   * life.
   */
  private volatile boolean            cancelled;

  /**
   * Mirrors the last value passed to setStatus and is what the error and not-loaded broadcasts
   * report.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Builds a LOAD request with max age 0, which turns off the freshness check in loadPlaylist; an
   * intent with no max-age extra is treated by onHandleIntent as one day instead.
   */
  static Intent newLoadIntent(Context context, String filename)
  {
    final Intent intent;

    intent = new Intent(
      getPrefix() + "action.LOAD", null,
      context, Audio553180_PlaylistManager.class
    );
    intent.putExtra(
      "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME",
      filename
    );
    intent.putExtra(
      "com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
      0L
    );

    return intent;
  }

  /**
   * Opens the file and rejects it if the loader was cancelled, failed or the file is too old, then
   * reads it. Any of these returns null, so the caller tells outcomes apart by status and cancel
   * flags. A cancelled or failed open leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    long                 currentTime;
    long                 fileAge;
    Playlist             playlist = null;

    fileIo = new Playlist.PlaylistLoader();
    if (null == fileIo) return playlist;

    try
    {
      // Taken before open so the age is measured from when the request began.
      currentTime = System.currentTimeMillis();

      fileIo.open(this, filename);

      if (fileIo.isCancelled())
      {
        return playlist;
      }

      if (fileIo.hasFailed())
      {
        return playlist;
      }

      // Example: with maxAgeMillis of one day (86,400,000) and a file stamped 90,000,000 ms ago,
      // fileAge exceeds the limit and the result is STALE. A timestamp in the future gives a
      // negative age and is also STALE.
      fileAge = currentTime - fileIo.timestamp;
      if (
        maxAgeMillis > 0L
        &&
        (
          fileAge < 0L
          ||
          fileAge > maxAgeMillis
        )
      )
      {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = fileIo.read(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);

      return playlist;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);

      return playlist;
    }

    return playlist;
  }

  /**
   * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet. The
   * preference file name is the prefix without its trailing dot, which must match setStatus.
   */
  static PlaylistStatus getStatus(ContextWrapper cw)
  {
    PlaylistStatus status;
    SharedPreferences prefs;
    final String name;

    status = PlaylistStatus.UNKNOWN;
    prefs = cw.getSharedPreferences(
      getPrefix().substring(
        0,
        getPrefix().length() - 1
      ),
      Context.MODE_PRIVATE
    );

    name = "STATUS";
    if (null != prefs && prefs.contains(name))
    {
      status = PlaylistStatus.valueOf(
        prefs.getString(
          name,
          PlaylistStatus.UNKNOWN.name()
        )
      );
    }

    return status;
  }

  public Audio553180_PlaylistManager()
  {
    super("Audio553180_PlaylistManager");
  }

  /**
   * The trailing dot lets action names be formed as prefix plus "action.LOAD" and the like; the
   * preference file name strips it off.
   */
  public static String getPrefix()
  {
    return "com.cytetix.djremixoffline.Audio553180.PlaylistManager"
           +
           ".";
  }

  /**
   * Lets other code supply the playlist that EXPAND and SAVE will use.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error without
   * touching any file. On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with
   * the filename. An IOException ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if
    (
      null == playlist
      ||
      null == filename
      ||
      "".equals(filename)
    )
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // Set before writing so onDestroy sees SAVING and leaves this loader's state alone.
    setStatus(PlaylistStatus.SAVING);
    fileIo = new Playlist.PlaylistLoader(playlist);
    if (null == fileIo)
    {
      return;
    }

    try
    {
      fileIo.write(
        this,
        filename
      );
      setStatus(PlaylistStatus.SAVED);

      Intent msg;
      msg = new Intent();
      msg.setAction(
        getPrefix()
        +
        "broadcast.PLAYLIST_SAVED"
      );
      msg.addCategory(Intent.CATEGORY_DEFAULT);
      msg.putExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME",
        filename
      );
      broadcastManager.sendBroadcast(msg);

      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field is assigned before any preference work, so the in-memory status is current even when
   * preferences are unavailable.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    status = newStatus;
    final String name;

    prefs = getSharedPreferences(
      getPrefix().substring(
        0,
        getPrefix().length() - 1
      ),
      Context.MODE_PRIVATE
    );
    if (null == prefs)
    {
      return;
    }

    editor = prefs.edit();
    if (null != editor)
    {
      name = "STATUS";
      editor.putString(name, newStatus.name());
      // commit writes synchronously, so a getStatus call made after setStatus returns sees the new
      // value.
      editor.commit();
    }
  }

  /**
   * A null filename or id is left out of the intent. The status extra carries the current field
   * value, so receivers learn which error occurred.
   */
  private void broadcastError(String filename, String playlistUid)
  {
    Intent msg;

    msg = new Intent();
    msg.setAction(
      getPrefix()
      +
      "broadcast.ERROR"
    );
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    msg.putExtra(
      "com.cytetix.djremixoffline.PlaylistManager.extra.STATUS",
      status.name()
    );
    if (null != filename)
    {
      msg.putExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME",
        filename
      );
    }
    if (null != playlistUid)
    {
      msg.putExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.PLAYLIST_ID",
        playlistUid
      );
    }
    broadcastManager.sendBroadcast(msg);

    return;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper cw)
  {
    return
      getStatus(cw)
      ==
      PlaylistStatus.EXPANDING;
  }

  /**
   * Like the other status helpers, this reads the persisted status, so it reflects the last
   * recorded step even after this service instance is gone.
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status;

    status = getStatus(cw);

    return
      status
      ==
      PlaylistStatus.LOADING
      ||
      status
      ==
      PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status;

    status = getStatus(cw);

    return
      status
      ==
      PlaylistStatus.SAVING
      ||
      status
      ==
      PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Created here because every broadcast goes through it, and intents are only handled after
    // onCreate.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is cancelled unless the status is SAVING, so a write already under way is allowed
    // to finish.
    if
    (
      status != PlaylistStatus.SAVING
      &&
      null != fileIo
      &&
      (
        fileIo.isLoading()
        ||
        fileIo.isSaving()
      )
    )
    {
      fileIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if
    (
      null != expander
      &&
      (
        expander.isStarted()
        ||
        expander.isExpanding()
      )
    )
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time in arrival order, so LOAD, EXPAND and SAVE
   * never overlap within this service.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    String action;

    if (null == intent)
    {
      return;
    }
    action = intent.getAction();

    if
    (
      (getPrefix() + "action.LOAD").equals(action)
    )
    {
      // Stored before validation, so getStatus reports LOADING while the file is read.
      setStatus(PlaylistStatus.LOADING);

      String filename;
      long maxAgeMillis;

      filename = intent.getStringExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME"
      );
      maxAgeMillis = intent.getLongExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
        DateUtils.DAY_IN_MILLIS
      );
      if
      (
        null == filename
        ||
        "".equals(filename)
      )
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist;
      Intent msg;

      playlist = loadPlaylist(
        filename,
        maxAgeMillis
      );

      // Checked after loading because a CANCEL can arrive on the main thread while loadPlaylist
      // runs. A cancelled load reports CANCELLED_LOADING even if a playlist was read, and
      // currentPlaylist is kept.
      if
      (
        cancelled
        ||
        (
          fileIo != null
          &&
          fileIo.isCancelled()
        )
        ||
        (
          expander != null
          &&
          expander.isCancelled()
        )
      )
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (null != playlist)
      {
        if (null != playlist)
        {
          msg = new Intent();
          msg.setAction(
            getPrefix()
            +
            "broadcast.PLAYLIST_LOADED"
          );
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          // Becomes the source for later EXPAND and SAVE requests.
          currentPlaylist = playlist;
          msg.putExtra(
            "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME",
            filename
          );
          msg.putExtra(
            "com.cytetix.djremixoffline.PlaylistManager.extra.PLAYLIST_ID",
            playlist.id
          );
          broadcastManager.sendBroadcast(msg);
        }

        return;
      }

      // Reached for stale, missing or unreadable files, and the status extra tells which. It stays
      // LOADING when the loader reported failure without an exception.
      msg = new Intent();
      msg.setAction(
        getPrefix()
        +
        "broadcast.PLAYLIST_NOT_LOADED"
      );
      msg.addCategory(Intent.CATEGORY_DEFAULT);
      msg.putExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.STATUS",
        status.name()
      );
      msg.putExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME",
        filename
      );
      broadcastManager.sendBroadcast(msg);

      return;
    }

    if
    (
      (getPrefix() + "action.EXPAND").equals(action)
    )
    {
      setStatus(PlaylistStatus.EXPANDING);

      Playlist currentPlaylistCopy;
      String playlistUid;
      Resources res;

      int filesResourceId;
      int titlesResourceId;
      int descriptionsResourceId;
      int trackTypesResourceId;
      String filenameToSaveTo;
      boolean saveAfterExpanding;

      // A local copy keeps one playlist for the whole expansion even if setCurrentPlaylist runs on
      // another thread.
      currentPlaylistCopy = currentPlaylist;
      if (null == currentPlaylistCopy)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      playlistUid = currentPlaylistCopy.id;

      // Each absent resource id defaults to 0.
      filesResourceId = intent.getIntExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.FILES_RES_ID", 0
      );
      titlesResourceId = intent.getIntExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.TITLES_RES_ID", 0
      );
      descriptionsResourceId = intent.getIntExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
      );
      trackTypesResourceId = intent.getIntExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
      );
      filenameToSaveTo = intent.getStringExtra(
        "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME"
      );
      // Only the empty string is checked, so a missing filename with the flag set still reaches
      // savePlaylist, which then reports ERROR_SAVING.
      saveAfterExpanding =
        !("".equals(filenameToSaveTo))
        &&
        intent.getBooleanExtra(
          "com.cytetix.djremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          false
        );

      Playlist playlistExpanded;
      playlistExpanded = null;
      // Catches a CANCEL received before this intent started, since the flag stays set for the
      // instance.
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylistCopy.id);
        return;
      }
      else if (null != currentPlaylistCopy)
      {
        res = getResources();
        if (null != res)
        {
          expander = new Playlist.PlaylistExpander(
            currentPlaylistCopy.id,
            currentPlaylistCopy.title
          );
          if (null != expander)
          {
            final String[] files;
            final String[] titles;
            final String[] descriptions;
            final String[] trackTypes;

            files = res.getStringArray(
              filesResourceId
            );
            titles = res.getStringArray(
              titlesResourceId
            );
            descriptions = res.getStringArray(
              descriptionsResourceId
            );
            trackTypes = res.getStringArray(
              trackTypesResourceId
            );

            // The expander takes its metadata from the current playlist; only the track arrays
            // come from resources.
            expander.description =
              currentPlaylistCopy.description;
            expander.genre =
              currentPlaylistCopy.genre;
            expander.website =
              currentPlaylistCopy.website;
            expander.artwork =
              currentPlaylistCopy.artwork;

            playlistExpanded = expander.expand(
              files,
              titles,
              descriptions,
              trackTypes
            ).build();
          }
        }
      }
      // True only when an expander exists and reports being cancelled, which covers a CANCEL
      // arriving during expand.
      if (!(expander == null || !expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistUid);
        return;
      }

      // Stays null when getResources returned null, which falls through to ERROR_EXPANDING.
      if (null != playlistExpanded)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlistExpanded);

        final Intent msg;

        if (null != playlistExpanded)
        {
          msg = new Intent();
          msg.setAction(
            getPrefix()
            +
            "broadcast.PLAYLIST_EXPANDED"
          );
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaces the current playlist before the broadcast goes out, so receivers calling
          // getCurrentPlaylist see the expanded one.
          currentPlaylist = playlistExpanded;
          msg.putExtra(
            "com.cytetix.djremixoffline.PlaylistManager.extra.PLAYLIST_ID",
            playlistExpanded.id
          );
          broadcastManager.sendBroadcast(msg);
        }

        // Runs after the EXPANDED broadcast, so the status moves from EXPANDED to SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(
            playlistExpanded,
            filenameToSaveTo
          );
        }

        return;
      }

      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistUid);

      return;
    }

    if
    (
      (getPrefix() + "action.SAVE").equals(action)
    )
    {
      // savePlaylist sets SAVING again, or ERROR_SAVING when the current playlist or the filename
      // is missing.
      setStatus(PlaylistStatus.SAVING);

      savePlaylist(
        currentPlaylist,
        intent.getStringExtra(
          "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME"
        )
      );
      return;
    }

    // CANCEL was already handled in onStartCommand; here it only leaves the queue.
    if
    (
      (getPrefix() + "action.CANCEL").equals(action)
    )
    {
      return;
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so cancellation reaches work the worker
   * thread is already doing. stopSelf asks the service to stop, which leads to onDestroy and its
   * own cancellation checks.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if
    (
      null != intent
      &&
      (getPrefix() + "action.CANCEL").equals(intent.getAction())
    )
    {
      cancelled = true;
      if (null != fileIo)
      {
        fileIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (null != expander)
      {
        expander.cancel();
      }
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
