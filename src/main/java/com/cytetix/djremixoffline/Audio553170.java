/*
 * Drives an audio playlist screen: it gets a Playlist, shows it in a RecyclerView, binds to
 * AudioService to play tracks, and mirrors the service's state into the transport buttons, seek
 * bar and title. Expandable playlists are loaded or expanded by intents to
 * Audio553170_PlaylistManager. Results come back as local broadcasts to PlaylistManagerReceiver,
 * which swaps the playlist field and syncs it with the service. Shuffle and repeat modes are
 * stored in shared preferences and copied into both the local and the service playlist. Context
 * menu actions set a track as a sound after permission checks, share it, fetch its track info into
 * a dialog, or drive the audio cache. Receivers and the service binding are set up in onStart and
 * released in onStop.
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

import com.cytetix.djremixoffline.Playlist.AdvanceSource;
import com.cytetix.djremixoffline.Playlist.LoadMode;
import com.cytetix.djremixoffline.Playlist.PlaylistExpander;
import com.cytetix.djremixoffline.Playlist.RepeatMode;
import com.cytetix.djremixoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons and as PlaylistAdapter's item
 * and context menu listener, so row taps and long presses come back here keyed by playlist
 * position.
 */
public class Audio553170
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set once in onCreate. Later code calls getAdapter on it without a null check, so it must
	 * exist before any click, broadcast or service callback arrives.
	 */
	protected RecyclerView playlistView;
	/**
	 * Obtained from the binder in playerConnection and cleared only in onDestroy. It stays null
	 * until the first bind completes, so uses are guarded by a null check or by
	 * isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	protected LinearLayoutManager layoutManager;
	/**
	 * Each receiver field is non-null exactly while it is registered with localBroadcastManager.
	 * onStart registers only when the field is null, and onStop unregisters it and sets it back to
	 * null, so repeated starts never register twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset on every onPause.
	 */
	private boolean configurationRetained;
	/**
	 * Pending sound request: 1 is ringtone, 2 is notification sound, 3 is alarm sound and -1 is
	 * none. The same numbers serve as the runtime permission request code and as the context menu
	 * group, which is why onRequestPermissionsResult can switch on the request code alone.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position the pending request applies to, or -1 when nothing is pending. This field
	 * and permissionRequestCode are always set and cleared together.
	 */
	private int permissionTrackIndex = -1;
	/**
	 * List shown on screen. It is null until it is built from resources in onCreate or arrives
	 * from the playlist manager, and onServiceConnected may replace it with the service's own
	 * instance.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
	 * recreation under the StatusText key and is compared with R.string.no_track to decide whether
	 * the service's text should replace it.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and then reused, so consecutive mode changes update one Toast
	 * instead of making a new one each time.
	 */
	private Toast toast = null;
	/**
	 * Refresh menu item whose action view is expanded to show loading progress. It is null until
	 * onCreateOptionsMenu runs, and also when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Tint for active controls. applyToolbarTheme replaces this starting value with the toolbar
	 * theme's accent or with the swatch action colour.
	 */
	private int defaultTint = 0xDFFFFFFF;
	/**
	 * Tint for the inactive shuffle and repeat states, derived from defaultTint in
	 * applyToolbarTheme.
	 */
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * serviceBinding is true from bindService until onServiceConnected, and serviceBound after
	 * that. onStart binds only when both are false, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
	 * acts on them. A disabled group falls through, and the item is still reported as consumed.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	/**
	 * When true, the share item is kept in the options menu as an always-shown action; when false
	 * the item is removed.
	 */
	private boolean showShareAction = true;
	/**
	 * String resource id of the app name, resolved lazily in onCreate. The app name is used as
	 * share text when no track text can be built.
	 */
	int appTitleId = -1;
	/**
	 * Records that progress was requested before the menu existed; onCreateOptionsMenu shows it
	 * once refreshItem is found. The flag is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist is built through the playlist manager service rather than directly
	 * from resource arrays. It controls loading in onCreate, reloading in onRestart and saving in
	 * onStop.
	 */
	private boolean playlistExpandable;

	// Task retrieving track info; cancelled when the progress dialog is cancelled or the activity is destroyed.
	TrackInfoTask pendingTask;
	/**
	 * Track whose info is being fetched. It is saved as a parcelable so a recreated activity can
	 * resume the fetch, and cleared when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	// So we don't ask for track info that we know won't be returned.
	volatile String lastBadHtml;
	// Remembered across restarts so the dialog is restored without a new request.
	boolean showingTrackInfo;
	// Must cache this info to be able to reload dialog without having to be "online" again.
	String trackInfoTitle;
	/**
	 * Cached track info, filled by showTrackInfo or TrackInfoCallback and drawn by
	 * onPrepareDialog. A null or empty field hides its heading, divider and text in the dialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, read in onSaveInstanceState and reapplied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Null unless cacheConnection has connected. Download and delete actions then fall back to
	 * starting AudioCacheService with an intent; cancel and reset-progress need the direct
	 * reference.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheCommands cacheCommands;

	// Views
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Looked up in updateControls and cleared in onStop. progressUpdater stops rescheduling itself
	 * once this is null.
	 */
	private SeekBar seekBar;
	/**
	 * Cached title view. playTrack and onStop clear it, so the next updateControls takes the
	 * service's now-playing text as the title.
	 */
	private TextView trackTitleView;
	/**
	 * Play and pause buttons are looked up lazily and are never visible together; see
	 * updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Background task that reconciles the cache; onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Request to start track 0 once both the playlist and the service are available. It is reset
	 * in onCreate and consumed by refreshPlaylistView or onServiceConnected.
	 */
	private boolean pendingAutoPlay;

	// Blinks the current time while playback is paused.
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by
	 * showTrackInfo and onPrepareDialog run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick of the timer flips the current-time view between visible and invisible. stopBlink
	 * stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The view may not have been looked up yet. In that case the tick is skipped without
			// flipping the flag.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Display rotation recorded in onCreate; it stays -1 until then, or when no display is
	 * available.
	 */
	private int lastRotation = -1;

	private View trackInfoView;

	/**
	 * Fetched in onCreate, which always runs before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Track requested through the AutoPlayTrack intent extra, or -1 for none. onServiceConnected
	 * or refreshPlaylistView consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean defaultEnabled = true;

	/**
	 * Dominant swatch colour, which is also painted onto the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * A non-empty text is wrapped in R.string.listening_to. Example: title "Song", artist "A",
	 * album "B" gives "Song (A, B)", then a space and the url if the item is shareable. With no
	 * title only the url is used, and with neither the text is empty.
	 */
	private String buildNowPlayingText(AudioItem trackItem)
	{
		CharSequence trackText = "";
		if (trackItem != null)
		{
			String trackTitle = trackItem.title;
			if (trackTitle == null || trackTitle.length() <= 0)
			{
				String trackUrl = trackItem.uri;
				if (trackUrl != null && trackUrl.length() > 0)
				{
					trackText = trackItem.uri;
				}
			}
			else
			{
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Only the parts that are present are joined with commas, in artist, album, year
				// order. Example: title "Song" with album "B" and no artist or year gives "Song
				// (B)"; with none of the three the title stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
							trackTitle += ", " + album;
						if (hasYear)
							trackTitle += ", " + year;
					}
					else if (hasAlbum)
					{
						trackTitle += album;
						if (hasYear)
							trackTitle += ", " + year;
					}
					else if (hasYear)
					{
						trackTitle += year;
					}

					trackTitle += ")";
				}

				if (trackItem.hasShareableUri())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += trackItem.uri;
				}

				trackText = trackTitle;
			}
		}

		// An empty result tells callers to substitute the app name themselves, and both share
		// paths do so.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}

	/**
	 * Stores the request in the fields first, so the rationale dialog, the permission callback or
	 * the write-settings round trip can resume it. Without storage permission it asks for it and
	 * returns, and the work continues in onRequestPermissionsResult. With permission it maps code
	 * 1, 2 or 3 to the RingtoneManager type, calls setItemAsSound and clears the pending request;
	 * any other code only clears it.
	 */
	private void requestRingtoneSet(int permissionRequestCode, int trackIndex)
	{
		this.permissionRequestCode = permissionRequestCode;
		this.permissionTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// True when the user has denied the permission before. An explanation dialog is then
			// shown first, and the system prompt only follows a positive answer.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio553170.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, Audio553170.this.permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending request, so a later permission or
								// settings result does not act on it.
								Audio553170.this.permissionRequestCode = -1;
								Audio553170.this.permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio553170.this.permissionRequestCode = -1;
						Audio553170.this.permissionTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, permissionRequestCode);
			}

			// Leaves the pending fields set, because onRequestPermissionsResult reads
			// permissionTrackIndex when the answer arrives.
			return;
		}

		switch (permissionRequestCode)
		{
			case 1:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing a maximum age. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * triggers expandPlaylist. onCreate passes 0 while a track info dialog is showing or pending,
	 * and one day otherwise.
	 */
	private void requestPlaylistLoad(long validityTimeMilliseconds)
	{
		Intent intent = new Intent("com.cytetix.djremixoffline.Audio553170.PlaylistManager.action.LOAD", null, this, Audio553170_PlaylistManager.class);

		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio553170_playlist.json");
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", validityTimeMilliseconds);

		startService(intent);
	}

	/**
	 * Resets the fetch state, then posts the dialog work through the handler so it runs on the
	 * main thread even when called from a fetch callback. It fills the cached fields from the item
	 * and, when present, from the stream metadata. It then opens dialog 2, whose content
	 * onPrepareDialog draws from those fields.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata)
	{
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the progress dialog first, so only the info dialog remains.
					removeDialog(3);

					String info = "";

					// Metadata is compared by reference with the TrackMetadata.empty() instance.
					// Passing that instance, as onPrepareDialog does for a url equal to
					// lastBadHtml, shows only the title and the description.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String newLine = System.getProperty("line.separator");

						// The stream title goes under the track title after a blank line. Example:
						// title "Radio" and stream title "Song" give "Radio", an empty line, then
						// "Song".
						if (metadata.getStreamTitle().length() > 0)
						{
							trackInfoTitle = trackItem.title + newLine + newLine + metadata.getStreamTitle();
						}
						else
						{
							trackInfoTitle = trackItem.title;
						}

						// Builds a five-line listener summary. A serverStatus of 0 reads as
						// offline and any other value as online.
						info = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = trackItem.title;
					}

					trackInfoShoutcast = info;
					// Artist, album and year are blanked so that values from a previously shown
					// file track are not drawn for a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					hasNewLastBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid with an item, that the track is not live, and that there is phone service for
	 * ringtones. Each failure ends in a toast. Only then is SetRingtoneService started with the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setItemAsSound(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						// getSoundTypeLabel throws for any type other than the three
						// RingtoneManager constants, so callers must pass one of those.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist. It redraws the
	 * indicator and stores the mode name under PLAYLIST_MODE, where getShuffleMode reads it back.
	 * A null or empty message skips the toast, which is how the menu entries call it.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String msg)
	{
		Playlist audioServicePlaylist = null;

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// Turning shuffle on reorders the list each time; turning it off only changes the mode
			// field.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			// The service copy is reshuffled only when hasSameOrder reports an order different
			// from the local playlist. With no local playlist it is always reshuffled.
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)))
				audioServicePlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name so valueOf can restore it; commit writes synchronously
				// before the method returns.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// SHUFFLE is drawn in defaultTint and every other state in inactiveTint, which
			// applyToolbarTheme derives from defaultTint. The SHUFFLE case keeps whatever image is
			// already set.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS ends in defaultTint and OFF in
			// inactiveTint, matching the shuffle indicator's on and off colours.
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service, then to the local playlist. It redraws the indicator and
	 * stores the name under REPEAT_MODE for getRepeatMode. The toast is skipped for a null
	 * message, which is how the options menu calls it.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. The cancel
	 * listener covers a back press or an outside tap, which no button reports.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog confirmDialog = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		confirmDialog.show();
	}

	/**
	 * Pause is shown only when playing is true and the service holds this screen's playlist;
	 * otherwise play is shown. Example: if the service is playing another screen's list, playing
	 * is true yet the play button appears here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean pauseActive = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (pauseActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (pauseActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml. A null url returns false, so
	 * onPrepareDialog shows the item without fetching anything.
	 */
	private boolean hasNewLastBadHtml(String trackUrl)
	{
		return (trackUrl != null && !trackUrl.equals(lastBadHtml));
	}

	/**
	 * Used when the app may not change system settings. A positive answer opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult then
	 * resumes requestRingtoneSet if permission was granted. Declining or cancelling clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex)
	{
		this.permissionRequestCode = permissionRequestCode;
		this.permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cytetix.djremixoffline"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio553170.this.permissionRequestCode = -1;
						Audio553170.this.permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio553170.this.permissionRequestCode = -1;
				Audio553170.this.permissionTrackIndex = -1;
			}
		});
	}

	// Mirrors the service's current track and state into a newly loaded playlist, then hands it to the service.
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.prepareMerge();
				// When the service already holds the current playlist, only its player state is
				// copied. Otherwise the new list must match the service's list, or the method
				// returns without handing it over.
				if (!audioServicePlaylist.sameAs(playlist))
				{
					if (!audioServicePlaylist.matches(newPlaylist))
						return;

					// The service's index is reused while it still points at the item the service
					// is playing. Otherwise the item is searched for in the new list, first as an
					// item and then by uri. Example: the service reports index 2 but plays an item
					// now at 5 in the new list, so the lookup yields 5.
					int newIndex = audioServicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null)
						{
							newIndex = newPlaylist.indexOf(audioServiceItem);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOf(audioServiceItem.uri);
						}
						else
						{
							newIndex = -1;
						}
					}

					// A result of -1 leaves the new playlist's current index as it was.
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}
				// The player state is copied whenever the service has a playlist, even when the
				// index could not be synced.
				newPlaylist.playerState = audioService.getState();
			}

			// With no service playlist, the new list is handed over unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id, which is
	 * how onContextItemSelected recovers both. Group 6 opens track info, groups 1 to 3 set sounds
	 * and group 4 shares; the ringtone entry also needs phone service. Nothing is added for an
	 * invalid position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (canSetRingtone && hasPhoneService())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (canSetNotificationSound)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (canSetAlarmSound)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (canShare)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio553170_activity_title);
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

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Asks the static checker whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the permission is now granted and a request is pending, requestRingtoneSet resumes it, and
	 * it may still ask for storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					requestRingtoneSet(permissionRequestCode, permissionTrackIndex);
			}
			else
			{
				// Not allowed to set settings, clear pending request.
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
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
	 * Play hands this playlist to the service and starts it at the current index, or at 0 without
	 * a playlist. Pause and stop send the matching service actions. Previous and next go through
	 * the service only when it holds this playlist; otherwise they just move the local current
	 * index and redraw the rows, without starting playback.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			if (v.getId() == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					// The play intent uses the bound service's own class and action, so the
					// command goes to that same service component.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (v.getId() == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (v.getId() == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (v.getId() == R.id.prev)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (v.getId() == R.id.next)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.next(AdvanceSource.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (v.getId() == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
				// on and switches to SEQUENTIAL.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (v.getId() == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						repeatMode = RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id is the action, both set when the menu is
	 * built. Sound groups first check the write-settings permission and then go through
	 * requestRingtoneSet, which handles storage permission. A disabled group breaks out and still
	 * returns true; only unknown groups and a -1 position reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			int menuGroup = item.getGroupId();

			switch (menuGroup)
			{
				case 1: // Ringtone
					if (canSetRingtone)
					{
						if (canWriteSettings())
							requestRingtoneSet(1, position);
						else
							requestWriteSettingsPermission(1, position);
						return true;
					}
					break;
				case 2: // Notification sound
					if (canSetNotificationSound)
					{
						if (canWriteSettings())
							requestRingtoneSet(2, position);
						else
							requestWriteSettingsPermission(2, position);
						return true;
					}
					break;
				case 3: // Alarm sound
					if (canSetAlarmSound)
					{
						if (canWriteSettings())
							requestRingtoneSet(3, position);
						else
							requestWriteSettingsPermission(3, position);
						return true;
					}
					break;
				case 4: // Share
					if (canShare)
					{
						// The share text comes from buildNowPlayingText, falling back to the app
						// name. A missing playlist or item shows a toast, and nothing is sent.
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String trackText = buildNowPlayingText(audioItem);

								if (trackText.length() == 0)
									trackText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appTitleId));

								// Send Intent
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
				case 6: // Track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// Dialog 3 shows progress, and onPrepareDialog reads pendingTrackItem
							// to choose and start the fetch.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Builds a PLAY intent for the item carrying its position, the playlist id, the
				// manager prefix, the title and a PendingIntent that reloads this playlist. That
				// intent is wrapped in a PendingIntent and handed to the cache along with the
				// download. Each PendingIntent gets its own RequestCodes.next() code, so Android
				// does not reuse one created for an earlier request.
				case 11: // Cache using AudioCacheService
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.cytetix.djremixoffline.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio553170_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.cytetix.djremixoffline.extra.TITLE", title);
							Intent loadIntent = Audio553170_PlaylistManager.createLoadIntent(this, "Audio553170_playlist.json");
							playIntent.putExtra("com.cytetix.djremixoffline.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// Without a bound cache service, the same PendingIntent travels in a
							// DOWNLOAD intent with AUTOPLAY set.
							if (pendingIntent != null)
							{
								if (cacheService != null)
									cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
								else
								{
									Intent downloadIntent = new Intent("com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;
				// Downloads the item without autoplay, either directly or through a DOWNLOAD
				// intent.
				case 12: // Cache using DownloaderService
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.cytetix.djremixoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.cytetix.djremixoffline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				case 13: // Stop cache
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					return true;
				case 14: // Download and Play
				case 15: // Play when ready
					playTrack(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16: // Pause
					// Pause applies only when the service is playing this playlist and the
					// position is the current track. The error count is reset and restoring turned off first.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.errorCount = 0;
						audioService.setRestoring(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				case 17: // Stop
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.errorCount = 0;
						audioService.setRestoring(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				// On the service's current track of this playlist, the service seeks to 0 and the
				// cache progress is reset. For any other row only the stored progress is reset,
				// which needs the cache service. The rows are redrawn only if something changed.
				case 18: // Reset to beginning
					if (audioService != null && playlist != null)
					{
						boolean needsRefresh = false;

						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.errorCount = 0;
							audioService.setRestoring(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getItemUri(position), 0);
							needsRefresh = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getItemUri(position), 0);
								needsRefresh = true;
							}
						}

						if (needsRefresh)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					return true;
				case 19: // Delete file
					// Deletes the cached file directly, or by a DELETE intent to
					// AudioCacheService.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.deleteCachedFile(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.cytetix.djremixoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cytetix.djremixoffline.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}

							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Wires the controls, restores saved dialog and menu state and reads the autoplay extra. It
	 * then gets a playlist in one of three ways: wait for a load the manager is already running,
	 * ask the manager to load the saved file when the playlist is expandable, or build the list at
	 * once from resource arrays. Binding to the service waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio553170_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is replaced by the music controls layout; NO_ID lets the inflated root keep
			// the id from its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// View
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appTitleId == -1)
			appTitleId = AppNameResolver.getAppNameId(this);

		// True when the activity was recreated while track info was being fetched; it selects a
		// zero validity period for the playlist load below.
		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get AutoPlay info
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If loading, show progress and wait. Otherwise, take action.
		if (!Audio553170_PlaylistManager.isLoading(this))
		{
			// See if we have resources
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio553170_track_types, R.array.Audio553170_track_files);

			// Refresh is offered only for expandable playlists. Example: when recreated with the
			// info dialog open, validityPeriod is 0; otherwise it is DateUtils.DAY_IN_MILLIS.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				long validityPeriod = (showingTrackInfo || trackInfoPending) ? 0L : DateUtils.DAY_IN_MILLIS;

				requestPlaylistLoad(validityPeriod);
			}
			else
			{
				// Non-expandable lists are built synchronously from the resource arrays with the
				// stored shuffle and repeat modes. The same id string is used by expandPlaylist
				// and as the asset folder fallback in onPrepareDialog.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio553170/playlist_985886_766788_553170";
				PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio553170_track_files, R.array.Audio553170_track_titles,
						R.array.Audio553170_track_descriptions, R.array.Audio553170_track_types);
				resourceExpander.loadMode = LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start expandability is computed here; after recreation the saved values
			// are kept. If the manager is expanding, showRefreshProgress only sets
			// progressWhenReady, because the menu does not exist yet.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio553170_track_types, R.array.Audio553170_track_files);
			}

			// Display progress if already in progress
			if (Audio553170_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Allow Volume buttons to control audio stream without extra code
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.setUpAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 means there is no swatch colour, so the tints come from the toolbar theme accent.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows the cached track info. Its view is kept in trackInfoView so onPrepareDialog
	 * can fill it and onSaveInstanceState can read its scroll. Dialog 3 is the indeterminate
	 * progress shown during a fetch; cancelling it interrupts the pending task and removes the
	 * dialog, so a later request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog clears the flag so it is not restored after
								// recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			case 3: // Retrieving track info progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Keeps the refresh item only when needRefreshAction is set. If progress was requested before
	 * the menu existed, it expands the item now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshProgress();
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
		AdHelper.setUpAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info fetch and drops the service reference.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Options handled here return true, and the rest go to the superclass. The repeat entries need
	 * a playlist. Refresh saves the scroll and playback state before expanding the playlist again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		boolean handled = false;

		switch (id)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Prefers the service's now-playing text when the service is prepared, skipping the
			// no_track placeholder, and appends a shareable uri. Otherwise it builds text from the
			// local current item, and with nothing at all the app name is shared. Example:
			// prepared with text "Song" and shareable uri U gives the listening_to text for
			// "Song", then a space, then U.
			case R.id.share:
				String trackText = "";

				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0)
					{
						if (!trackTitle.equals(getString(R.string.no_track)))
							trackText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (trackText.length() > 0)
							trackText += " ";
						trackText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					trackText = buildNowPlayingText(audioItem);
				}

				if (trackText.length() == 0)
					trackText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appTitleId));

				// Send Intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(intent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
		}

		if (!handled)
		{
			boolean result = super.onOptionsItemSelected(item);
			if (result)
				return true;
			return false;
		}

		return true;
	}

	/**
	 * Saves scroll and playback state on every pause, so the list position survives leaving the
	 * screen.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configurationRetained = false;
	}

	/**
	 * Dialog 2 is refilled from the cached fields each time it is shown. Dialog 3 starts the fetch
	 * that fits pendingTrackItem: an HTML load for live streams unless the url equals lastBadHtml,
	 * tag reading from an asset file descriptor for packaged tracks, and a remote metadata task
	 * otherwise. TrackInfoCallback, used for non-live tracks, closes dialog 3 and opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2: // Restore track info
				// Redrawn only while showingTrackInfo is set and the view from onCreateDialog
				// exists; otherwise the dialog keeps its previous content.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Title
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						// An empty title shows the track_has_no_title string.
						view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View header = trackInfoView.findViewById(R.id.artist_heading);
					// Artist, album, year, stream info and description follow one pattern:
					// heading, divider and text are shown together when the field has text, and
					// all hidden otherwise.
					View divider = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					// Album
					header = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					// Release Year
					header = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					// Shoutcast Info
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					// Description
					header = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog lays out its text,
							// when there is a height to scroll through.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
				}
				break;
			case 3: // Retrieve track info
				if (pendingTrackItem != null)
				{
					final AudioItem trackItem = pendingTrackItem;
					// Live streams are fetched as HTML unless their url equals lastBadHtml; that
					// url is shown at once with empty metadata.
					if (trackItem.type.isLiveStream())
					{
						if (hasNewLastBadHtml(trackItem.uri))
						{
							pendingTrackItem = trackItem;
							final AudioItemCallback callback = new AudioItemCallback(this, trackItem);

							HtmlLoaderTask task = new HtmlLoaderTask(callback);
							pendingTask = task;
							task.execute(new String[]{trackItem.uri});
						}
						else
						{
							showTrackInfo(trackItem, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrackItem = trackItem;
						final TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);

						// Playlist is a local audio file.
						if (trackItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							try
							{
								String url = trackItem.uri;
								// The playlist is null while a recreated screen loads it again; its folder is its id.
								String folder = playlist != null ? playlist.folder : "Audio553170/playlist_985886_766788_553170";
								// Builds the asset path. Folder "F" and url "a.mp3" give
								// "F/a.mp3"; a null or empty folder leaves just the url.
								String mediaFile = (folder == null || "".equals(folder) ? "" : folder + "/") + url;
								AssetFileDescriptor fd = getAssets().openFd(mediaFile);

								task.execute(new AssetFileDescriptor[]{fd});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;

								if (handler != null)
									handler.post(new ShowTrackInfoRunnable(this, trackItem));
							}
						}
						else // Playlist track has a web URL.
						{
							RemoteMetadataTask task = new RemoteMetadataTask(callback);
							pendingTask = task;

							task.execute(new String[]{trackItem.uri});
						}
					}
				}
				else if (handler != null)
				{
					// Opening dialog 3 without a pending item posts the error runnable, which
					// closes the dialog and shows a toast.
					handler.post(new TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences; the repeat switch
	 * starts from the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				int modeId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem modeItem = submenu.findItem(modeId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;

				switch (mode)
				{
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
				}

				MenuItem modeItem = submenu.findItem(modeId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ones stored by requestRingtoneSet, and a grant continues with
	 * the track index kept in permissionTrackIndex. An empty result array means the request was
	 * cancelled, and nothing happens. The pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the pending request.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * For playlists built by the manager, an EXPANDED status expands the playlist again and a
	 * SAVED status loads it with a one-day validity; other statuses do nothing here.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio553170_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate. The dialog scroll is captured only while the
	 * info dialog is showing; otherwise no scroll is written, and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, then binds to AudioService with BIND_AUTO_CREATE; serviceBinding
	 * prevents a second bind while the first is pending. It registers three local receivers, for
	 * player updates, ringtone results and playlist manager results. It then refreshes the
	 * controls, which show the idle state until the service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			// Start and bind to audio service
			serviceBinding = true;
			Intent intent = new Intent("com.cytetix.djremixoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.cytetix.djremixoffline.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.cytetix.djremixoffline.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.cytetix.djremixoffline.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.cytetix.djremixoffline.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.cytetix.djremixoffline.Audio553170.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.cytetix.djremixoffline.Audio553170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.cytetix.djremixoffline.Audio553170.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.cytetix.djremixoffline.Audio553170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.cytetix.djremixoffline.Audio553170.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		updateControls();
	}

	/**
	 * Saves the playlist through the manager unless the manager is busy, then cancels cache
	 * syncing and unbinds from the service. It unregisters all three receivers and drops cached
	 * views so the next start looks them up again. Unbinding also covers a bind that is still in
	 * progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
			if (!Audio553170_PlaylistManager.isBusy(this))
				savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A dominantColor of -1 leaves the background alone, and an actionColor of -1 makes
	 * applyToolbarTheme fall back to the theme accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int actionColor)
	{
		if (dominantColor != -1)
		{
			toolbarColor = dominantColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(actionColor);
	}

	/**
	 * Resolves defaultTint from the action colour or the toolbar theme accent. It then takes
	 * inactiveTint from the theme's inactive colour, defaulting to defaultTint when there is no
	 * toolbar theme. Transport buttons and time labels take defaultTint; shuffle and repeat start
	 * with inactiveTint until their update methods apply the real state.
	 */
	private void applyToolbarTheme(int actionColor)
	{
		if (actionColor == -1)
		{
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				defaultTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeValues(this, toolbarTheme));
			}
		}
		else
		{
			defaultTint = actionColor;
		}

		// Without a toolbar theme both tints end up equal, so the on and off states of the
		// indicators look alike.
		inactiveTint = defaultTint;

		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeValues(this, toolbarTheme), defaultTint);
		}

		ImageView indicator = (ImageView) findViewById(R.id.play);
		if (indicator != null)
		{
			indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.pause);
		if (indicator != null)
		{
			indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(defaultTint);

		title = (TextView)findViewById(R.id.time_current);
		if (title != null)
			title.setTextColor(defaultTint);

		indicator = (ImageView) findViewById(R.id.prev);
		if (indicator != null)
		{
			indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.next);
		if (indicator != null)
		{
			indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		title = (TextView)findViewById(R.id.time_total);
		if (title != null)
			title.setTextColor(defaultTint);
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

	/**
	 * Sets the local current index first. Then, with an adapter item and a service, it gives the
	 * service this playlist with errors reset and restoring off, and starts playback at that
	 * position. Clearing trackTitleView lets the following updateControls take the service's
	 * now-playing text. If the service is not yet bound, it binds with the same intent, and the
	 * controls update in onServiceConnected.
	 */
	private void playTrack(int playlistPosition)
	{
		if (playlist != null)
			playlist.setCurrentIndex(playlistPosition);

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(playlistPosition) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setRestoring(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.cytetix.djremixoffline.extra.TRACK_INDEX", playlistPosition);
			startService(playIntent);

			trackTitleView = null;

			// Bind to the audio service if not bound yet
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	private static String getAnalyticsEventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType)
	{
		int resId = 0;
		switch (ringtoneType)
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Records the text before looking up the view, so it is kept and saved even when the controls
	 * layout is absent.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Builds a playlist from an expander carrying only the id and the stored modes, and passes it
	 * through the manager's static field. It then asks the manager to fill that playlist from the
	 * resource arrays and save it to the JSON file. Progress shows until a PLAYLIST_EXPANDED or an
	 * expansion ERROR broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.cytetix.djremixoffline.Audio553170.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553170_PlaylistManager.class);

		PlaylistExpander pe = new PlaylistExpander(this);
		pe.id = "Audio553170/playlist_985886_766788_553170";
		pe.loadMode = LoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();

		// Pass the playlist via the PlaylistManager static variable
		Audio553170_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553170_track_files);
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553170_track_titles);
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553170_track_descriptions);
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553170_track_types);
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio553170_playlist.json");
		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service
		startService(intent);

		// Start showing a progress item
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * list index stored by savePlaybackState. With both a playlist and a service it handles any
	 * pending autoplay. Without the service it leaves autoplay for onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			// Set the adapter to display the list items
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553170);
			playlistView.setAdapter(adapter);
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());

				// The requested track is played only when the service is stopped, or when it is
				// paused on a different playlist; a pause on this same playlist is left alone. The
				// request is dropped in every case.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());

				// Don't interrupt previous playlist music, but if already paused, switch to new one
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
					playTrack(0);
			}
			else
			{
				return;
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat modes. The scroll and playback values
	 * use the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.cytetix.djremixoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins. Because the preferences default to OFF, the playlist and service
	 * fallbacks apply only if getSharedPreferences returns null. A stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String savedMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(savedMode);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Works like getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String savedMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(savedMode);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's player state and current index. Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState()
	{
		// Save current positions
		if (layoutManager != null)
		{
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION)
				firstIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", firstIndex);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that matches this screen's. Control updates and
	 * broadcast handling depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Before Android M, apps need no runtime grant to write settings, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE does not.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;

		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			hasPhoneService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasPhoneService;
	}

	/**
	 * Expands the refresh action view if the menu exists; otherwise it sets progressWhenReady so
	 * onCreateOptionsMenu shows it later. Showing it through the menu clears the flag.
	 */
	private void showRefreshProgress()
	{
		boolean willBeShowing = false;

		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
		else
			willBeShowing = true;

		progressWhenReady = willBeShowing;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		progressWhenReady = false;
	}

	/**
	 * Does nothing without a seek bar. When the service plays this playlist, it enables the bar
	 * and, once the service is prepared, sets max and progress, the time labels and, if needed,
	 * the title. While playing it also schedules progressUpdater one second later. Otherwise
	 * everything resets to 0:00 with the no_track title, and the rows are redrawn.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				// Update progress and times
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// Title and current and total times
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					String time = "";
					// -1 from the service means there is no position yet, which is shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					time = "";
					if (duration != -1)
						time = TimeFormatter.format(duration);
					else
						time = "0:00";
					setTotalTimeText(time);

					// Restart timer
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Update seek position when user moves slider
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progressValue,
					                              boolean fromUser)
					{
						// A user drag seeks only while the service holds this playlist, but the
						// time label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progressValue);
							setCurrentTimeText(TimeFormatter.format(progressValue));
						}
					}
				});

				// Start/Pause/Stop buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else // Disable audio
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the playlist to the manager through its static field and asks it to write the JSON
	 * file. onStop and a completed load both call this.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.cytetix.djremixoffline.Audio553170.PlaylistManager.action.SAVE", null, this, Audio553170_PlaylistManager.class);

		intent.putExtra("com.cytetix.djremixoffline.PlaylistManager.extra.FILENAME", "Audio553170_playlist.json");
		Audio553170_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the service
		startService(intent);
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Acts only once currentTimeView has been looked up, and leaves the label visible whatever
	 * phase the blink was in.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Runs on a background thread and reconciles each cache entry of this playlist with the files
	 * on disk and, when a service exists, with what is playing. It returns whether any entry
	 * changed, and onPostExecute redraws the rows only in that case. Each loop checks isCancelled
	 * so onStop can stop it between items.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio553170 activity = Audio553170.this;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				boolean cachingEnabled = CacheSettings.isEnabled();
				boolean autoDownloadEnabled = CacheSettings.isQueueEnabled();

				if (activity.audioService != null)
				{
					boolean isAudioServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For a different playlist the playing item is AudioItem.empty(), so no row
					// matches it.
					AudioItem audioServiceItem = isAudioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++)
					{
						if (this.isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isMatchingItem = audioItem.isSameAs(audioServiceItem);

							// Update the cache entry if its local file is missing or the cache has been disabled.
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A file counts as present only while caching is enabled, the
								// entry has a name and the file exists, so turning caching off
								// marks every downloaded entry as not downloaded. Example:
								// downloaded is true but the file was deleted, which leads to
								// setDownloaded(url, false).
								if (cacheItem.downloaded)
								{
									// Check if downloaded file still exists
									boolean fileOk = (cachingEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
									if (!fileOk)
									{
										// Mark as not downloaded.
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// Check if downloaded file still exists
									boolean fileOk = (cachingEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
									// An entry whose status is DOWNLOADED but whose flag is not
									// set gets the flag when its file is present, and is reset to
									// NONE when it is not.
									if (fileOk)
										activity.cacheService.setDownloaded(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);

									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Start queued downloads when auto-download is enabled.
								if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED)
								{
									// Queued items start downloading only when auto-download is on
									// and the item is cacheable and not live.
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
								{
									// If audio is not playing, or not playing this item, items should not be marked as playing.
									if (!isAudioServicePlaylist || !isMatchingItem)
									{
										// Rows left in PLAYING or STREAMING while the service is
										// on something else are set to STOPPED.
										activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// Highlight Item if playing
							if (isAudioServicePlaylist && isMatchingItem)
							{
								// The service's current item in this playlist is marked STREAMING
								// or PLAYING while playing, and PAUSED while paused.
								if (activity.audioService.isPlaying())
								{
									activity.cacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run.
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++)
					{
						if (this.isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.uri;

							// Update the cache entry if its local file is missing or the cache has been disabled.
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									// Check if downloaded file still exists
									boolean fileOk = (cachingEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
									if (!fileOk)
									{
										// Mark as not downloaded.
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// Check if downloaded file still exists
									boolean fileOk = (cachingEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
									if (fileOk)
										activity.cacheService.setDownloaded(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task skips the redraw even if entries changed.
			Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * On connect it takes the service from the binder, updates the controls and starts the blink
	 * when this playlist is paused. A matching service playlist is adopted, so both sides share
	 * one Playlist instance and the adapter shows it. Any pending autoplay then runs, and the
	 * indicators are redrawn from the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
			serviceBound = true;
			updateControls();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives ours with restoring off,
				// so binding alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setRestoring(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// After adopting the service's instance, index changes made here and by the
					// service act on the same object.
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setRestoring(false);

					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playlist);
					}
				}

				if (autoPlayTrack >= 0)
				{
					// Play track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					// Play track
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only clears the bound flag; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// On connect it selects audio_cache.dat and then passes this screen's
			// Audio553170_cache.dat to mergeAndDelete.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio553170_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheCommands = null;
		}
	};

	/**
	 * Reposts itself every second while the service is playing. It stops once playback stops or
	 * onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/**
	 * Handles playlist manager results. A load or expansion replaces the playlist field with the
	 * manager's list, reapplies the stored modes, syncs it with the service and redraws. A failed
	 * load starts an expansion, and an expansion error only hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cytetix.djremixoffline.Audio553170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// preservePlaylist is decided against the playlist field as it was before this broadcast,
				// so it must be computed before the field is replaced below; moving it later would
				// compare the service against the freshly loaded list.
				boolean preservePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the result through its static field, just as savePlaylist and
				// expandPlaylist pass playlists in the other direction.
				Playlist audioPlaylist = Audio553170_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null)
				{
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved straight back after the modes and the service state
					// have been applied to it.
					savePlaylist();

					// A service that had no playlist, or was on the previous version of this one,
					// receives the new instance.
					if (preservePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateControls();

					// Prompt if paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.cytetix.djremixoffline.Audio553170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.cytetix.djremixoffline.Audio553170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// As for PLAYLIST_LOADED, preservePlaylist is taken before the playlist field is swapped.
				boolean preservePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist audioPlaylist = Audio553170_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null)
				{
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (preservePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.cytetix.djremixoffline.Audio553170.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// PlaylistStatus.valueOf expects a constant name. Load and save errors are
				// ignored.
				String statusName = intent.getStringExtra("com.cytetix.djremixoffline.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							// Ignore save or load error.
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.cytetix.djremixoffline.SetRingtoneService.ERROR".equals(action);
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
	 * Applies player broadcasts only when the service holds this playlist. State changes update
	 * the buttons, blink, seek bar and title, then redraw the rows. Position and text broadcasts
	 * update their labels, and an error message replaces the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Update controls only if this is the loaded playlist
			if (!isPlayingThisPlaylist())
				return;

			if ("com.cytetix.djremixoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateText = intent.getStringExtra("com.cytetix.djremixoffline.extra.STATE");
				intent.getIntExtra("com.cytetix.djremixoffline.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);
				switch (playbackState)
				{
					// Preparing already shows the pause button and a zeroed time before playback
					// starts.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					break;
					case Playing:
					{
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
					}
					break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();
						break;
					// Stopped resets the bar and the time, and blanks the title unless it already
					// shows no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}

				// Update list regardless, so it gets flags set, etc.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.cytetix.djremixoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.cytetix.djremixoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.cytetix.djremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.cytetix.djremixoffline.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. While the service is stopped, a title other than
				// no_track is blanked instead. Example: stopped with the title "Song" and new text
				// "Song" leaves an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.cytetix.djremixoffline.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.cytetix.djremixoffline.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Holds the activity in an explicit field because the class is static. When tags arrive it
	 * closes the progress dialog, clears the fetch state, caches the title, artist, album, year
	 * and description, and opens the info dialog. Null tags blank the three tag fields.
	 */
	static final class TrackInfoCallback implements TagsCallback {

		final Audio553170 outer;
		
		private final AudioItem audioItem;


		TrackInfoCallback(Audio553170 audio, AudioItem item) {
			super();
			this.outer = audio;
			this.audioItem = item;
		}

		@Override
		public final void onTagsLoaded(final TrackInfo trackInfo) {
			// Dialog 3 is the "getting track info" progress dialog.
			outer.removeDialog(3);
			outer.pendingTask = null;
			outer.pendingTrackItem = null;
			outer.trackInfoTitle = audioItem.title;
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = audioItem.description;
			outer.showingTrackInfo = true;
			outer.trackInfoScrollY = 0;
			// Dialog 2 is the track info dialog.
			outer.showDialog(2);
		}
	}

	/**
	 * Posted by onPrepareDialog when dialog 3 opens with no pending item. It closes that dialog
	 * and reports the failure in a toast.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {

		private final Audio553170 outer;

		TrackInfoErrorRunnable(Audio553170 audio) {
			super();
			this.outer = audio;
		}

		@Override
		public void run() {
			// Dialog 3 is the "getting track info" progress dialog.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
