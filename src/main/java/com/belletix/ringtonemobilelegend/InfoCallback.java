package com.belletix.ringtonemobilelegend;

/**
 * The one listener of every InfoTask. All methods are no-ops by default, so a listener overrides
 * only what it uses; it should not implement both a typed callback (onLoaded, onTrackInfo) and
 * onPostExecute, or it would act twice. Every call arrives on the UI thread.
 */
public interface InfoCallback {

    /** The task is about to start. */
    default void onPreExecute() {
    }

    /** A progress value published by the task. */
    default void onProgressUpdate(Object progress) {
    }

    /** The task finished with this result, after its typed callback was called. */
    default void onPostExecute(InfoTask task, Object result) {
    }

    /** The task was cancelled; no other callback follows. */
    default void onCancelled(InfoTask task) {
    }

    /** The status of a live stream, or ShoutcastStatus.empty() when it could not be read. */
    default void onLoaded(ShoutcastStatus status) {
    }

    /**
     * The status page could not be read: -1 the body is not a status page, -2 input/output failed
     * (html is null), -3 the server answered with another HTTP status than 200.
     */
    default void onError(String html, int code) {
    }

    /** The tags of a track; info is null when it has none. */
    default void onTrackInfo(TrackInfo info) {
    }
}
