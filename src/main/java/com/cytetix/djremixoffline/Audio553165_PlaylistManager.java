package com.cytetix.djremixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.cytetix.djremixoffline.Playlist.PlaylistExpander;
import com.cytetix.djremixoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages loading, expanding and saving an Audio553165 playlist in a
 * background thread.
 * <p>Utilizes a {@link android.support.v4.content.LocalBroadcastManager} to broadcast to
 * local subscribers various status messages so they may know the result of any actions
 * they have kicked off.</p>
 */
public class Audio553165_PlaylistManager extends IntentService {
	/**
	 * This prefix also forms the preference file name, so changing it moves where status is stored
	 * and readStatus stops seeing values saved under the old name.
	 */
	private static final String ACTION_PREFIX = "com.cytetix.djremixoffline.Audio553165.PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String EXTRA_PREFIX = "com.cytetix.djremixoffline.PlaylistManager.extra.";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * This is the action prefix without its trailing dot, e.g.
	 * "com.cytetix.djremixoffline.Audio553165.PlaylistManager".
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0,
		ACTION_PREFIX.length() - 1);
	private static final String PREFERENCES_STATUS_KEY = "STATUS";
	
	public static String getActionPrefix() {
	  return ACTION_PREFIX;
	}

	/**
	 * Builds an intent to be sent to this manager to load a playlist in the
	 * background thread and make it the current playlist in memory (see
	 * {@link #getCurrentPlaylist}). The maximum age is set to 0, so the loaded
	 * playlist is never treated as stale.
	 * @param context any context belonging to this application
	 * @param filename the name of the playlist file to load
	 * @return an intent which represents the request
	 */
	static Intent createLoadIntent(Context context, String filename) {
	  Intent result = new Intent(ACTION_LOAD, null, context,
	  	Audio553165_PlaylistManager.class);
	  result.putExtra(EXTRA_FILENAME, filename);
	  result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	  return result;
	}
	
	/**
	 * Returns the current playlist as loaded into memory. The current playlist
	 * <em>might</em> have been expanded if a previous expand request was processed
	 * on the background thread.
	 * @return the playlist last loaded or expanded by this manager
	 */
	static Playlist getCurrentPlaylist() {
	  return lastPlaylist;
	}

	/**
	 * Check the current status of the background worker thread to determine if it's in the
	 * midst of an expansion operation.
	 * @param context an instance of a context wrapper such as an activity
	 * @return true if it is in the midst of an expansion operation, otherwise false
	 */
	static boolean isExpanding(ContextWrapper context) {
	  return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check the current status of the background worker thread to determine if it's in
	 * the midst of a loading or expansion operation.
	 *
	 * @param context an instance of a context wrapper such as an activity
	 * @return true if it is in the midst of a loading or expansion operation,
	 * otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	  PlaylistStatus status = readStatus(context);
	  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check the current status of the background worker thread to determine if it's in
	 * the midst of a saving or expansion operation.
	 *
	 * @param context an instance of a context wrapper such as an activity
	 * @return true if it is in the midst of a saving or expansion operation,
	 * otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
	  PlaylistStatus status = readStatus(context);
	  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Status lives in shared preferences as well as the field, so code with no service instance
	 * can read it. This returns UNKNOWN when nothing was saved; a stored value must be a
	 * PlaylistStatus name, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	  PlaylistStatus result = PlaylistStatus.UNKNOWN;
	  SharedPreferences preferences = context.getSharedPreferences(
		PREFERENCES_NAME, Context.MODE_PRIVATE);
	  if (preferences != null && preferences.contains(PREFERENCES_STATUS_KEY)) {
		result = PlaylistStatus.valueOf(preferences.getString(
		PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	  }
	  return result;
	}

	private static Playlist lastPlaylist;
	/**
	 * These are written on the main thread in onStartCommand and onDestroy while the worker thread
	 * reads them, hence volatile.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name given here names the worker thread.
	 */
	public Audio553165_PlaylistManager() {
	  super("Audio553165_PlaylistManager");
	}

	/**
	 * Loads the requested playlist file into an in-memory playlist and records the
	 * resulting status.
	 *
	 * @param filename the name of the playlist file to load
	 * @param maxPlaylistAgeMillisecs the maximum age of the playlist; a value of 0 or
	 * less disables the check
	 * @return the loaded playlist, or null if it is stale, cancelled or could not be
	 * loaded
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
	  Playlist result = null;
	  loader = new PlaylistLoader();
	  if (loader != null) {
		try {
		  // The time is taken before loading. A negative age (timestamp in the future) also counts
		  // as stale. E.g. a one-day limit of 86400000 ms and a timestamp 90000000 ms old gives
		  // STALE.
		  long now = System.currentTimeMillis();
		  loader.open(this, filename);
		  // A cancelled load writes no status here, so the LOADING set by the caller remains and
		  // null is returned.
		  if (!loader.isCancelled() && !loader.hasFailed()) {
			long age = now - loader.timestamp;
			if (maxPlaylistAgeMillisecs > 0 && (age < 0 || age > maxPlaylistAgeMillisecs)) {
			  // The playlist is too old.
			  result = null;
			  saveStatus(PlaylistStatus.STALE);
			} else {
			  result = loader.read(this);
			  saveStatus(PlaylistStatus.FRESH);
			  AudioService.onPlaylistLoaded(result);
			}
		  }
		}
		catch (FileNotFoundException e) {
		  // This must be caught before IOException, its superclass, or NOT_FOUND would never be
		  // reported.
		  status = PlaylistStatus.NOT_FOUND;
		  saveStatus(status);
		}
		catch (IOException e) {
		  e.printStackTrace();
		  status = PlaylistStatus.ERROR_LOADING;
		  saveStatus(status);
		}
	  }

	  return result;
	}

	@Override
	public void onCreate() {
	  super.onCreate();
	  broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If saving the playlist file (which is a critical operation), do not cancel
		// the save until the save completes.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
				    loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// The expander is cancelled even while a save is in progress.
		if (expander != null) {
			if (expander.isStarted() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs on the IntentService worker thread, one intent at a time. Status is saved before
	 * every broadcast, so EXTRA_STATUS and readStatus agree.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
	  // Gets data from the incoming Intent.
	  if (workIntent != null) {
		  String action = workIntent.getAction();
		  if (ACTION_LOAD.equals(action)) {
			  saveStatus(PlaylistStatus.LOADING);
			  String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			  // Defaults to one day.
			  long maxAgeMillisecs =
				workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			  Playlist data = null;
			  // A null or empty filename fails without loading; a null one leaves the error
			  // broadcast without a filename extra.
			  if (filename == null || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			  } else {
				data = loadPlaylist(filename, maxAgeMillisecs);
				// Any cancellation, including an expander cancelled earlier, discards a successful
				// load and reports CANCELLED_LOADING, although AudioService.onPlaylistLoaded may
				// already have run.
				if (!cancelRequested && (loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled())) {
				  if (data != null) {
					if (data != null) {
					  Intent broadcast = new Intent();
					  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					  // The playlist is made current before broadcasting, so receivers calling
					  // getCurrentPlaylist see it.
					  setCurrentPlaylist(data);
					  broadcast.putExtra(EXTRA_FILENAME, filename);
					  broadcast.putExtra(EXTRA_PLAYLIST_ID, data.id);
					  broadcastManager.sendBroadcast(broadcast);
					}
				  } else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				  }
				} else {
				  saveStatus(PlaylistStatus.CANCELLED_LOADING);
				  broadcastError(filename, null);
				}
			  }
		  } else if (ACTION_EXPAND.equals(action)) {
			saveStatus(PlaylistStatus.EXPANDING);
			boolean saveExpandedPlaylist = false;
			Playlist data = null;
			Playlist playlist = lastPlaylist;
			String playlistId = null;
			if (playlist != null) {
			  playlistId = playlist.id;
			  // Each of the four ids must name a string array resource; an absent one defaults to
			  // 0.
			  int filesID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			  int titlesID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			  int descriptionsID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			  int trackTypesID = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			  String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			  // A null filename passes this check; savePlaylist then rejects it and reports
			  // ERROR_SAVING.
			  saveExpandedPlaylist =
				  (!"".equals(filename))
				  && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			  if (cancelRequested) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			  } else {
			  	if (playlist != null) {
					Resources resources = getResources();
				  if(resources != null)
				  {
					expander = new PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
					  String[] files = resources.getStringArray(filesID);
					  String[] titles = resources.getStringArray(titlesID);
					  String[] descriptions = resources.getStringArray(descriptionsID);
					  String[] trackTypes = resources.getStringArray(trackTypesID);
					  // Metadata is copied from the current playlist because the expander is built
					  // from only its id and name.
					  expander.description = playlist.description;
					  expander.website = playlist.website;
					  expander.title = playlist.title;
					  expander.artwork = playlist.artwork;
					  expander.genre = playlist.genre;
					  data = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				  }
			  	}
			  }
			  if (expander != null && expander.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			  }
			  else {
				if (data != null) {
				  saveStatus(PlaylistStatus.EXPANDED);
				  AudioService.onPlaylistExpanded(data);
				  if (data != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// As with loads, the playlist is made current before the broadcast.
					setCurrentPlaylist(data);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, data.id);
					broadcastManager.sendBroadcast(broadcast);
				  }
				  // Saving follows the EXPANDED broadcast, so receivers get EXPANDED first and
				  // then SAVED or ERROR, while status moves on through SAVING.
				  if (saveExpandedPlaylist) {
					savePlaylist(data, filename);
				  }
				} else {
				  saveStatus(PlaylistStatus.ERROR_EXPANDING);
				  broadcastError(null, playlistId);
				}
			  }
			} else {
			  // With no loaded playlist there is nothing to expand and no id to report.
			  saveStatus(PlaylistStatus.ERROR_EXPANDING);
			  broadcastError(null, playlistId);
			}
		  } else if (ACTION_SAVE.equals(action)) {
			// This uses the in-memory playlist; with none loaded or no filename, savePlaylist
			// reports ERROR_SAVING.
			saveStatus(PlaylistStatus.SAVING);
			// Saves the playlist currently held in memory.
			savePlaylist(lastPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
		  } else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		  }
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread. The cancel intent is still queued, then ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  if (intent != null) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
		  cancelRequested = true;
		  if (loader != null) {
		  	loader.state = PlaylistLoader.LoadState.CANCELLED;
		  }
		  if (expander != null) {
			expander.cancel();
		  }
		  // Stopping the service makes onDestroy run its cancellation too.
		  stopSelf();
		}
	  }
	  return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * SAVED is reported only after the file is written; null data, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING. The loader field is replaced with one holding the data
	 * to write.
	 */
	private void savePlaylist(Playlist data, String filename) {
		if (data != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(data);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				saveStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS takes the current status, so callers must save the new status first.
	 */
	private void broadcastError(String filename, String playlistID ) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
		  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
	  lastPlaylist = playlist;
	}
}
