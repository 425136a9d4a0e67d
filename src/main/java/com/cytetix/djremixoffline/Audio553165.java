/*
 * Drives one audio playlist screen: it shows the tracks in a list, mirrors an AudioService's
 * playback state in a seek bar, time labels and play/pause buttons, and sends the user's commands
 * to that service as intents. The playlist arrives either built at once from resource arrays or
 * asynchronously from a playlist manager service, whose broadcasts replace the shared playlist
 * field and hand it to the bound service. onStart binds the service and registers three local
 * broadcast receivers. onStop saves the playlist, unbinds and unregisters them, so all UI updates
 * happen only between those two calls. Context-menu actions set tracks as system sounds through
 * permission and write-settings prompts, share text, manage cached downloads and show a track-info
 * dialog filled by background tasks. Shuffle and repeat modes persist in shared preferences and
 * are read back whenever a playlist is loaded.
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
 * Listens for clicks on the player controls and receives row clicks and context-menu requests from
 * PlaylistAdapter, which is given this activity as both listeners in refreshList.
 */
public class Audio553165 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{	
	/**
	 * Set from the binder in ServiceConnectionImpl and cleared in onDestroy; almost every use
	 * checks for null, so commands given before the service connects are dropped.
	 */
	private AudioService service;
	/**
	 * True from onServiceConnected until disconnection or onStop; together with serviceBinding it
	 * decides whether onStart binds again and whether onStop must unbind.
	 */
	private boolean serviceBound;
	
	/* start playing the first track once the service and playlist are ready */
	private boolean startFromBeginning;
	
	/**
	 * Set when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retained;
	
	/* Indicates the play progress */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText and toggled by the blink timer.
	 */
	private TextView currentTimeView;
	/**
	 * Looked up lazily by setTotalTimeText.
	 */
	private TextView totalTimeView;	
    /* triggers update of seek bar */
    private Runnable seekUpdater = new Runnable() {

		// Runs on the seek bar's message queue, so it always executes on the UI thread.
		@Override
		public void run() {

			if (service != null) {

				if (seekBar != null) {

					// A position of -1 means the service has none; the SeekBar clamps that
					// progress to its minimum and the label falls back to "0:00".
					int position = service.getCurrentPosition();

					if (position != -1) {

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {

						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The runnable re-posts itself once a second only while the service plays, so
					// the chain ends by itself on pause or stop and is restarted by
					// updatePlayerUi.
					if (service.isPlaying()) {

						seekBar.postDelayed(seekUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};
    
	/**
	 * Cleared by playTrack and onStop; a null value both forces setTrackTitle to look the view up
	 * again and tells updatePlayerUi to take the service's now-playing text.
	 */
	private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; saved in instance
     * state and compared with the no_track string to tell a placeholder from a real title.
     */
    private String statusText;
    
    private ImageButton playButton;
    private ImageButton pauseButton;    
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The one playlist shown by the adapter, handed to the service and scanned by CacheSyncTask;
	 * it is replaced wholesale by the playlist manager's broadcasts.
	 */
	private Playlist playlist;
    
    /**
     * Created with the activity on the main thread, so runnables posted here touch views and
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Content of the track-info dialog, filled before DIALOG_TRACK_INFO is shown, read in
     * onPrepareDialog and saved across recreation.
     */
    int infoScrollY;
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;

    /**
     * Registered in onStart and unregistered and cleared in onStop, so a non-null value means it
     * is currently registered; the other receivers follow the same rule.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /* Receiver for communications with SetRingtoneService */
    private SetRingtoneReceiver ringtoneReceiver;

    /* view shown in the track info dialog */
    private View infoView;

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
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager
     * service; only this activity's action prefix is in its filter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.cytetix.djremixoffline.Audio553165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service is bound
				// and either holds no playlist or holds one matching the old local list, so a
				// service playing another list is left alone.
				boolean isPlayingThis = !(service == null
						|| service.getPlaylist() != null && !service.getPlaylist().matches(playlist));
				// Modes are read from preferences before the swap so the loaded list takes the
				// user's saved shuffle and repeat choice, not what was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager leaves its result in a static slot rather than in the broadcast; a
				// null there means nothing to apply.
				Playlist loadedPlaylist = Audio553165_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service gets the new list before the adapter is refreshed, keeping the
					// service's current track selected in it.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the freshly loaded list back through the manager, which also
					// republishes it as the manager's current playlist.
					savePlaylist();

					if (isPlayingThis) {
						service.setPlaylist(playlist);
						service.errorCount = 0;
					}
					updatePlayerUi();

					// A service paused on this list resumes the blinking time display that
					// onStop's teardown left behind.
					if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}

			} else if ("com.cytetix.djremixoffline.Audio553165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// When no saved playlist could be loaded, it is rebuilt from the track resources;
				// expandPlaylist also shows the refresh progress.
				expandPlaylist();
			} else if ("com.cytetix.djremixoffline.Audio553165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as the loaded case, except the list is not saved here (expandPlaylist
				// already asked the manager to save after expanding) and the refresh progress is
				// hidden afterwards.
				boolean isPlayingThis = !(service == null
						|| service.getPlaylist() != null && !service.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio553165_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlayingThis) {
						service.setPlaylist(playlist);
						service.errorCount = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.cytetix.djremixoffline.Audio553165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cytetix.djremixoffline.Audio553165.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The extra names a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException on a name it does not know.
				String statusStr = intent.getStringExtra("com.cytetix.djremixoffline.PlaylistManager.extra.STATUS");

				if (statusStr != null) {

					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status) {

					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					// Only a failed expansion hides the progress, because only expandPlaylist
					// shows it.
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
    /** Container for asynchronous cache sync operation */
    private CacheSyncTask cacheTask;
    
    /** Container object for the cache service */
    private AudioCacheService cacheService;
    
	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with the service's playback state, returning whether any record changed so the list can
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected final Boolean doInBackground(Void... params) {
			
			boolean changed = false;
			
			/* update any cached items with cached or online status */
			
			if (playlist != null && cacheService != null) {

				// With caching disabled, every downloaded record counts as missing and is cleared
				// below.
				boolean keepCached = CacheSettings.isEnabled();
				boolean autoQueue = CacheSettings.isQueueEnabled();
				
				if (service != null) {
					
					// When the service plays another list, AudioItem.empty() stands in as the
					// current item, so isSameAs matches no real track.
					boolean playingThisPlaylist = playlist.matches(service.getPlaylist());
					
					AudioItem currentItem = playingThisPlaylist ? service.getCurrentItem() : AudioItem.empty();
					
					int itemCount = playlist.size();
					
					for (int i = 0; i < itemCount; i++) {
						
						// Cancellation is checked once per item; onStop cancels the task with
						// interruption.
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {

							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							
							if (cacheService.containsItem(uri)) {
								
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								
								// A record marked downloaded survives only if caching is on and
								// its named file exists under the cache path; otherwise its
								// downloaded flag is cleared.
								if (cacheItem.downloaded) {
									
									boolean delete = true;
									
									boolean exists = keepCached && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheService.getPath(cacheItem.fileName)).exists();
									
									if (exists) {
										
										delete = false;
									}
									
									if (delete) {
										
										cacheService.setDownloaded(uri, false);
										
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									
									boolean exists = keepCached && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheService.getPath(cacheItem.fileName)).exists();
									
									if (exists) {
									
										cacheService.setDownloaded(uri, true);
									} else {
										
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheStatus status = cacheItem.status;
								
								// With auto-queue on, a queued item that is cacheable and not a
								// live stream is handed to the download queue.
								if (autoQueue && (status == CacheItem.CacheStatus.QUEUED)) {

									if (item.isCacheable() && !item.type.isLiveStream()) {

										cacheService.download(item.uri);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									
									if (!playingThisPlaylist || !isCurrent) {
										
										cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										
										changed = true;
									}
								}
							} // item exists
						   	
							// The current track's status is written from the service's state even
							// when the cache holds no record for it; a streaming service gives
							// STREAMING, a local one PLAYING.
							if (playingThisPlaylist && isCurrent) {

								if (service.isPlaying()) {
									
									if (service.isStreaming()) {
										
										cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									} else {

										cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									
									changed = true;
								} else if (service.isPaused()) {
									
									cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									
									changed = true;
								}
							}
						} // if item null

					} // for all items in playlist

				} else {
					
					// Without a bound service only the file-existence repairs run; no playback
					// markers are touched.
					int itemCount = playlist.size();
					
					for (int i = 0; i < itemCount; i++) {
						
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {

							String uri = item.uri;
							
							if (cacheService.containsItem(uri)) {
								
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								
								if (cacheItem.downloaded) {
									
									boolean delete = true;
									
									boolean exists = keepCached && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheService.getPath(cacheItem.fileName)).exists();
									
									if (exists) {
										
										delete = false;
									}
									
									if (delete) {
										
										cacheService.setDownloaded(uri, false);
										
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									
									boolean exists = keepCached && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheService.getPath(cacheItem.fileName)).exists();
									
									if (exists) {
									
										cacheService.setDownloaded(uri, true);
									} else {
										
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							} // item exists

						} // if item null
						
					} // for all items in playlist
					
				} // if service null
				
			} else if (playlist != null) {
				
				AudioCacheService cacheService = Audio553165.this.cacheService;
			}
			
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
			
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			
			// The adapter redraws only when something changed and the task was not cancelled,
			// since onPostExecute runs on the UI thread after the activity may have stopped.
			if (!isCancelled() && changed && recyclerView != null) {

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Toggled on every blink tick; its value before the toggle decides whether the time label is
	 * shown or hidden.
	 */
	private boolean blinkOn;
	/* toggles the current time text while playback is paused */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {

			if (currentTimeView != null) {

				if (blinkOn) {

					currentTimeView.setVisibility(View.VISIBLE);
				} else {

					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	}); 
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheServiceConnection cacheConnection;
	private boolean cacheBound;
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    @Override
    protected boolean isParentReachable() {
    	return parentHelper.isReachable(this, "material");
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		
		return getString(R.string.Audio553165_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		
		return "Audio";
	}
	
	/**
	 * Lower-casing "Audio" and adding the suffix yields "audio_event".
	 */
	private static String getAnalyticsEvent() {

		return ("Audio").toLowerCase() + "_event";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		
		return false;
	}
	
    @Override
    protected boolean isToolbarEnabled() {
        
        return true;
    }

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected and refreshList first has both a playlist and a service consumes it and
	 * resets it to -1 so it plays once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Resource id of the app name used in fallback share text, resolved once in onCreate.
	 */
	int appNameId = -1;
	
	/**
	 * Keeps the cache service and its bound state once connected; CacheSyncTask and the download
	 * context actions use it when present and fall back to service intents when not.
	 */
	private class CacheServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// The binder holds the service in its serviceReference; the cast depends on the cache
			// service returning a ServiceBinder.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			
			// The cache file is selected first, then the second file's records are merged and that
			// file deleted, on every connection.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio553165_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// The cacheService field keeps its last value; only the flag and connection object are
			// cleared.
			cacheBound = false;
			cacheConnection = null;
		}

	}

	/**
	 * Binds the activity to the AudioService and reconciles the two playlists as soon as the
	 * binder arrives.
	 */
	private class ServiceConnectionImpl implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// The service is taken from the binder's reference; the null checks below allow get()
			// to return nothing.
			service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// The controls are refreshed first so they reflect the service even before any
			// playlist is handed over.
			updatePlayerUi();

			if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && service != null) {
				Playlist currentPlaylist = service.getPlaylist();

				// A service with no list, or an empty one, adopts this activity's list.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					/* the service has no playlist yet, so give it this one */
					service.setPlaylist(playlist);
					service.errorCount = 0;
					service.setRestoring(false);
				} else {
					// When the service already holds a matching list, the activity adopts the
					// service's instance so both share one current index and state, and the
					// adapter is repointed to it.
					if (playlist.matches(currentPlaylist)) {
						playlist = currentPlaylist;
						/* just reset start position */
						service.errorCount = 0;
						service.setRestoring(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// An explicit autoplay track takes precedence over starting from the beginning;
				// both requests are cleared once acted on.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					
					autoPlayTrack = -1;
					startFromBeginning = false;

				} else if (startFromBeginning) {
					playTrack(0);
					startFromBeginning = false;
				}
			}

			// Icons are refreshed from preferences even when no playlist exists yet.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Only the flag is cleared; the service field keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnectionImpl();
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection();

	/**
	 * Hold a set-as-sound request across the permission dialog, the system write-settings screen
	 * and the permission callback; -1 means none. Codes 1, 2 and 3 mean ringtone, notification and
	 * alarm, matching the context-menu group ids.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrack = -1;

	/**
	 * With storage permission granted the request runs at once: for example request code 2 for
	 * track 4 starts SetRingtoneService with TYPE_NOTIFICATION and clears the pending pair.
	 * Otherwise the code is passed to requestPermissions and onRequestPermissionsResult finishes
	 * the job using pendingTrack.
	 */
	private void setTrackAsSound(int requestCode, int track) {
		
		pendingRequestCode = requestCode;
		pendingTrack = track;
		
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

	        // When the system says an explanation is due, the request goes through a confirmation
	        // dialog first; only OK proceeds, and every other outcome clears the pending pair.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            
	        	showConfirmDialog(getString(R.string.file_save_permission_request),
	        			new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							switch (which) {
							
							case DialogInterface.BUTTON_NEGATIVE:
								
								pendingRequestCode = -1;
								pendingTrack = -1;
								break;
								
							case DialogInterface.BUTTON_POSITIVE:
								
								// The pending code is reused as the permission request code so
								// onRequestPermissionsResult can map it back to a sound type.
								ActivityCompat.requestPermissions(Audio553165.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
								
							default:
								
								pendingRequestCode = -1;
								pendingTrack = -1;
								break;
							}
						}
					},
	        		new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {

							pendingRequestCode = -1;
							pendingTrack = -1;
						}
					});

	        } else {

	            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
	        }

	    } else {
	        
			switch (requestCode) {
	    	
			case 1:
	    		
	      		startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
	    		break;

	    	case 2:
	    		
	      		startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
	    		break;

	    	case 3:
	    		
	      		startSetRingtone(track, RingtoneManager.TYPE_ALARM);
	    		break;
	    	}
	    	
			// Request codes other than 1 to 3 start nothing but still clear the pending pair.
			pendingRequestCode = -1;
			pendingTrack = -1;
	    }
	}
	
	/**
	 * One listener handles both buttons and tells them apart by the which argument; dismissing the
	 * dialog reaches only the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
    	
        // Returning from the system write-settings screen, the result code is ignored and the
        // permission is checked again.
        case REQUEST_WRITE_SETTINGS:
        	
        	if (canWriteSettings()) {
        		
        		// resume confirmation and then selection
				if (pendingRequestCode != -1 && pendingTrack != -1) {
					
					// Resuming goes back through setTrackAsSound, so the storage permission is
					// still checked before the sound is set.
					setTrackAsSound(pendingRequestCode, pendingTrack);
				}
			} else {

				pendingRequestCode = -1;
				pendingTrack = -1;
        	}
            break;

        default:
        	
        	break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }	

	private boolean canWriteSettings() {

		// Before Android M the write-settings permission is granted at install time, so it always
		// counts as allowed there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the request, then asks the user to confirm before opening the system screen that
	 * grants write-settings access for this app's package.
	 */
	private void requestWriteSettings(int requestCode, int track) {

		pendingRequestCode = requestCode;
		pendingTrack = track;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						switch (which) {
						
						case DialogInterface.BUTTON_NEGATIVE:
							
							pendingRequestCode = -1;
							pendingTrack = -1;
							break;
							
						case DialogInterface.BUTTON_POSITIVE: {
							
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.cytetix.djremixoffline"));
							// The answer comes back to onActivityResult under
							// REQUEST_WRITE_SETTINGS.
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						}
							break;
							
						default:
							
							pendingRequestCode = -1;
							pendingTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
						pendingRequestCode = -1;
						pendingTrack = -1;
					}
				});
	}
	
    /**
     * Request codes 1 to 3 come from setTrackAsSound; a denial or an empty result array starts
     * nothing, and the pending pair is cleared for every code, including ones passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	
    	switch (requestCode) {
    	
    	case 1:
    	
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            
	        	startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	        
    	case 2:
    		
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			
    			startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
    		}
    		break;
    		
    	case 3:

    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

    			startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
    		}
    		break;

    	default:
    		
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		break;
	    }
    	
    	pendingRequestCode = -1;
    	pendingTrack = -1;
    }
    
	/**
	 * Only a device reporting PHONE_TYPE_NONE counts as unable to take a ringtone; a missing
	 * telephony service is treated as capable.
	 */
	private boolean isPhoneCapable() {

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid track index, not a live
	 * stream, and phone capability for the ringtone type; each failure shows a toast and stops. On
	 * success SetRingtoneService receives the item, the playlist folder and the sound type, and
	 * its result is broadcast to SetRingtoneReceiver.
	 */
	private void startSetRingtone(int track, int type) {
		
		String state = Environment.getExternalStorageState();
		// A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it fails this test as well.
		boolean storageWritable = Environment.MEDIA_MOUNTED.equals(state);
	
		if (storageWritable) {
	
			if (playlist != null) {
	
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
	
				if (item != null) {
					
					if (item.type.isLiveStream()) {
						
						// The type comes from RingtoneManager constants here; getSoundTypeName
						// throws for anything else.
						String typeStr = getSoundTypeName(type);
	
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
						
						return;
					}
					
					if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						
						return;
					}
	
					Intent intent = new Intent(this, SetRingtoneService.class);
	
					intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_TYPE", type);
	
					startService(intent);
				} else {
					
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
	
		} else {
			
			String typeStr = getSoundTypeName(type);
	
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist index is moved first so the service receives the chosen position; the service
	 * is commanded only when the adapter has an item there and the service is bound, otherwise
	 * only the local index moves.
	 */
	private void playTrack(int track) {

		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
			
		// recyclerView is assigned in onCreate and must exist before any track is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		AudioItem current = adapter != null ? (AudioItem) adapter.getItem(track) : null;

		if (current != null && service != null) {
			
			service.setPlaylist(playlist);
			service.errorCount = 0;
			service.setRestoring(false);
			
			// Sent with startService so playback keeps running after the activity unbinds; the
			// track index rides in an extra.
			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());

			intent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", track);

			startService(intent);
			
			// Forgetting the title view lets the next updatePlayerUi take the service's
			// now-playing text for the new track.
			trackTitleView = null;

			// When not yet bound, the same play intent is used to bind, and onServiceConnected
			// refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

			} else {
				updatePlayerUi();
			}
		}
	}
	
    /**
     * Play and pause buttons are mutually exclusive; a service playing some other list shows the
     * play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

    	isPlaying = isPlaying && isPlayingThisPlaylist();
    	
    	if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

    	if (playButton != null) {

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
    
    /**
     * The seek bar is looked up on each call because onStop forgets it. Without a service playing
     * this list everything resets to placeholders; otherwise the bar, times and title follow the
     * service, and the bar accepts user seeks.
     */
    private void updatePlayerUi() {

    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {

    		if (service == null || !isPlayingThisPlaylist()) {

    			seekBar.setEnabled(false);
    			seekBar.setProgress(0);

    			updatePlayPauseButtons(false);

    			setCurrentTimeText("0:00");
    			setTotalTimeText("0:00");
    			setTrackTitle(getString(R.string.no_track));

    			stopBlink();

    			// The list redraws so rows drop any now-playing marking.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				
    				adapter.notifyDataSetChanged();
    			}

    		} else {

    			seekBar.setEnabled(true);

    			String time;

    			// Duration and position are read only once the service reports its media prepared;
    			// before that the bar stays at zero.
    			if (service.isPrepared()) {

    				seekBar.setMax(service.getDuration());

    				// The title is replaced only when it was never set or still shows the no_track
    				// placeholder, so error text or stream titles from broadcasts survive a
    				// refresh.
    				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

    					setTrackTitle(service.getNowPlayingText());
    				}

    				int current = service.getCurrentPosition();

    				if (current != -1) {

    					seekBar.setProgress(current);
    					time = TimeFormatter.format(current);

    				} else {
    					seekBar.setProgress(0);
    					time = "0:00";
    				}

    				setCurrentTimeText(time);

    				int total = service.getDuration();

    				// A duration of -1 means unknown and shows "0:00".
    				time = total != -1 ? TimeFormatter.format(total) : "0:00";

    				setTotalTimeText(time);

    				// Starts the once-a-second updater; it stops itself when playback stops.
    				if (service.isPlaying()) {
    					seekBar.postDelayed(seekUpdater, DateUtils.SECOND_IN_MILLIS);
    				}

    			} else {

    				seekBar.setProgress(0);
    			}

    			// The listener is replaced on each refresh; progress changes not made by the user
    			// come from the updater or broadcasts and are ignored.
    			seekBar.setOnSeekBarChangeListener(
    					new SeekBar.OnSeekBarChangeListener() {

    						@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    							if (fromUser && service != null) {

    								// Dragging while the service plays another list moves only the
    								// label, not that list's playback.
    								if (isPlayingThisPlaylist()) {

    									service.seekTo(progress);
    								}
    								setCurrentTimeText(TimeFormatter.format(progress));
    							} 
    							// ignore otherwise, since it may be from service notification
    						}

    						@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
    						}

    						@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
    						}
    					}
    					);				

    			updatePlayPauseButtons(service.isPlaying());
    		}
    	}
    }

    private boolean isPlayingThisPlaylist( ) {
    	
    	// Both must exist and the service's list must match the local one; matches is also what
    	// decides when to accept a new list elsewhere.
    	return service != null && playlist != null && playlist.matches(service.getPlaylist());
    }

	/**
	 * Indicates whether the service is currently binding. This is set to true
	 * before the service connection is bound, and to false when the service is
	 * unbound in {@link #onStop()}.
	 */
	private boolean serviceBinding;

	/**
	 * False for null and for the stream URL whose page last failed to fetch, which then skips the
	 * fetch and shows empty metadata.
	 */
	private boolean isNewHtml(String uri) {
		
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Saved and restored with instance state under its own key.
	 */
	volatile String lastBadHtml; 

	private boolean cachedFileExists(String path) {

		// Needs a connected cache service and a non-empty file name, resolved under the cache
		// path.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	/* Hands the loaded playlist to the service, keeping the service's current track selected */
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (service != null && newPlaylist != null) {

			Playlist servicePlaylist = service.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.prepareMerge();

				if (!servicePlaylist.sameAs(playlist)) {

					if (!servicePlaylist.matches(newPlaylist)) {

						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {

						AudioItem currentItem = service.getCurrentItem();

						if (currentItem != null) {

							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {

								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {

							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {

						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list carries the service's playback state, which saveListState later
				// persists.
				newPlaylist.playerState = service.getState();
			}

			service.setPlaylist(newPlaylist);
			service.errorCount = 0;
		}
	}
	
	/**
	 * Stores the first fully visible row, 0 when none is, in this activity's private preferences
	 * along with the player state and current track; refreshList scrolls back to that row.
	 */
	private void saveListState() {
		
    	if (layoutManager != null) {

    		int top = layoutManager.findFirstCompletelyVisibleItemPosition();
    	
			if (top == RecyclerView.NO_POSITION) {

				top = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {

				SharedPreferences.Editor ed = prefs.edit();
				
				if (ed != null) {

					ed.putInt("listIndex", top);
					
					if (playlist != null) {
						
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					ed.commit();
				}
			}
    	}
	}
	
	private static boolean sharedFlag = true;

    /**
     * Read once from the default display in onCreate.
     */
    private int rotation = -1;
	
    /**
     * Replaced by applyThemeColors once the theme or toolbar colour is known.
     */
    private int iconColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF, toolbarColor;

	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags decide which context-menu entries appear and are checked again when an entry is
	 * chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	
	/**
	 * The track whose info is being fetched and the task doing it; set in onPrepareDialog, cleared
	 * when the fetch ends or is cancelled, and pendingItem is saved so a recreated screen can
	 * restart the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	@Override
	public void onItemClick(int position) {

		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * True while the track-info dialog is up; cleared by its OK button or cancel and saved in
	 * instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected decodes; the track-info entry appears only for a real item and the
	 * ringtone entry only on a phone-capable device.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);

			} else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {

				if (isPhoneCapable()) {

					menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {

				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {

				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {

				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track index put there by onCreateContextMenu.
		int trackIndex = item.getItemId();

		if (trackIndex == -1) {

			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Group 6 stores the track and shows the progress dialog; onPrepareDialog then starts the
		// fetch from pendingItem.
		if (groupId == 6) {

			if (playlist != null) {

				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {

					track.type.isLiveStream();
					pendingItem = track;
					showDialog(DIALOG_GETTING_INFO);
				}
			}

			return true;
		}

		boolean trackStarted = false;

		// Groups 1 to 3 set the track as a sound, first asking for write-settings access where the
		// system requires it; group 4 shares text; groups 11 to 19 act on the track's cached
		// download or on playback.
		switch (groupId) {

		case 1:

			if (ringtoneEnabled) {

				if (canWriteSettings()) {

					setTrackAsSound(1, trackIndex);
				} else {

					requestWriteSettings(1, trackIndex);
				}
				return true;
			}
			break;

		case 2:

			if (notificationEnabled) {

				if (canWriteSettings()) {

					setTrackAsSound(2, trackIndex);
				} else {

					requestWriteSettings(2, trackIndex);
				}
				return true;
			}
			break;

		case 3:

			if (alarmEnabled) {

				if (canWriteSettings()) {

					setTrackAsSound(3, trackIndex);
				} else {

					requestWriteSettings(3, trackIndex);
				}
				return true;
			}
			break;

		case 4:

			if (shareEnabled) {

				Intent intent = null;

				if (playlist != null) {

					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {

						String listen = getListeningText(track);

						// An empty listening text falls back to one naming the app.
						if (listen.length() == 0) {

							listen = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listen);
					} else {

						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {

					startActivity(intent);
					return true;
				}
			}
			break;

		case 11:

			/* download the track and play it when done */
			if (playlist != null) {

				AudioItem track = playlist.getItem(trackIndex);
				if (track != null && track.isCacheable() && !track.type.isLiveStream()) {

					// Each PendingIntent gets a fresh request code so it is not merged with an
					// earlier one built from an equal intent.
					int requestCode = RequestCodes.next();
					Playlist currentList = playlist;
					String title = track.title;

					Intent playIntent = new Intent("com.cytetix.djremixoffline.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
					if (currentList != null) {

						playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_ID", currentList.id);
					}
					// The play intent carries the playlist id, the manager's action prefix and a
					// pending load intent, so the service can reload this playlist before it
					// plays.
					playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio553165_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {

						playIntent.putExtra("com.cytetix.djremixoffline.extra.TITLE", title);
					}

					Intent loadIntent = Audio553165_PlaylistManager.createLoadIntent(this, "Audio553165_playlist.json");
					playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (autoplayIntent != null) {

						// A connected cache service takes the download directly; otherwise the
						// cache service is started with a DOWNLOAD intent carrying the autoplay
						// intent.
						if (cacheService != null) {

							cacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
						} else {

							Intent downloadIntent = new Intent("com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}

						trackStarted = true;
						break;
					}

					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;

		case 12:

			// Group 12 downloads without autoplay, through the connected cache service or an
			// intent.
			if (playlist != null) {

				AudioItem track = playlist.getItem(trackIndex);
				if (track != null && track.isCacheable() && !track.type.isLiveStream()) {

					if (cacheService != null) {

						cacheService.download(track.uri);
						return true;
					}

					Intent downloadIntent = new Intent("com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", track.uri);
					downloadIntent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;

		case 13:

			// Group 13 cancels a download only when the cache service is connected.
			if (playlist != null && cacheService != null) {

				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {

					cacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;

		case 14:
		case 15:

			// Groups 14 and 15 both play the track.
			playTrack(trackIndex);
			trackStarted = true;
			break;

		case 16:

			// Pause (16) and stop (17) act only when the track is the current one of the list the
			// service is playing.
			if (service != null && playlist != null && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

				service.errorCount = 0;
				service.setRestoring(false);
				startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				return true;
			}
			break;

		case 17:

			if (service != null && playlist != null && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

				service.errorCount = 0;
				service.setRestoring(false);
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				return true;
			}
			break;

		case 18:

			/* rewind the track to its beginning */
			if (service != null && playlist != null) {

				boolean changed = false;

				if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

					service.errorCount = 0;
					service.setRestoring(false);
					service.seekTo(0);

					if (cacheService != null) {

						cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
					}
					changed = true;
				} else if (cacheService != null) {

					cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
					changed = true;
				}

				if (changed) {

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {

						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		case 19:

			// Group 19 deletes the cached file, through the connected cache service or a DELETE
			// intent.
			if (playlist != null) {

				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {

					if (cacheService != null) {

						cacheService.deleteCachedFile(track.uri);
						return true;
					}

					Intent deleteIntent = new Intent("com.cytetix.djremixoffline.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", track.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;

		default:

			return super.onContextItemSelected(item);
		}

		if (trackStarted) {

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker(); 

	/**
	 * Share is pinned as an action or removed; the refresh entry exists only when refreshNeeded is
	 * set, and a refresh progress requested before the menu existed is shown now that its item is
	 * known.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
        	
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
        
        if (refreshNeeded) {
        	
        	refreshItem = menu.findItem(R.id.refresh);

        	if (progressShowing) {

        		showRefreshProgress();
        	} 
        } else {
            
        	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
	}	

	/**
	 * Example: a saved ONE_TRACK mode checks repeat_mode_single; any mode other than ONE_TRACK and
	 * ALL_TRACKS checks repeat_mode_off, and shuffle is checked off only for SEQUENTIAL.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {

			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {

				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {

					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {

			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {

				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				switch (repeatMode) {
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

	/**
	 * Entries that leave handled false are passed on to the base class after any local work.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		
		boolean handled = true;

		switch (id) {

		case R.id.goto_current_track: {

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

		}

			break;

		case R.id.share:

			String listen = "";
			
			// A prepared service's now-playing text is shared, followed after a space by the
			// current item's URI when it is shareable; without a prepared service the local list's
			// current track is described by getListeningText.
			if (service != null && service.isPrepared()) {
				
				String title = service.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					
					listen = getString(R.string.listening_to, title);
				}
					
				AudioItem currentItem = service.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					
					if (listen.length() > 0) {
						
						listen += " ";
					}
					
					listen += currentItem.uri;
				}
			} else {

				if (playlist != null && playlist.getCurrentIndex() != -1) {
					
					// share the playlist's current track
					listen = getListeningText(playlist.getCurrentItem());
				}
			}
			
			// With nothing to share, the text names the app instead.
			if (listen.length() == 0) {
				
				listen = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listen);
			startActivity(intent);

			break;

		case R.id.stop:

			if (service != null) {

				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}

			break;

		// The scroll position is saved before the list is rebuilt so refreshList can restore it.
		case R.id.refresh:

			saveListState();
			
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();

			break;

		// Shuffle entries change the mode and still fall through to the base class.
		case R.id.shuffle_mode_on: {

			Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
			
			setShuffleMode(shuffle, null);
		}
		
			handled = false;
			break;

		case R.id.shuffle_mode_off: {

			Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			
			setShuffleMode(shuffle, null);
		}
		
			handled = false;
			break;

		case R.id.repeat_mode_off: {

			if (playlist != null) {

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				
				setRepeatMode(repeat, null);
			} else {

				// Without a playlist the repeat entries are left to the base class.
				handled = false;
			}
		}

			break;

		case R.id.repeat_mode_single: {

			if (playlist != null) {

				Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
				
				setRepeatMode(repeat, null);
			} else {

				handled = false;
			}
		}

			break;

		case R.id.repeat_mode_all: {

			if (playlist != null) {

				Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
				
				setRepeatMode(repeat, null);
			} else {

				handled = false;
			}
		}

			break;

		default:

			handled = false;
			break;
		}

		if (!handled) {

			if (super.onOptionsItemSelected(item)) {

				return true;

			} else {

				return false;
			}
		}
		
		return true;
	}

	/**
	 * One toast is reused so quick mode changes replace its text rather than queue new toasts.
	 */
	private Toast toast = null;
	/**
	 * True if the refresh progress should be shown as soon as the refresh
	 * action is available in the options menu.
	 */
	private boolean progressShowing;
	/**
	 * Set in onCreateOptionsMenu and null when the refresh entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * True when the playlist can be expanded from resources; saved so a recreated screen keeps its
	 * refresh entry.
	 */
	private boolean refreshNeeded;

	/**
	 * Builds the share text from an item. Example: title "A", album "B", year "C" gives "A (B,
	 * C)". Artist "D" alone gives "A (D)". The URI is appended after a space when the item shows
	 * it. An untitled item gives its URI alone, and a null item gives empty text. A non-empty
	 * result is wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem item) {
		
		String listenText = "";
		
		if (item != null) {
			
			String title = item.title;

			if (title != null && title.length() > 0) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {

					title += " (";

					if (hasAlbum) {
						
						title += album;

						if (hasArtist) {

							title += ", " + artist;
						}

						if (hasYear) {

							title += ", " + year;
						}
					} else if (hasArtist) {
						
						title += artist;
						
						if (hasYear) {
							
							title += ", " + year;
						}
					} else {
						
						title += year;
					}

					title += ")";
				}
				
				if (item.hasShareableUri()) {
					
					// The title is non-empty on this path, so the URI is always separated by a
					// space.
					listenText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {

					listenText = title;
				}
			} else {
					
				if (item.uri != null && item.uri.length() > 0) {
					
					listenText = item.uri;
				}
			}
		}
		
		return listenText.length() > 0 ? getString(R.string.listening_to, listenText) : listenText;
	}
	
    /**
     * Publishes an empty playlist shell with this list's id, modes and owner class as the
     * manager's current list, then asks the manager to fill it from the four track resource arrays
     * and save the result; progress shows until an EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {

		Intent intent = new Intent("com.cytetix.djremixoffline.Audio553165.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553165_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.id = "Audio553165/playlist_985886_766788_553165";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Playlist list = builder.build();
		
		Audio553165_PlaylistManager.setCurrentPlaylist(list);
		
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553165_track_files);
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553165_track_titles);
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553165_track_descriptions);
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553165_track_types);
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio553165_playlist.json");
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
    }

    /**
     * Before the options menu exists there is no refresh item, so the request is remembered in
     * progressShowing and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {

    	boolean pending;

    	if (refreshItem != null) {

    		MenuItemCompat.expandActionView(refreshItem);
    		pending = false;
    	} else {

    		/* show it once the refresh action exists */
    		pending = true;
    	}

    	progressShowing = pending;
    }

    /**
     * Also clears any remembered request, so a later menu creation does not show stale progress.
     */
    private void hideRefreshProgress() {

    	if (refreshItem != null) {

    		MenuItemCompat.collapseActionView(refreshItem);
    	}

    	progressShowing = false;
    }
	
	/**
	 * Active repeat modes are tinted with iconColor, OFF with inactiveColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {

		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (indicator != null) {

			switch (mode) {
			
			case ALL_TRACKS:
				
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
	            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	
				break;
	
			case ONE_TRACK:
	
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	
	            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
	
			case OFF:
	
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	
				break;
				
			default:
				
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	
				return;
			}
		}
	}
	
	/**
	 * The mode goes to the service and the local list, the icon, the REPEAT_MODE preference that
	 * getRepeatMode reads back, and a toast when status text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String newStatus) {

		if (service != null) {
			
			service.setRepeatMode(repeat);
		}

		if (playlist != null) {
			
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);		
		
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				
				ed.putString("REPEAT_MODE", repeat.name());
				ed.commit();
			}
		}

		if (newStatus != null && newStatus.length() > 0) {
			
			showToast(newStatus);
		}
	}

	/**
	 * SHUFFLE only retints the current drawable; the other modes reset the drawable and tint it
	 * inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (indicator != null) {
			
			switch (mode) {

			case SEQUENTIAL:
				
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	
				break;
	
			case SHUFFLE:
	
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	
				break;
	
			default:
				
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String newStatus) {

		// Choosing SHUFFLE reshuffles the local list each time, even if it was already shuffled.
		if (playlist != null) {

			playlist.shuffleMode = shuffle;
			
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				
				playlist.shuffle();
			}
		}

		Playlist serviceList = service != null ? service.getPlaylist() : null;
		
		if (serviceList != null) {
			
			serviceList.shuffleMode = shuffle;

			// The service's list is reshuffled only when there is no local list or
			// serviceList.hasSameOrder(playlist) is false.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(shuffle);		
		
		// The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back.
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				
				ed.putString("PLAYLIST_MODE", shuffle.name());
				ed.commit();
			}
		}

		if (newStatus != null && newStatus.length() > 0) {
			
			showToast(newStatus);
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {

		if (text != null && text.length() > 0) {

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
	 * A named preference file, unlike getPreferences in saveListState, which is private to this
	 * activity class.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.cytetix.djremixoffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the saved mode, defaulting to SEQUENTIAL; valueOf throws if the stored name is not a
	 * ShuffleMode constant. Only when preferences are unavailable does it fall back to the local
	 * list, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		SharedPreferences prefs = getPrefs();		
		Playlist.ShuffleMode shuffle = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if (shuffle == null) {
			
			if (playlist != null) {
				
				shuffle = playlist.shuffleMode;
			} else {
				
				shuffle = service != null ? service.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffle;
	}
	
	/**
	 * Same lookup for repeat, defaulting to OFF under REPEAT_MODE.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		SharedPreferences prefs = getPrefs();		
		Playlist.RepeatMode repeat = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

		if (repeat == null) {
			
			if (playlist != null) {
				
				repeat = playlist.repeatMode;
			} else {
				
				repeat = service != null ? service.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}
		
		return repeat;
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			
			currentTimeView.setText(text);
		}
	}

	private void startBlink() {

		if (blinkTimer != null) {

			blinkTimer.start();
		}
	}

	/**
	 * The timer is stopped only once the time label has been found, and the label is forced
	 * visible so a blink cannot leave it hidden.
	 */
	private void stopBlink() {

		if (blinkTimer != null && currentTimeView != null) {

			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
    public void onBackPressed() {

    	super.onBackPressed();
    }

	/**
	 * statusText is updated even when the view is missing, so the saved state keeps the title.
	 */
	private void setTrackTitle(String title) {

		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {

		int typeId;
		
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            
        	typeId = R.string.ringtone;
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            
        	typeId = R.string.notification_sound;
            break;
            
        case RingtoneManager.TYPE_ALARM:
            
        	typeId = R.string.alarm_sound;
            break;
        
        default:
            
        	throw new IllegalArgumentException("Invalid type: " + type);
        }
		
		return getString(typeId);
	}

	/**
	 * A colour of -1 means use the toolbar theme's accent; with no toolbar theme iconColor keeps
	 * its previous value. The inactive tint goes on the shuffle and repeat indicators, the icon
	 * colour on the other controls and text.
	 */
	private void applyThemeColors(int color) {

		if (color == -1) {

			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {

				color = ThemeUtils.getAccentColor(ThemeUtils.getThemeValues(this, themeId));
				iconColor = color;
			}
		} else {

			iconColor = color;
		}

		// inactiveColor defaults to iconColor and is replaced by the theme's subtitle colour when a
		// toolbar theme exists.
		inactiveColor = iconColor;

		int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {

			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeValues(this, themeId), iconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(iconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(iconColor);
		}
	}

	/**
	 * A toolbar colour of -1 leaves the controls' background untouched; the text colour is always
	 * passed on, where -1 selects the theme accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {

		if (color != -1) {

			toolbarColor = color;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {

				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public AudioServiceReceiver() {
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {

				if ("com.cytetix.djremixoffline.broadcast.STATE_CHANGED".equals(action)) {

					String newState = intent.getStringExtra("com.cytetix.djremixoffline.extra.STATE");
					intent.getIntExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);

					// The state extra must name a PlaybackState constant; valueOf throws on a
					// missing or unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);

					switch (state) {

					case Playing:
						
						// The full refresh also restarts the seek updater, which stopped when
						// playback paused.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						
						break;
					case Paused:
						
						updatePlayPauseButtons(false);
						startBlink();
						
						break;
					case Preparing:
						
						if (service != null) {
							setTrackTitle(service.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					// A real title is blanked on stop, while the no_track placeholder stays.
					case Stopped:

						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

							setTrackTitle("");
						}
						break;
					default:
						
						break;
					}

					// After any state change the list redraws so row markers follow the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						
						adapter.notifyDataSetChanged();
					}

				} else if ("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {

						int position = intent.getIntExtra("com.cytetix.djremixoffline.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);

						setCurrentTimeText(time);
					}

				} else if ("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String nowPlayingText = intent.getStringExtra("com.cytetix.djremixoffline.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no_track placeholder; a real text arriving while
					// the service is stopped and a real title is shown becomes blank.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						
						nowPlayingText = getString(R.string.no_track);
					} else if (service != null && service.getState() == AudioService.PlaybackState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {

						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);

				} else if ("com.cytetix.djremixoffline.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.cytetix.djremixoffline.broadcast.ERROR".equals(action)) {

					String errorMessage = intent.getStringExtra("com.cytetix.djremixoffline.extra.ERROR_MESSAGE");

					if (errorMessage != null) {

						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/* Receiver for communications with AudioService */
	private AudioServiceReceiver serviceReceiver;

	/**
	 * The manager is given the list through its static slot before the service starts, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.cytetix.djremixoffline.Audio553165.PlaylistManager.action.SAVE", null, this, Audio553165_PlaylistManager.class);

		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio553165_playlist.json");

		Audio553165_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * True if the playlist is expandable. This flag is used to determine
	 * whether onStop() needs to save the playlist.
	 */
	private boolean playlistExpandable;
	
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	
	/**
	 * Managed dialogs are created once per id and refilled in onPrepareDialog on every show;
	 * removeDialog forces a fresh one. The inflated info view is kept in infoView for
	 * onPrepareDialog and onSaveInstanceState.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		
        switch(id) {
        
        case DIALOG_TRACK_INFO:
        	
			LayoutInflater factory = LayoutInflater.from(this);
			View view = factory.inflate(R.layout.audio_track_info, null);
			infoView = view;
			
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(view)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {

									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

							showingTrackInfo = false;
						}
					}).create();
        	
            return dialog;
            
        case DIALOG_GETTING_INFO:
        	
        	ProgressDialog progress = new ProgressDialog(this);

        	progress.setMessage(getString(R.string.getting_track_info));
        	progress.setIndeterminate(true);
        	// Cancelling the spinner cancels the fetch and removes the dialog so the next request
        	// builds a new one.
        	progress.setOnCancelListener(
        			new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {

							if (pendingTask != null) {
         	        		pendingTask.cancel(true);
         	        		pendingTask = null;
         	        		pendingItem = null;

         	        		Audio553165.this.removeDialog(DIALOG_GETTING_INFO);
       	        		}
						}
        			});
        	
        	dialog = progress;
        	
        	return dialog;
        
        }

        return super.onCreateDialog(id);
    }

	/**
	 * For the track-info dialog each section is shown with its text or hidden when empty; when the
	 * description is shown, the saved scroll offset is restored after layout via post.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {

			if (showingTrackInfo && infoView != null) {

				TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
				if (titleText != null) {

					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						/* restore the saved scroll position */
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_GETTING_INFO) {

			// For a live stream the status page is fetched unless its URL failed before, in which
			// case the dialog opens with empty metadata; other tracks read tags from a packaged
			// asset or, failing that path, from their URI.
			final AudioItem item = pendingItem;

			if (item != null) {

				if (item.type.isLiveStream()) {

					if (isNewHtml(item.uri)) {

						pendingItem = item;

						HtmlLoaderTask task = new HtmlLoaderTask(new StreamInfoListener(this, item));
						pendingTask = task;
						task.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				pendingItem = item;

				TagsCallback callback = new TagsInfoCallback(this, item);

				if (item.isAsset()) {

					AssetInfoTask task = new AssetInfoTask(callback);
					pendingTask = task;

					try {
						String uri = item.uri;
						// The playlist is null while a recreated screen loads it again; its folder is its id.
						String folder = playlist != null ? playlist.folder : "Audio553165/playlist_985886_766788_553165";
						// Example: folder "F" and uri "a.mp3" give "F/a.mp3"; an empty folder
						// leaves the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {

						// An asset that cannot be opened still shows the dialog with title and
						// description, posted to run after this call returns.
						e.printStackTrace();

						pendingTask = null;
						pendingItem = null;

						if (handler != null) {

							handler.post(new InfoFallbackRunnable(this, item));
						}
						return;
					}
				}

				RemoteMetadataTask task = new RemoteMetadataTask(callback);
				pendingTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no pending item the spinner is removed and a toast tells that no info can be
			// fetched. This is posted so it runs after the current showDialog call completes.
			if (handler != null) {

				handler.post(new InfoErrorRunnable(this));
			}
		}
	}

	/**
	 * The empty-metadata sentinel is compared by identity; real metadata adds the stream title
	 * after a blank line and builds a five-line status, listeners, peak, maximum and bitrate
	 * block.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {

		String shoutcast;

		if (metadata != null && metadata != TrackMetadata.empty()) {

			String newline = System.getProperty("line.separator");

			infoTitle = metadata.getStreamTitle().length() > 0
					? item.title + newline + newline + metadata.getStreamTitle() : item.title;

			shoutcast = new StringBuilder()
					.append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {

			infoTitle = item.title;
			shoutcast = "";
		}

		infoShoutcast = shoutcast;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Pending state is cleared at once; the dialog swap is posted to the main handler because this
	 * is called from the page task's listener.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

		pendingTask = null;
		pendingItem = null;

		if (handler != null) {

			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_GETTING_INFO);
					setTrackInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forwards a live stream's page result for one item to the activity.
	 */
	static final class StreamInfoListener implements HtmlLoaderTask.DownloadListener
	{
		final Audio553165 audio;
		final AudioItem item;

		StreamInfoListener(Audio553165 activity, AudioItem audioItem)	{
			audio = activity;
			item = audioItem;
		}

		@Override
		public final void onSuccess(TrackMetadata result) {
			audio.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String html, int statusCode) {
			// Only codes -1 and -3 keep the stream's url (the "html" argument), so it is not
			// fetched again. Other codes are ignored.
			switch (statusCode) {
			case HtmlLoaderTask.ERROR_NOT_STATUS_PAGE:
			case HtmlLoaderTask.ERROR_HTTP_STATUS:
				audio.lastBadHtml = html;
				break;
			}
			// Nothing could be fetched: the fetch is over, the progress dialog goes and a toast
			// says so.
			audio.pendingTask = null;
			audio.pendingItem = null;
			new InfoErrorRunnable(audio).run();
		}
	}

	/**
	 * Shows the track info dialog with the artist, album and year read from the file's tags.
	 */
	static final class TagsInfoCallback implements TagsCallback
	{
		final Audio553165 audio;
		final AudioItem item;

		TagsInfoCallback(Audio553165 activity, AudioItem audioItem)
		{
			audio = activity;
			item = audioItem;
		}

		@Override
		public final void onTagsLoaded(TrackInfo info)
		{
			audio.removeDialog(DIALOG_GETTING_INFO);
			audio.pendingTask = null;
			audio.pendingItem = null;

			audio.infoTitle = item.title;

			// Without tag info the artist, album and year are empty, so onPrepareDialog hides
			// those sections.
			if (info != null) {
				audio.infoArtist = info.artist;
				audio.infoAlbum = info.album;
				audio.infoYear = info.year;

			} else {
				audio.infoArtist = "";
				audio.infoAlbum = "";
				audio.infoYear = "";
			}

			audio.infoShoutcast = "";
			audio.infoDescription = item.description;

			audio.showingTrackInfo = true;
			audio.infoScrollY = 0;
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Shows the track info dialog with only the item's title and description (the asset could
	 * not be opened).
	 */
	static final class InfoFallbackRunnable implements Runnable
	{
		final Audio553165 audio;
		final AudioItem item;

		InfoFallbackRunnable(Audio553165 activity, AudioItem audioItem) {
			audio = activity;
			item = audioItem;
		}

		@Override
		public final void run()	{
			audio.removeDialog(DIALOG_GETTING_INFO);
			audio.pendingTask = null;
			audio.pendingItem = null;
			audio.infoScrollY = 0;
			audio.infoTitle = item.title;

			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
			audio.infoShoutcast = "";
			audio.infoDescription = item.description;
			audio.showingTrackInfo = true;
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Removes the progress dialog and tells that no track info can be fetched.
	 */
	static final class InfoErrorRunnable implements Runnable
	{
		final Audio553165 audio;

		InfoErrorRunnable(Audio553165 activity) {
			audio = activity;
		}

		@Override
		public final void run()	{
			audio.removeDialog(DIALOG_GETTING_INFO);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Request code for the system write-settings screen, kept apart from the permission codes 1 to
	 * 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Local broadcasts reach only receivers inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Sets up the controls and list, restores the saved dialog and title state, then starts
	 * loading the playlist unless the manager is already busy with it.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Audio553165_activity_title);
        
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			
			View musicControls = stub.inflate();
			if (musicControls == null) {
				
				stub.setVisibility(View.GONE);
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			
			repeatIndicator.setOnClickListener(this);
		}
		// The list must exist in the layout; several methods read its adapter without a null
		// check.
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		this.recyclerView = recyclerView;
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		this.layoutManager = layoutManager;
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameId == -1) {
			
			appNameId = AppNameResolver.getAppNameId(this);
		}

		boolean trackInfoPending;
		
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	
			// A saved pendingItem means an info fetch was running; it is restarted when the
			// progress dialog is shown again.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// trackInfoPending here is true when a track-info fetch was in progress at save time.
			trackInfoPending = pendingItem != null;
			
	    	infoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	infoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	infoYear = savedInstanceState.getString("TrackInfoYear");
	    	infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {

				setTrackTitle(statusText);
			}

			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();

		if (intent != null) {
			
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		startFromBeginning = false;
		
		/* Load the saved playlist, or build it from the track resources */
		if (!Audio553165_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio553165_track_types, R.array.Audio553165_track_files);
			
			if (playlistExpandable) {

				refreshNeeded = true;

				long maxAge;
				
				// A one-day max age is passed normally, and 0 when a track-info dialog is open or
				// pending.
				if (!trackInfoPending && !showingTrackInfo) {
					
					maxAge = DateUtils.DAY_IN_MILLIS;
				} else {
					
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else {
			
	            // A list that cannot be expanded is built at once from the resource arrays and
	            // shown directly.
	            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	
	            builder.id = "Audio553165/playlist_985886_766788_553165";
	            builder = builder.addTracks(this,
	                    R.array.Audio553165_track_files, R.array.Audio553165_track_titles, R.array.Audio553165_track_descriptions,
	                    R.array.Audio553165_track_types);
	            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
	            builder.shuffleMode = getShuffleMode();
	            builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();
				
	   			refreshList();
			}
			
		} else {
			
		    // On a recreated screen the restored flags are kept; only a fresh start computes them.
		    if (savedInstanceState == null) {

		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio553165_track_types, R.array.Audio553165_track_files);
		        refreshNeeded = playlistExpandable;
			}

			if (Audio553165_PlaylistManager.isExpanding(this)) {
			
				// An expansion already running shows its progress again.
				showRefreshProgress();
			}
		}
        
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.setUpAd(this, adLayout);
	
    	Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		
    		rotation = display.getRotation();
    	}
    	
		applyThemeColors(-1);
    }

   	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
   
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.setUpAd(this, adLayout);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onResume() {
	
	    super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Saving here means the list position survives both leaving the screen and recreation.
		saveListState();

		retained = false;
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// On return, an expandable list is refreshed from the manager's stored status: EXPANDED
		// rebuilds it from resources, SAVED reloads the saved file.
		if (playlistExpandable) {

			AdHelper.reset();

			PlaylistStatus status = Audio553165_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {

				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    /**
     * Asks the manager to load the saved file, rejecting it when older than maxAge; the answer
     * arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
    	
		Intent intent = new Intent("com.cytetix.djremixoffline.Audio553165.PlaylistManager.action.LOAD", null, this, Audio553165_PlaylistManager.class);
		
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio553165_playlist.json");

		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	
		startService(intent);
    }
    
    /**
     * The adapter is created on the first call and repointed afterwards; the saved row is scrolled
     * to, and a pending autoplay or start request plays only when the service is stopped, or
     * paused on another list.
     */
    private void refreshList() {
    	
    	if (recyclerView == null) {
    		
    		return;
    	}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553165);
			
			recyclerView.setAdapter(adapter);
		} else {
		
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {

			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && service != null) {
			
			if (autoPlayTrack >= 0) {
				
				startFromBeginning = false;
						
				boolean playlistsMatch = playlist.matches(service.getPlaylist());
				
				// Reads as isStopped() || (isPaused() && !playlistsMatch). A paused service already
				// on this list does not start the track.
				if (service.isStopped() || service.isPaused() && !playlistsMatch) {
					
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				
			} else if (startFromBeginning) {

				boolean playlistsMatch = playlist.matches(service.getPlaylist());

				if (service.isStopped() || service.isPaused() && !playlistsMatch) {
					
					playTrack(0);
				}
				
				startFromBeginning = false;
			}
		}
    }
    
	/**
	 * Previous and next go to the service only while it plays this list; otherwise they move the
	 * local index and redraw. Play hands the local list to the service and starts at its current
	 * index, or 0 without a list.
	 */
	public void onClick(View v) {
		
		if (v != null) {

			switch (v.getId()) {
			
			case R.id.pause:

				if (service != null) {

					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
				
				break;
			case R.id.prev:

				if (isPlayingThisPlaylist()) {

					startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
				} else {
					
					if (playlist != null) {
						
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
	
							adapter.notifyDataSetChanged();
						}
					} else {
						
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
				break;
			case R.id.play: {
				
				if (service != null) {

		        	service.setPlaylist(playlist);
			        service.errorCount = 0;
					Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					
					int index = playlist != null ? playlist.getCurrentIndex() : 0; 

					intent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", index);

					intent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				}
				break;
			case R.id.next:
				
				if (isPlayingThisPlaylist()) {

					startService(new Intent(service.getNextAction(), null, this, service.getClass()));
				} else {
					
					if (playlist != null) {
						
						playlist.next(Playlist.AdvanceSource.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
	
							adapter.notifyDataSetChanged();
						}
					} else {
						
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
				break;
			case R.id.indicator_shuffle: {

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Toggles between SEQUENTIAL and SHUFFLE with a toast.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
				}
				break;
			case R.id.indicator_repeat: {

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each change.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode) {
				case OFF:
					
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					
					break;
				case ONE_TRACK:
					
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					
					break;
				case ALL_TRACKS:
					
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					
					break;
				default:
					
					break;
				}
				}
				break;
			case R.id.stop:
				
				if (service != null) {

					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
			}
		}
	}
	
	/**
	 * Binding is flagged before bindService so a second onStart does not bind twice; receivers are
	 * registered only when absent, then the controls are refreshed.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		/* Bind service */
		if (!serviceBound && !serviceBinding) {

			serviceBinding = true;

			Intent intent = new Intent("com.cytetix.djremixoffline.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null) {
			
            IntentFilter filter = new IntentFilter("com.cytetix.djremixoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.cytetix.djremixoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.cytetix.djremixoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();

			if (serviceReceiver != null) {

				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			
            IntentFilter filter = new IntentFilter("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cytetix.djremixoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = this.new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			
            IntentFilter filter = new IntentFilter("com.cytetix.djremixoffline.Audio553165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cytetix.djremixoffline.Audio553165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cytetix.djremixoffline.Audio553165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cytetix.djremixoffline.Audio553165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cytetix.djremixoffline.Audio553165.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = this.new PlaylistManagerReceiver();

			if (playlistReceiver != null) {

				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		updatePlayerUi();
	}
	
	/**
	 * An expandable list is saved unless the manager is already saving or expanding; then the
	 * cache task is cancelled, the service unbound and all receivers unregistered, matching what
	 * onStart set up.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		
 		if (playlistExpandable && !Audio553165_PlaylistManager.isSavingOrExpanding(this)) {

			savePlaylist();
		}

		if (cacheTask != null) {

			cacheTask.cancel(true);
			cacheTask = null;
		}


		if (serviceBound || serviceBinding) {

			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}


		if (serviceReceiver != null) {

			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {

			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {

			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are forgotten so the next update looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}

	/**
	 * The scroll offset of the info dialog is read only while it is showing; all dialog text and
	 * refresh flags are saved for onCreate to restore.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
        	
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
    	outState.putString("LastBad7Html", lastBadHtml);

    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && infoView != null) {

    		View scrollView = infoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			
        		infoScrollY = scrollView.getScrollY();
    	    	outState.putInt("TrackInfoScrollY", infoScrollY);
    		}
    	}
    	
    	outState.putString("TrackInfoTitle", infoTitle);
    	outState.putString("TrackInfoAlbum", infoAlbum);
    	outState.putString("TrackInfoArtist", infoArtist);
    	outState.putString("TrackInfoYear", infoYear);
    	outState.putString("TrackInfoShoutcast", infoShoutcast);
    	outState.putString("TrackInfoDescription", infoDescription);
    	
		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}
    
	/**
	 * A running info fetch is cancelled and the service reference dropped before the activity
	 * goes.
	 */
	@Override
	protected void onDestroy() {
    
	    if (pendingTask != null) {
	    	
	    	pendingTask.cancel(true);
	    	pendingTask = null;
	    }
	    pendingItem = null;
		service = null;
		
	    super.onDestroy();
	}

}
