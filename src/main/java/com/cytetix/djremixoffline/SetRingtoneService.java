/*
 * IntentService that makes a track the default ringtone, notification or alarm sound.
 * onHandleIntent opens the track through openTrack, and saveSound copies it into the shared folder
 * for its type and creates a MediaStore row for it. The row's uri then becomes the default for
 * that type. Every request ends in exactly one local broadcast that carries the type.
 */
package com.cytetix.djremixoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RingtoneManager types 1, 2,
 * 4). The track (an asset from the playlist's folder, a file or a URL) is copied into the shared
 * Ringtones, Notifications or Alarms folder, added to MediaStore and made the default for its
 * type. Ends with the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
  public static final String EXTRA_AUDIO_ITEM = "com.cytetix.djremixoffline.SetRingtoneService.AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = "com.cytetix.djremixoffline.SetRingtoneService.AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = "com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_TYPE";
  public static final String ACTION_RINGTONE_SET = "com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_SET";
  public static final String ACTION_ERROR = "com.cytetix.djremixoffline.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    // A request without a type is treated as a ringtone.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    // Starts as the error result and changes only after the default has been set, so any exception
    // thrown earlier reports ERROR.
    String action = ACTION_ERROR;
    try {
      InputStream in = openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
      Uri uri;
      try {
        uri = saveSound(in, item, type);
      } finally {
        // The input stream is closed whether or not the copy succeeded. Closing it is still inside
        // the outer try, so a failure to close also reports ERROR.
        in.close();
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      action = ACTION_RINGTONE_SET;
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
    }
    Intent result = new Intent(action);
    // With this category, a receiver's IntentFilter must list the default category to match.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Both results carry the type, so the screen knows which sound the outcome is for.
    result.putExtra(EXTRA_RINGTONE_TYPE, type);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  private InputStream openTrack(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // The same path the screen opens: "folder/uri", or the uri alone without a folder.
      return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
    }
    // A uri without a scheme, such as "/sdcard/tone.mp3", is read as a local file path. Any other
    // uri, such as http, is opened as a URL.
    if (Uri.parse(item.uri).getScheme() == null) {
      return new FileInputStream(item.uri);
    }
    return new URL(item.uri).openStream();
  }

  /**
   * Copies the track into the shared folder of its sound type and adds it to MediaStore as a sound
   * of that type; gives its MediaStore uri. From Android 10 MediaStore places the file itself.
   */
  private Uri saveSound(InputStream in, AudioItem item, int type) throws IOException {
    // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms. Every other type, ringtone
    // included, goes to Ringtones.
    String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    // The copy keeps the track's own file name, for example "a440.mp3" for "tones/a440.mp3".
    String name = Uri.parse(item.uri).getLastPathSegment();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE,
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
    values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
    // Only the flag of the requested type is true, so the new row appears in one sound picker
    // only.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Uri uri;
    OutputStream out;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android 10, MediaStore makes the file from the display name and relative folder; the
      // copy is then written through the returned uri.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
      uri = getContentResolver().insert(table, values);
      out = getContentResolver().openOutputStream(uri);
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(folder);
      // Creates the public folder if it is missing. An existing folder is fine.
      dir.mkdirs();
      File file = new File(dir, name);
      // A file of the same name is overwritten. This is why its old MediaStore row is deleted
      // before the insert below.
      out = new FileOutputStream(file);
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      // The row of an earlier copy of the same file goes first.
      getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
      uri = getContentResolver().insert(table, values);
    }
    try {
      byte[] buffer = new byte[8192];
      // Copies in 8 KB chunks until read reports the end of the stream.
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    } finally {
      // The output is closed even if the copy fails partway, so the file or MediaStore stream is
      // not left open.
      out.close();
    }
    return uri;
  }
}
