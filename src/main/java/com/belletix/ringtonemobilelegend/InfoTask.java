/*
 * Adapts AsyncTask's main-thread hooks to an InfoCallback: each hook forwards only when the
 * callback is non-null, and subclasses supply doInBackground and deliver, which maps the result
 * onto the matching typed callback.
 */
package com.belletix.ringtonemobilelegend;

import android.os.AsyncTask;

/**
 * A background lookup of track information that reports to one InfoCallback on the UI thread:
 * first the task's typed callback, then onPostExecute. A cancelled task reports only onCancelled.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Object, Result> {

    protected final InfoCallback callback;

    protected InfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Hands the result to the callback's typed method.
     */
    protected abstract void deliver(Result result);

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onPreExecute();
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Only the first published value is passed on.
        if (callback != null && values != null && values.length > 0) {
            callback.onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (callback != null) {
            // deliver runs before the generic onPostExecute, so the typed callback always comes
            // first.
            deliver(result);
            callback.onPostExecute(this, result);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        if (callback != null) {
            // AsyncTask calls this instead of onPostExecute after a cancel, so deliver is skipped.
            callback.onCancelled(this);
        }
    }
}
