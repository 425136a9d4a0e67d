/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * action intents, and reports each outcome through local broadcasts. A load reads a saved file
 * through PlaylistLoader and rejects it when it is older than a maximum age. An expand rebuilds
 * the cached playlist from four string-array resources with PlaylistExpander and may save it
 * afterwards, and a save writes the cached playlist. Results are kept in a static cached playlist
 * shared by all requests, and every status change is written to shared preferences so other
 * components can poll it through the static readers. A cancel request is handled on the calling
 * thread and flags the running loader and expander.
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

import com.cytetix.djremixoffline.Playlist.PlaylistExpander;
import com.cytetix.djremixoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553164_PlaylistManager extends IntentService {

	private static final String PREFERENCES_NAME = "com.cytetix.djremixoffline.Audio553164.PlaylistManager";
	private static final String ACTION_PREFIX = "com.cytetix.djremixoffline.Audio553164.PlaylistManager.";
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.cytetix.djremixoffline.Audio553164.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cytetix.djremixoffline.Audio553164.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cytetix.djremixoffline.Audio553164.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cytetix.djremixoffline.Audio553164.PlaylistManager.action.CANCEL";

	private static final String BCAST_PLAYLIST_LOADED = "com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = "com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = "com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR = "com.cytetix.djremixoffline.Audio553164.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cytetix.djremixoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cytetix.djremixoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cytetix.djremixoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cytetix.djremixoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cytetix.djremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cytetix.djremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cytetix.djremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used when a load intent has no max-age extra; one day, so a file saved 25 hours earlier is
	 * STALE.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MSECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Mirrors the last value written by setStatus, and broadcasts copy it into EXTRA_STATUS;
	 * volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile since onStartCommand and onDestroy, on the main thread, reach into whichever loader
	 * or expander the worker thread last created.
	 */
	private volatile PlaylistLoader fileLoader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel request; both the load and the expand paths check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist; EXPAND and SAVE work on whatever it holds.
	 */
	private static Playlist cachedPlaylist; // currently loaded/expanded playlist
	
	private LocalBroadcastManager broadcastManager;

	public Audio553164_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio553164_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before the first intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			// Cancel must be handled here: onHandleIntent runs intents one after another, so a
			// queued CANCEL would only arrive after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
			
				cancelled = true;
				
				if (fileLoader != null) {
					fileLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running.
				stopSelf();
			}
		}

		// Every intent, CANCEL included, is still passed on so IntentService queues it; CANCEL is
		// then a no-op in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {	
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
				fileLoader.state = PlaylistLoader.LoadState.CANCELLED;
			} 
		}
		
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isStarted() || expander.isExpanding())) {
			expander.cancel();
		}		
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);			
	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MSECS);				
				
				// The status is set before broadcasting because broadcastError copies the current
				// status into the intent.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);
				
				// A cancel can land while loadPlaylist runs; any of the three flags wins over a
				// result, so a playlist read just before the cancel is dropped.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}					

				if (playlist != null) {
					
					if (playlist != null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Cached before the broadcast so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						cachedPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					
				} else {

					final Intent resultIntent = new Intent();
					resultIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
								
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = cachedPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}				
				// Captured before expansion so the error broadcasts below report the source
				// playlist's id.
				final String id = playlist.id;
				
				final Playlist originalPlaylist = playlist;
				
				// Missing extras default to 0, which is not a resource ID;
				// Resources.getStringArray throws NotFoundException for it, so callers must pass
				// all four arrays.
				final int rawFileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int rawTrackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int rawTrackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int rawTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// post-expansion parameters
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, since only the empty string is excluded;
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					
					final Resources resources = getResources();
					if (resources != null) {
						
						// Expand playlist 
						expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (expander != null) {
							
							final String[] fileList = resources.getStringArray(rawFileListResId);
							final String[] trackTitles = resources.getStringArray(rawTrackTitlesResId);
							final String[] descriptions = resources.getStringArray(rawTrackDescriptionsResId);
							final String[] trackTypes = resources.getStringArray(rawTrackTypesResId);
			
							expander.title = originalPlaylist.title;
							expander.description = originalPlaylist.description;
							expander.website = originalPlaylist.website;
							expander.artwork = originalPlaylist.artwork;
							expander.genre = originalPlaylist.genre;
							// expand fills in tracks from the four parallel arrays; a null result
							// from build leads to ERROR_EXPANDING below.
							expandedPlaylist = expander.expand(fileList, trackTitles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after expansion returns, so a cancel during expand discards its result
				// even if one was produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				
				if (expandedPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; the cache update and broadcast follow.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						cachedPlaylist = expandedPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
			
					// Save playlist if requested
					if (saveAfterExpanding) {
						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING before this intent finishes.
						savePlaylist(expandedPlaylist, playlistFilename);
					}
					
				} else {
					// something went wrong during the expansion process
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
								
			} else if (ACTION_SAVE.equals(action)) {				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is cached, which may be a loaded, expanded or externally set
				// playlist; null ends in ERROR_SAVING.
				final Playlist playlist = cachedPlaylist;				
				 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onStartCommand and onDestroy can reach it; onDestroy skips
		// cancelling it while the status is SAVING.
		fileLoader = new PlaylistLoader(playlist);
		
		if (fileLoader == null) {
			return;
		}
		
		try {
			
			// Only IOException is caught; SAVED and the broadcast happen only after write returns
			// normally.
			fileLoader.write(this, filename);
						
			setStatus(PlaylistStatus.SAVED);
			
			final Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Returns null when the load is cancelled, aborted, stale, missing or fails with an I/O error.
	 * After a cancel the status stays LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliseconds) {
		
		fileLoader = new PlaylistLoader();
		Playlist playlistData = null;
		
		if (fileLoader != null) {
			
			try {
				
				// Taken before open, so age counts from when the load started, not from when
				// it finished.
				final long now = System.currentTimeMillis();
				fileLoader.open(this, playlistFilename);
				
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					return null;
				}
				
				// The timestamp comes from the opened file, so open must run before this line.
				final long age = now - fileLoader.timestamp;
				
				// A max age of 0 or less disables the check, as createLoadIntent does. Otherwise,
				// with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms before
				// now is STALE, and so is a negative age, meaning a timestamp in the future.
				if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
						
				playlistData = fileLoader.read(this);	
				
				// FRESH is set before AudioService hears of the playlist, so status readers see it
				// first.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlistData);
				
					
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; a
				// missing file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			} 
			
		}

		return playlistData;
	}
	
	
	////////////////////////////////
	// GETTERS AND SETTERS
	////////////////////////////////
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// the status is also kept in shared preferences so it can be read from other components
		
		SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id) {
		final Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status, so callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	////////////////////////////////
	// Intent Builder
	////////////////////////////////
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio553164_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, so a file of any age loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_KEY_STATUS)) {
				final String name = sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(name);
			}
		}
		
		return status;
	}	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return cachedPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts here as well as in isLoading; the value comes from preferences, so it
		// reflects the last status written by any instance of the service.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
}
