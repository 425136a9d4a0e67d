/*
 * Base for the background tasks that fetch track info. doInBackground runs the subclass's load
 * with the first parameter off the main thread, and onPostExecute passes the result to deliver on
 * the main thread.
 */
package com.cytetix.djremixoffline;

import android.os.AsyncTask;

/**
 * Common base of the tasks that fetch what the track-info dialog shows. A screen keeps the
 * running task in one field and stops it with cancel(true) when its progress dialog is cancelled;
 * a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  @Override
  protected final Result doInBackground(Params... params) {
    // Only the first parameter is used, so execute must get at least one.
    return load(params[0]);
  }

  /** Runs on a worker thread; null when nothing could be read. */
  protected abstract Result load(Params param);

  @Override
  protected final void onPostExecute(Result result) {
    deliver(result);
  }

  /** Runs on the main thread with the result of load. */
  protected abstract void deliver(Result result);
}
