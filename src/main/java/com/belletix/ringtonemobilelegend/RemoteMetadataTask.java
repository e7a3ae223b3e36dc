/*
 * Fetches a remote track's tags off the main thread: doInBackground opens the URL with
 * MediaMetadataRetriever, readTags copies four tags into a TrackInfo, and deliver hands the
 * result, or null, to the callback. The retriever is released on every path, failure included.
 */
package com.belletix.ringtonemobilelegend;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL. The callback gets onTrackInfo(info), with null
 * when the track has no tags or cannot be read.
 */
public class RemoteMetadataTask extends InfoTask<String, TrackInfo> {

    public RemoteMetadataTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read, with an empty header map; with no URL at all, urls[0]
            // throws inside the try and the task yields null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read ends as null, so a failed read and a track
            // without tags reach the callback alike.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /**
     * Title, artist, album and year of the retriever's source, or null when it has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A TrackInfo whose four fields are all null is reported as null, so the callback needs
        // only one null check.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Any exception from release is swallowed, so a failed release never replaces the result
        // already chosen in doInBackground.
        try {
            retriever.release();
        } catch (Exception e) {
            // release() declares IOException from API 29 on; nothing is left to free
        }
    }
}
