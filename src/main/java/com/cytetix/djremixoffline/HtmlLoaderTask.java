/*
 * Reads a Shoutcast server's /7.html status page for a stream url and turns its comma-separated
 * line into TrackMetadata. load() fetches the page up to a size cap and saves the url and an error
 * code in fields. It returns parse()'s result, or null on failure. deliver() then calls onSuccess
 * with the metadata, or onError with the saved url and code.
 */
package com.cytetix.djremixoffline;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's Shoutcast status page (the server's /7.html, whose body reads
 * "current listeners,stream status,peak,max,unique listeners,bitrate,current song") and parses it
 * into TrackMetadata. Its DownloadListener gets onSuccess, or onError with the stream's url and an
 * error code.
 */
public class HtmlLoaderTask extends TrackInfoTask<String, TrackMetadata> {

  /** The page was read but holds no status line. */
  public static final int ERROR_NOT_STATUS_PAGE = -1;
  /** The server could not be reached or the page not read. */
  public static final int ERROR_CONNECTION = -2;
  /** The server answered the page request with an HTTP error. */
  public static final int ERROR_HTTP_STATUS = -3;

  public interface DownloadListener {
    void onSuccess(TrackMetadata metadata);

    /** html is the url of the stream whose page failed. */
    void onError(String html, int errorCode);
  }

  private static final Pattern BODY =
      Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final DownloadListener downloadListener;
  private String url;
  private int errorCode;

  public HtmlLoaderTask(DownloadListener downloadListener) {
    this.downloadListener = downloadListener;
  }

  @Override
  protected TrackMetadata load(String streamUrl) {
    url = streamUrl;
    HttpURLConnection connection = null;
    try {
      // An absolute path replaces the stream's own path, so a stream at host:8000/live gives
      // host:8000/7.html.
      connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
      // A Shoutcast server sends the stream itself, not the page, to clients that aren't browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      // Any status other than 200 is reported as ERROR_HTTP_STATUS, before any body is read.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        errorCode = ERROR_HTTP_STATUS;
        return null;
      }
      StringBuilder page = new StringBuilder();
      Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
      char[] buffer = new char[1024];
      // The page is short; the cap stops a server that answers with its stream.
      for (int n; page.length() < 16384 && (n = reader.read(buffer)) > 0; ) {
        page.append(buffer, 0, n);
      }
      reader.close();
      TrackMetadata metadata = parse(page.toString());
      // A page that was read but doesn't parse is reported apart from a connection failure.
      if (metadata == null) {
        errorCode = ERROR_NOT_STATUS_PAGE;
      }
      return metadata;
    } catch (IOException | RuntimeException e) {
      errorCode = ERROR_CONNECTION;
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /** The metadata in a status page, or null when it has none. */
  static TrackMetadata parse(String page) {
    Matcher body = BODY.matcher(page);
    if (!body.find()) {
      return null;
    }
    // The song title may itself hold commas, so it takes the rest of the line.
    String[] fields = Html.fromHtml(body.group(1)).toString().trim().split(",", 7);
    // For example, "12,1,40,100,9,128,Artist - Song, Live" splits into six counts and the title
    // "Artist - Song, Live". Fewer than seven fields means the page has no status line.
    if (fields.length < 7) {
      return null;
    }
    TrackMetadata metadata = new TrackMetadata();
    // Any count that isn't a number makes the whole page count as having no status line.
    try {
      metadata.currentListeners = Integer.parseInt(fields[0].trim());
      metadata.serverStatus = Integer.parseInt(fields[1].trim());
      metadata.peakListeners = Integer.parseInt(fields[2].trim());
      metadata.maxListeners = Integer.parseInt(fields[3].trim());
      metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
      metadata.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    metadata.streamTitle = fields[6].trim();
    return metadata;
  }

  @Override
  protected void deliver(TrackMetadata metadata) {
    // url and errorCode hold the values of the last load. errorCode is read only when metadata is
    // null, and every path that returns null sets it.
    if (metadata != null) {
      downloadListener.onSuccess(metadata);
    } else {
      downloadListener.onError(url, errorCode);
    }
  }
}
