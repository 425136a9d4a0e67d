/*
 * Holds a screen's track list with its current index, and the shuffle and repeat rules that next()
 * and previous() follow over a play order of item indexes. PlaylistExpander builds a Playlist from
 * the screen's resource arrays and reads M3U and PLS files into their tracks, on a worker thread
 * that may cancel it. PlaylistLoader saves a Playlist, with its settings, player state and current
 * index, as JSON in app-private storage, and rebuilds it from that file. The shuffled order is not
 * saved; it is made again the first time it is needed.
 */
package com.cytetix.djremixoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tracks of one playlist screen, its current track and its shuffle and repeat rules.
 */
public class Playlist {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** How the screen gets its tracks: AUTOMATIC = from its track arrays, with no user step. */
  public enum LoadMode { AUTOMATIC }

  /** What moves to another track: the user, or the end of the track that played. */
  public enum AdvanceSource { MANUAL, COMPLETION }

  /** "AudioNNNNNN/playlist_..." names the playlist; it is also its asset folder. */
  public String id;
  public String title;
  public String description;
  public String website;
  public String artwork;
  public String genre;
  /** Asset folder of the ASSET tracks (they are opened as folder + "/" + uri). */
  public String folder;
  /** Class name of the screen that shows this playlist. */
  public String ownerClassName;
  public LoadMode loadMode = LoadMode.AUTOMATIC;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  /**
   * Playlist never adds or removes items, and build() hands it a copy, so item indexes stay
   * stable.
   */
  private final List<AudioItem> items;
  /**
   * -1 means no current track. setCurrentIndex accepts any value, so readers check it with
   * isValidIndex.
   */
  private int currentIndex = -1;
  /** Shuffled play order: item indexes in the order they play. Null until shuffle(). */
  private int[] order;

  Playlist(List<AudioItem> items) {
    this.items = items;
  }

  public int size() {
    return items.size();
  }

  /** True when other is the same playlist (same id), perhaps another copy of it. */
  public boolean matches(Playlist other) {
    // Two playlists that both have no id match each other.
    return other != null && (id == null ? other.id == null : id.equals(other.id));
  }

  /** True only for this very instance. */
  public boolean sameAs(Object other) {
    return this == other;
  }

  /** True when other plays its tracks in the same order. */
  public boolean hasSameOrder(Playlist other) {
    // Two playlists that were never shuffled both have a null order, so they count as having the
    // same order.
    return other != null && Arrays.equals(order, other.order);
  }

  /** Nothing to prepare: playlists are compared in place. The screens call it before a merge. */
  public static void prepareMerge() {
  }

  /** Makes a new random play order that starts with the current track. */
  public void shuffle() {
    // For example, with 4 items and current 2, a shuffle of [3,0,2,1] becomes [2,3,0,1]. next()
    // then moves on from the playing track instead of perhaps replaying it.
    List<Integer> list = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++) {
      list.add(i);
    }
    Collections.shuffle(list);
    if (isValidIndex(currentIndex)) {
      list.remove(Integer.valueOf(currentIndex));
      list.add(0, currentIndex);
    }
    order = new int[list.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = list.get(i);
    }
  }

  /** -1 when there is no current track. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex && isValidIndex(index);
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** Null for an index outside the list. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getItemUri(int index) {
    return isValidIndex(index) ? items.get(index).uri : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the first item whose uri equals the given one; a null uri never matches.
   */
  public int indexOf(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Moves to the next track in play order and returns it. At the end of a track ONE_TRACK repeats
   * it. Past the last track the list starts over, except at the end of a track without
   * ALL_TRACKS: then null is returned and the index stays.
   */
  public AudioItem next(AdvanceSource source) {
    if (items.isEmpty()) {
      return null;
    }
    // ONE_TRACK holds only at the end of a track; a manual next still moves on.
    if (source == AdvanceSource.COMPLETION && repeatMode == RepeatMode.ONE_TRACK
        && isValidIndex(currentIndex)) {
      return getCurrentItem();
    }
    // For example, with 3 items played in sequence and current 2, position 3 is past the end. A
    // COMPLETION under OFF then returns null and keeps index 2, while MANUAL wraps to 0. With no
    // current track, positionIn gives -1 and play starts at the first entry.
    int[] playOrder = playOrder();
    int position = positionIn(playOrder) + 1;
    if (position >= playOrder.length) {
      if (source == AdvanceSource.COMPLETION && repeatMode != RepeatMode.ALL_TRACKS) {
        return null;
      }
      position = 0;
    }
    currentIndex = playOrder[position];
    return getCurrentItem();
  }

  /** Moves to the previous track in play order (before the first comes the last). */
  public AudioItem previous() {
    if (items.isEmpty()) {
      return null;
    }
    int[] playOrder = playOrder();
    // With no current track, positionIn gives -1, so this is -2 and the last entry is chosen, just
    // as it is from the first entry.
    int position = positionIn(playOrder) - 1;
    currentIndex = playOrder[position < 0 ? playOrder.length - 1 : position];
    return getCurrentItem();
  }

  private int[] playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // A missing order, or one made for a different number of items, is made again. This also
      // covers a playlist read back from a file, whose order is not stored.
      if (order == null || order.length != items.size()) {
        shuffle();
      }
      return order;
    }
    // The sequential order is the identity and is built again on each call.
    int[] sequence = new int[items.size()];
    for (int i = 0; i < sequence.length; i++) {
      sequence[i] = i;
    }
    return sequence;
  }

  private int positionIn(int[] playOrder) {
    for (int i = 0; i < playOrder.length; i++) {
      if (playOrder[i] == currentIndex) {
        return i;
      }
    }
    return -1;
  }

  /** True when a track type in the screen's arrays names a playlist file to expand. */
  public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
    String[] types = context.getResources().getStringArray(typesArrayRes);
    String[] files = context.getResources().getStringArray(filesArrayRes);
    // Only index pairs present in both arrays are checked.
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.TrackType.fromCode(types[i]).isPlaylist()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a playlist from a screen's four track arrays. expand() replaces each entry whose type
   * is a playlist file (M3U or PLS, an asset under the folder or a URL) with the tracks it lists;
   * it reads files and the network, so it runs on a worker thread.
   */
  public static class PlaylistExpander {
    public String id;
    public String title;
    public String description;
    public String website;
    public String artwork;
    public String genre;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private Context context;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * These flags are volatile because expand() runs on a worker while another thread polls them
     * or calls cancel().
     */
    private volatile boolean started;
    private volatile boolean expanding;
    private volatile boolean cancelled;

    public PlaylistExpander(Context context) {
      // The application context is kept rather than the caller's, so the expander holds no
      // reference to a screen.
      this.context = context.getApplicationContext();
    }

    /**
     * This constructor keeps no context; asset playlists then open through the application's
     * global context.
     */
    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    /** Adds the tracks of the four arrays as they are. */
    public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
        int descriptionsRes, int typesRes) {
      String[] files = context.getResources().getStringArray(filesRes);
      String[] titles = context.getResources().getStringArray(titlesRes);
      String[] descriptions = context.getResources().getStringArray(descriptionsRes);
      String[] types = context.getResources().getStringArray(typesRes);
      // files sets the count; the other three arrays are read at the same indexes.
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromCode(types[i])));
      }
      return this;
    }

    /** Adds the tracks of the four arrays, each playlist file replaced by its tracks. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      // started makes build() return null when nothing is found; addTracks alone never sets it.
      started = true;
      expanding = true;
      // cancel() stops the loop between entries. Tracks already added remain and build() still
      // uses them.
      for (int i = 0; i < files.length && !cancelled; i++) {
        AudioItem.TrackType type = AudioItem.TrackType.fromCode(types[i]);
        if (!type.isPlaylist()) {
          items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
          continue;
        }
        try {
          addListedTracks(files[i], type, descriptions[i]);
        } catch (IOException e) {
          // A playlist file that can't be read is left out; the other tracks stay.
          e.printStackTrace();
        }
      }
      expanding = false;
      return this;
    }

    private void addListedTracks(String file, AudioItem.TrackType type, String description)
        throws IOException {
      URL base = null;
      InputStream in;
      // Asset playlists are read from the id folder, which build() also stores as the playlist's
      // folder. The URL of a web playlist becomes the base for its relative entries.
      if (type == AudioItem.TrackType.ASSET_PLAYLIST) {
        Context ctx = context != null ? context : AndromoApplication.getAppContext();
        in = ctx.getAssets().open(id + "/" + file);
      } else {
        base = new URL(file);
        URLConnection connection = base.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        in = connection.getInputStream();
      }
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        Map<String, String> pls = null;
        String entryTitle = null;
        String length = null;
        String line;
        // Checking cancelled on each line lets a long or endless remote file be abandoned partway
        // through.
        while ((line = reader.readLine()) != null && !cancelled) {
          line = line.trim();
          if (line.isEmpty()) {
            continue;
          }
          // A [playlist] header switches to PLS. From then on every key=value line is stored under
          // a lower-case key and read out after the loop.
          if (pls == null && line.equalsIgnoreCase("[playlist]")) {
            pls = new HashMap<String, String>();
          } else if (pls != null) {
            // PLS: FileN=, TitleN=, LengthN= (-1 for a live stream).
            int equals = line.indexOf('=');
            if (equals > 0) {
              pls.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
            }
          } else if (line.startsWith("#EXTINF:")) {
            // M3U: #EXTINF:seconds,title (seconds -1 for a live stream).
            int comma = line.indexOf(',');
            // For example, "#EXTINF:-1,Radio One" gives length "-1" and title "Radio One"; 8 is
            // the length of "#EXTINF:".
            length = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
            entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
          } else if (!line.startsWith("#")) {
            // The EXTINF values apply only to this one location and are cleared after it.
            items.add(listedTrack(line, entryTitle, length, base, description));
            entryTitle = null;
            length = null;
          }
        }
        // Entries are taken from File1 upward and stop at the first missing number, so File1,
        // File2 and File4 yield two tracks.
        for (int n = 1; pls != null && pls.containsKey("file" + n); n++) {
          items.add(listedTrack(pls.get("file" + n), pls.get("title" + n), pls.get("length" + n), base, description));
        }
      } finally {
        in.close();
      }
    }

    /** A name without a scheme is an asset under the folder, or relative to a playlist URL. */
    private static AudioItem listedTrack(String location, String entryTitle, String length, URL base,
        String description) throws IOException {
      // For example, the entry song.mp3 in a playlist at .../lists/a.m3u resolves to
      // .../lists/song.mp3. From an asset playlist there is no base, so a relative name stays as
      // written and becomes an ASSET track.
      boolean web = location.contains("://");
      if (!web && base != null) {
        location = new URL(base, location).toString();
        web = true;
      }
      // A web entry with length -1 is a live stream; any other or missing length makes it REMOTE.
      AudioItem.TrackType type = !web ? AudioItem.TrackType.ASSET
          : "-1".equals(length) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
      return new AudioItem(entryTitle != null && !entryTitle.isEmpty() ? entryTitle : location,
          description, location, type);
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isStarted() {
      return started;
    }

    public boolean isExpanding() {
      return expanding;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    /** The playlist; null when expand() found no track at all. */
    public Playlist build() {
      // An expander whose expand() never ran still builds when it is empty.
      if (started && items.isEmpty()) {
        return null;
      }
      // The items are copied, so later changes to the expander don't reach the playlist.
      Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
      playlist.id = id;
      playlist.folder = id;
      playlist.title = title;
      playlist.description = description;
      playlist.website = website;
      playlist.artwork = artwork;
      playlist.genre = genre;
      playlist.ownerClassName = ownerClassName;
      playlist.loadMode = loadMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      return playlist;
    }
  }

  /**
   * Writes a playlist as a JSON file in the app's files folder, with its save time, and reads it
   * back.
   */
  public static class PlaylistLoader {
    public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

    /**
     * The state is public and volatile because other threads read it; read() leaves a CANCELLED
     * state in place.
     */
    public volatile LoadState state = LoadState.IDLE;
    /** Save time of the opened file (ms since the epoch). */
    public long timestamp;
    private Playlist playlist;
    private JSONObject json;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Opens a saved file and reads its save time; a file that is no saved playlist throws IOException. */
    public void open(Context context, String filename) throws IOException {
      state = LoadState.LOADING;
      InputStream in = context.openFileInput(filename);
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to the end of the file; the bytes are decoded as UTF-8, the same encoding write()
        // uses.
        for (int n; (n = in.read(buffer)) > 0; ) {
          bytes.write(buffer, 0, n);
        }
        json = new JSONObject(bytes.toString("UTF-8"));
        // Malformed JSON or a missing timestamp marks the loader FAILED and throws an IOException
        // that wraps the JSON error.
        timestamp = json.getLong("timestamp");
      } catch (JSONException e) {
        state = LoadState.FAILED;
        throw new IOException(e);
      } finally {
        in.close();
      }
    }

    /** The playlist of the opened file. */
    public Playlist read(Context context) throws IOException {
      // Needs open() first, which holds the parsed JSON; read() only converts it.
      try {
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++) {
          JSONObject o = array.getJSONObject(i);
          // An unknown type or mode name throws IllegalArgumentException, which ends in FAILED
          // just as bad JSON does.
          AudioItem item = new AudioItem(text(o, "title"), text(o, "description"), text(o, "uri"),
              AudioItem.TrackType.valueOf(o.getString("type")));
          item.artist = text(o, "artist");
          item.album = text(o, "album");
          item.year = text(o, "year");
          items.add(item);
        }
        Playlist p = new Playlist(items);
        p.id = text(json, "id");
        p.title = text(json, "title");
        p.description = text(json, "description");
        p.website = text(json, "website");
        p.artwork = text(json, "artwork");
        p.genre = text(json, "genre");
        p.folder = text(json, "folder");
        p.ownerClassName = text(json, "ownerClassName");
        p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        // The saved index is restored as it is. The shuffle order is not restored, so playOrder()
        // makes a new one that starts from this index.
        p.currentIndex = json.getInt("currentIndex");
        if (state != LoadState.CANCELLED) {
          state = LoadState.LOADED;
        }
        return p;
      } catch (JSONException | IllegalArgumentException e) {
        state = LoadState.FAILED;
        throw new IOException(e);
      }
    }

    /**
     * Writes the playlist given to the constructor, replacing any file of that name in app-private
     * storage. The timestamp is the time of the write.
     */
    public void write(Context context, String filename) throws IOException {
      state = LoadState.SAVING;
      try {
        JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items) {
          // JSONObject.put leaves out null fields, and text() brings them back as null because it
          // treats a missing key like a JSON null.
          array.put(new JSONObject().put("title", item.title).put("description", item.description)
              .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
              .put("album", item.album).put("year", item.year));
        }
        JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis())
            .put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
            .put("website", playlist.website).put("artwork", playlist.artwork).put("genre", playlist.genre)
            .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
            .put("loadMode", playlist.loadMode.name()).put("shuffleMode", playlist.shuffleMode.name())
            .put("repeatMode", playlist.repeatMode.name()).put("playerState", playlist.playerState.name())
            .put("currentIndex", playlist.currentIndex).put("items", array);
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(o.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        state = LoadState.SAVED;
      } catch (JSONException e) {
        state = LoadState.FAILED;
        throw new IOException(e);
      }
    }

    public boolean isLoading() {
      return state == LoadState.LOADING;
    }

    public boolean isSaving() {
      return state == LoadState.SAVING;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoadState.FAILED;
    }

    private static String text(JSONObject o, String key) throws JSONException {
      return o.isNull(key) ? null : o.getString(key);
    }
  }
}
