/*
 * Deletes the file at the first path passed to execute() on the AsyncTask worker thread. It then
 * hands File.delete's result to the listener on the main thread; the result is false when nothing
 * was removed.
 */
package com.cytetix.djremixoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and tells the listener the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteListener {
    void onFileDeleted(boolean deleted);
  }

  private final FileDeleteListener listener;

  public FileDeleteTask(FileDeleteListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    listener.onFileDeleted(deleted);
  }
}
