/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. The current PlaylistStatus is also written to
 * shared preferences, so the static helpers can answer status queries from any ContextWrapper
 * without the service instance. onHandleIntent chooses a branch from the intent action. Load and
 * save go through a PlaylistLoader, expand goes through a PlaylistExpander, and both are kept in
 * volatile fields. A cancel intent is handled on the main thread in onStartCommand, which flags
 * those objects; the worker checks the flags after each long step.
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

public class Audio553170_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, while the extras use a separate
	 * prefix without Audio553170.
	 */
	public static String getPrefix() {
		return "com.cytetix.djremixoffline.Audio553170"
		+ ".PlaylistManager.";
	} // prefix for actions and broadcasts
	/**
	 * In-memory copy of the last status, read into broadcast extras. It is volatile because the
	 * worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Playlist last loaded or expanded, shared with the rest of the app
	private static Playlist currentPlaylist = null;
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				"com.cytetix.djremixoffline.Audio553170.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				s = PlaylistStatus.valueOf(sharedPref.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}
	/**
	 * The field is set first so later broadcasts carry the new value. commit writes synchronously,
	 * so a getStatus call made afterwards already sees it.
	 */
	private void setStatus (PlaylistStatus s) {
		status = s;
		SharedPreferences sharedPref = getSharedPreferences(
				"com.cytetix.djremixoffline.Audio553170.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	/**
	 * EXPANDING counts as both busy and loading. LOADING counts as loading but not busy, and
	 * SAVING counts as busy but not loading.
	 */
	static boolean isBusy (ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return ((s == PlaylistStatus.SAVING)
				||
				(s == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding (ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper)
				==
				PlaylistStatus.EXPANDING);
	}
	static boolean isLoading (ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return ((s == PlaylistStatus.LOADING)
				||
				(s == PlaylistStatus.EXPANDING));
	}
	private LocalBroadcastManager broadcaster;
	/**
	 * The status extra carries whatever was set just before the call, which lets receivers tell an
	 * ERROR_* status from a CANCELLED_* one. A null filename or id is left out of the intent.
	 */
	private void broadcastError (
			String filename,
			String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	/**
	 * Static and unsynchronized; the worker thread replaces it after a successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist (Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	/**
	 * onHandleIntent compares the incoming action against these names, and onStartCommand compares
	 * it against ACTION_CANCEL.
	 */
	private final static String ACTION_LOAD =
		getPrefix()
		+ "action.LOAD";
	private final static String ACTION_EXPAND =
		getPrefix()
		+ "action.EXPAND";
	private final static String ACTION_SAVE =
		getPrefix()
		+ "action.SAVE";
	private final static String ACTION_CANCEL =
		getPrefix()
		+ "action.CANCEL";
	// Sent when a load, expand or save operation ends without a result.
	private final static String BROADCAST_ERROR =
		getPrefix()
		+ "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED =
		getPrefix()
		+ "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED =
		getPrefix()
		+ "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED =
		getPrefix()
		+ "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED =
		getPrefix()
		+ "broadcast.PLAYLIST_SAVED";
	private final static String EXTRA_STATUS =
		"com.cytetix.djremixoffline.PlaylistManager.extra.STATUS";
	private final static String EXTRA_FILENAME =
		"com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID =
		"com.cytetix.djremixoffline.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS =
		"com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID =
		"com.cytetix.djremixoffline.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID =
		"com.cytetix.djremixoffline.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.cytetix.djremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.cytetix.djremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.cytetix.djremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// one day
	private static final long DEFAULT_MAXAGE_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so any saved
	 * file is accepted. The one-day default only applies to load intents that lack this extra.
	 */
	static Intent createLoadIntent (
			Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, // Uri
				context,
				Audio553170_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	public Audio553170_PlaylistManager() {
		// call super with tag name to make it a named worker thread
		super("Audio553170_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every branch of onHandleIntent can
		// broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * These fields are written by the worker and read by onStartCommand and onDestroy on the main
	 * thread. Once cancelled is set, it stays true for the rest of this instance's life.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoading reports true for the
				// whole attempt.
				setStatus(PlaylistStatus.LOADING);
				final String filename
				= intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAXAGE_IN_MILLISECS);
				Playlist newPlaylist = null;
				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if ((filename != null)
						&&
						!"".equals(filename)) {
					newPlaylist = loadPlaylist(
											filename,
											maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel that arrives while the file is being opened or read discards even a
				// successfully read playlist, and currentPlaylist is left unchanged. The expander
				// test also catches an expander cancelled during an earlier expand.
				if (cancelled
						||
						((loader != null)
						&&
						loader.isCancelled())
						||
						((expander != null)
								&&
								expander.isCancelled())
								) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so a receiver
						// calling getCurrentPlaylist gets the new one. The status stays FRESH, as
						// loadPlaylist set it.
						currentPlaylist = newPlaylist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcaster.sendBroadcast(
								playlistLoadedIntent);
					}
				}
				else {
					// The status extra holds what loadPlaylist set: STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(
							EXTRA_STATUS,
							status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(
							playlistNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Works from a local snapshot, so a concurrent setCurrentPlaylist cannot change
				// the base playlist partway through the expand.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing extra defaults to 0, and that value goes straight to getStringArray.
				final int filesResourceId = intent
				.getIntExtra(
						EXTRA_FILES_RES_ID,
						0);
				final int titlesResourceId = intent
				.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResourceId = intent
				.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int trackTypesResourceId = intent
				.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0);
				Playlist expandedPlaylist = null;
				final String filename
				= intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false. For example,
				// with a null filename and the flag set to true, savePlaylist runs anyway, rejects
				// the null, and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename)
						&&
						intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING,
						false);
				// This checks for a cancel that arrived before any expander existed for this
				// request.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before building so onStartCommand and onDestroy can
						// cancel it during expand.
						expander = new Playlist.PlaylistExpander(
								originalPlaylist.id,
								originalPlaylist.title);
						if (expander != null) {
							final String[] files = resources
							.getStringArray(filesResourceId);
							final String[] titles = resources.
							getStringArray(titlesResourceId);
							final String[] descriptions = resources
							.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources
							.getStringArray(trackTypesResourceId);
							// settings are inherited from the original playlist
							expander.description
							= originalPlaylist
							.description;
							expander.website
							= originalPlaylist
							.website;
							expander.artwork
							= originalPlaylist
							.artwork;
							expander.genre
							= originalPlaylist
							.genre;
							// The four arrays are read from resources and passed to expand. build
							// produces the playlist, which is then checked again for cancellation.
							expandedPlaylist = expander.expand(
											files,
											titles,
											descriptions,
											trackTypes)
											.build();
						}
					}
				}
				// A cancel during expand discards the result even if the playlist was fully built.
				if ((expander != null)
						&&
						expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// AudioService is told about the new playlist before currentPlaylist is
					// replaced and before receivers hear of it.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist
							!=
							null) {
						final Intent playlistExpandedIntent
						= new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(
								playlistExpandedIntent);
					}
					// The save runs on the same worker thread, so receivers get PLAYLIST_EXPANDED
					// before PLAYLIST_SAVED or the save error. The status then moves on from
					// EXPANDED to SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename
				= intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent is handled. A null
				// playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is still busy rather than
	 * waiting in the queue. super still enqueues the cancel intent, and onHandleIntent ignores it.
	 * stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&&
				ACTION_CANCEL.equals(
						intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The loader is only cancelled when the status is not SAVING. The expander is cancelled
	 * whenever it is expanding or has started.
	 */
	@Override
	public void onDestroy() {
		// a save in progress is not interrupted
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isExpanding()
				|| expander.isStarted())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms before now, the
	 * age exceeds the maximum, so the status becomes STALE and the method returns null. A
	 * timestamp in the future gives a negative age and is also treated as STALE. A max age of 0
	 * accepts any age.
	 */
	private Playlist loadPlaylist(
			final String filename,
			long maxAgeInMillisecs) {
		Playlist playlist = null;
		// Stored in the field before open, so onStartCommand can mark it cancelled while the file
		// is being opened.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long time = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open returns null without setting a status. After a failed
				// open, the not-loaded broadcast therefore carries LOADING.
				if (loader.isCancelled()
						||
						loader.hasFailed()) {
					return null;
				}
				// If maxAge is 0, returns the playlist. Otherwise the saved
				// playlist must not be older than maxAge.
				long age = time - loader.timestamp;
				if ((maxAgeInMillisecs > 0) // maxAge is max acceptable age
						&&
						((age < 0) // a negative age is an error
						||
						(age > maxAgeInMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// AudioService is told about the playlist here, before onHandleIntent checks
					// for a cancel and possibly discards the result.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * success first records whether the input is valid and then whether the write worked. Either
	 * kind of failure ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(
			final Playlist playlist,
			final String filename) {
		boolean success = false;
		if ((playlist != null)
				&&
				(filename != null)
				&&
				!"".equals(filename)) {
			success = true;
		}
		if (success) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the shared loader. While it writes, the status is SAVING, so onDestroy
			// leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					// SAVED is set before the broadcast, so a receiver that calls getStatus sees
					// it.
					setStatus(PlaylistStatus.SAVED);
					final Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME,
							filename);
					broadcaster.sendBroadcast(
							playlistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			} else {
				return;
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,
					null);
		}
	}
	
}
