/*
 * Runs playlist jobs on the IntentService worker thread. Each queued intent loads a playlist file,
 * expands the static shared playlist from string-array resources, or saves it, and the outcome is
 * reported as a local broadcast. A load or expand keeps its result in the static loadedPlaylist,
 * and a later expand or save reads it, so these intents depend on the order they are sent in.
 * Every step writes a PlaylistStatus both to a field and to SharedPreferences, so the static
 * helpers can query progress from other components. Cancel intents are caught in onStartCommand on
 * the main thread, which marks the running loader or expander as cancelled.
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

public class Audio553177_PlaylistManager 
extends IntentService
{
	/**
	 * Holds the last status given to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader and expander of the current job so that a cancel arriving on the main
	 * thread can reach them. Each job replaces them with new objects.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a cancel intent on the main thread; the load and expand branches read it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate, which runs before any intent is handled, so every broadcast path can
	 * use it. Its broadcasts reach only receivers in this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Shared by all instances. A successful load or expand fills it, and so does
	 * setLoadedPlaylist; expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Returns the playlist only when the file opens and its timestamp is recent enough; otherwise
	 * it returns null and the status is STALE, NOT_FOUND or ERROR_LOADING. A max age of 0 or less
	 * accepts any age. For example, with the 24-hour limit of 86,400,000 ms, a file stamped 2
	 * hours ago has an age of 7,200,000 and is read. A file stamped in the future has a negative
	 * age and counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist					loadedPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				long			currentTimeMilliSecs;
					
				currentTimeMilliSecs = System.currentTimeMillis();
				
				playlistLoader.open(this, filename);
				
				// A cancelled open sets no status here, so the status stays LOADING and the caller
				// must detect the cancellation itself.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long			playlistAgeMilliSecs;
					
					playlistAgeMilliSecs = currentTimeMilliSecs - playlistLoader.timestamp;
					
					if (maxAgeMilliSecs <= 0 || (playlistAgeMilliSecs >= 0 && playlistAgeMilliSecs <= maxAgeMilliSecs))
					{
						loadedPlaylist = playlistLoader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// The playlist is handed to AudioService before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);	
					}
				}	
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException extends IOException, so it must be caught first to get its
				// own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);					
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);					
			}
		}
		
		return (loadedPlaylist);
	}

	/**
	 * Writes the playlist through a loader built around it, and success broadcasts PLAYLIST_SAVED
	 * with the filename. A null playlist, a null or empty filename, or a failed write sets
	 * ERROR_SAVING and broadcasts ERROR instead.
	 */
	private void savePlaylist(Playlist playlistToBeSaved, String filename)
	{
		boolean			saved = false;

		if (playlistToBeSaved != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlistToBeSaved);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.write(this, filename);	
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		
		if (saved)
		{
			Intent					eventIntent;
			
			// broadcast an intent so the caller knows we have finished saving
			
			eventIntent = new Intent();
			eventIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
			eventIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			
			broadcaster.sendBroadcast(eventIntent);			
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);	
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the age check in loadPlaylist, so
	 * any saved file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent				loadIntent;
		
		loadIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio553177_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		
		return (loadIntent);
	}
	
	public Audio553177_PlaylistManager() 
	{
		super("Audio553177_PlaylistManager");
	}

    /**
     * Sets the playlist that the next expand or save will work on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
    	Audio553177_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

	/**
	 * Called on the worker thread, one intent at a time in arrival order, so a load, an expand and
	 * a save sent in that order each see the previous result through loadedPlaylist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String			action;
			
			action = intent.getAction();
			
	        if (ACTION_LOAD.equals(action)) 
	        {
	        	Playlist				playlist = null;
	        	String					filename;
	        	
	        	// LOADING is set before the filename check, so readers see the job even when it
	        	// fails at once.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
	        	
	        	if (filename != null && !"".equals(filename))
	        	{	        	
	        		long			maxAgeMilliSecs;
	        		
	        		// the default maximum age is 24 hours
	        	
	        		maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	        		
			        playlist = loadPlaylist(filename, maxAgeMilliSecs);	

		        	// Cancellation is checked before the null result because a cancelled open also
		        	// leaves the playlist null. In the other order, a cancel would be reported as
		        	// PLAYLIST_NOT_LOADED.
		        	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		
		        		broadcastError(filename, null);
		        	}
		        	else if (playlist == null)
		        	{
						// Reached when the status is STALE, NOT_FOUND or ERROR_LOADING; the STATUS
						// extra tells the receiver which one.
						Intent				eventIntent;
						
						// broadcast an intent so the caller knows we have NOT finished loading
						
						eventIntent = new Intent();
						eventIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
						eventIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						eventIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						
						broadcaster.sendBroadcast(eventIntent);
					}
		        	else if (playlist != null)
		        	{
						Intent				eventIntent;
						
						// broadcast an intent so the caller knows we have finished loading
						
						eventIntent = new Intent();
						eventIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored statically so that a following EXPAND or SAVE intent works on
						// this playlist.
						this.loadedPlaylist = playlist;
						eventIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						eventIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

						broadcaster.sendBroadcast(eventIntent);
		        	}
	        	}
	        	else
	        	{
	        		// A missing or empty filename fails at once, before any file is opened.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		
	        		broadcastError(filename, null);
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action)) 
	        {
	        	Playlist				playlist = null;
	        	Playlist				playlistToBeExpanded;
	        	
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// Expanding reads the static playlist, so a LOAD or setLoadedPlaylist must come
	        	// first. Otherwise the outer else reports ERROR_EXPANDING with no id.
	        	playlistToBeExpanded = loadedPlaylist;
	        	
	        	if (playlistToBeExpanded != null)
	        	{
	        		int						filesResId;
	        		int						titlesResId;
	        		int						descriptionsResId;
	        		int						trackTypesResId;
	        		String					filename;
	        		String					playlistId = playlistToBeExpanded.id;
	        		boolean					savePlaylist;
	        		
	        		// Each of the four string arrays is looked up by a resource id taken from the
	        		// intent, so the sender must supply all four.
	        		filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
	        		titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
	        		descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
	        		trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
	        		filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
	        		// A save follows only when the flag is set and the filename is not empty. A
	        		// null filename passes this test and is then refused inside savePlaylist.
	        		savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
	        		
	        		// A cancel that arrived earlier stops the job before any expander is built,
	        		// and the job returns without doing any work.
	        		if (cancelled)
	        		{
	        			playlist = null;
	        			
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		
	            		broadcastError(null, playlistToBeExpanded.id);
	            		return;
	        		}
	        		else if (playlistToBeExpanded != null)
	        		{
	    		    	Resources				res;
	    		    	
	    		    	res = getResources();
	    		    		
	    		    	if (res != null)
	    		    	{
	    		    		// The expander is given the source playlist's id and metadata, so the
	    		    		// expanded playlist keeps the same id.
	    		    		playlistExpander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);
	    		    		
	    		    		if (playlistExpander != null)
	    		    		{
	    						String[]			files;
	    						String[]			titles;
	    						String[]			descriptions;
	    						String[]			trackTypes;
	
	    						files = res.getStringArray(filesResId);
	    		    			titles = res.getStringArray(titlesResId);
	    		    			descriptions = res.getStringArray(descriptionsResId);
	    		    			trackTypes = res.getStringArray(trackTypesResId);
	
	    		    			playlistExpander.title = playlistToBeExpanded.title;
	    		    			playlistExpander.website = playlistToBeExpanded.website;
	    		    			playlistExpander.genre = playlistToBeExpanded.genre;
	    		    			playlistExpander.description = playlistToBeExpanded.description;
	    		    			playlistExpander.artwork = playlistToBeExpanded.artwork;
	    		    			
	    		    			playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	    		    		}
	    		    	}
	        		}
	        		
	            	// Cancellation takes priority over any result, so a cancelled expansion is
	            	// reported as CANCELLED_EXPANDING and its playlist is neither stored nor
	            	// saved.
	            	if ((playlistExpander != null && playlistExpander.isCancelled()))
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		
	            		broadcastError(null, playlistId);
	            	}	        		
	            	else if (playlist != null)
	            	{
						// EXPANDED is set before the optional save, which then moves the status on
						// to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);
						
	            		Intent				eventIntent;
						
						// broadcast an intent so the caller knows we have finished expanding
						
						eventIntent = new Intent();
						eventIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
						this.loadedPlaylist = playlist;
						eventIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

						broadcaster.sendBroadcast(eventIntent);
						
	    				if (savePlaylist)
	    				{
	    					savePlaylist(playlist, filename);
	    				}
	            	}
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
	        	}				
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		
					broadcastError(null, null);
				}
	        } 
	        else if (ACTION_SAVE.equals(action)) 
	        {
	        	// The status becomes SAVING here and again inside savePlaylist. With no loaded
	        	// playlist or no filename, it ends as ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
	        }
	        else if (ACTION_CANCEL.equals(action)) 
	        {
	        	// nothing to do here, cancelling is handled in onStartCommand
	        }
		}
	}

	/**
	 * Runs on the main thread before the intent joins the worker queue, so a cancel reaches a
	 * running job instead of waiting behind it. The cancel intent is still queued afterwards, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) 
        {
        	cancelled = true;
        	
        	if (playlistLoader != null)
        	{
        		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	
        	if (playlistExpander != null)
        	{
        		playlistExpander.cancel();
        	}
        	
        	// Stopping the service ends the worker queue, so intents still waiting behind the
        	// cancel are not handled.
        	stopSelf();
        }
        
        return (super.onStartCommand(intent, flags, startId));
    }
	
	/**
	 * Reads the status stored by setStatus, or returns UNKNOWN when none has been stored. The
	 * stored string is a name written by setStatus, so valueOf maps it back to an enum value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus		status = PlaylistStatus.UNKNOWN;
		SharedPreferences 	sharedPreferences;
		
		sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return (status);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// persist the status so that readStatus can query it
		SharedPreferences				sharedPreferences;
		SharedPreferences.Editor		preferencesEditor;
		
		sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(STATUS, status.name());
				preferencesEditor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading, so callers waiting on a load also wait through an expansion.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus		status;
		final boolean				isLoading;
		
		status = readStatus(context);
		
		isLoading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
		
		return (isLoading);
	}

	/**
	 * EXPANDING also counts as saving here, since an expansion can end in a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus		status;
		final boolean				isSaving;
		
		status = readStatus(context);
		
		isSaving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
		
		return (isSaving);
	}

	static Playlist getLoadedPlaylist()
	{
		return (loadedPlaylist);
	}
	
	public static String getActionPrefix()
	{
		return (ACTION_PREFIX);
	}
	
	/**
	 * Sends ERROR with the current status name and adds the filename or playlist id only when
	 * given, so receivers must treat both extras as optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent				eventIntent;
		
		// broadcast an intent so the caller knows what is happening
		
		eventIntent = new Intent();
		eventIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
		eventIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
		{
			eventIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null)
		{
			eventIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(eventIntent);	
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Marks an unfinished load or save as cancelled, except while the status is SAVING, and
	 * cancels an expander that has started or is still expanding.
	 */
	@Override
	public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isExpanding()))
		{
			playlistExpander.cancel();
		}
			
		super.onDestroy();
	}
	
	/**
	 * Action names use this prefix, while extras use EXTRA_PREFIX, which has no Audio553177 part.
	 * Senders must build each key from the matching prefix.
	 */
	private static final String ACTION_PREFIX = "com.cytetix.djremixoffline.Audio553177.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.cytetix.djremixoffline.PlaylistManager.extra.";
			
	/**
	 * The status is kept under the STATUS key in this private preferences file.
	 */
	private static final String	PREFS_NAME = "com.cytetix.djremixoffline.Audio553177.PlaylistManager";
	private static final String	STATUS = "STATUS";
}
