/*
 * Reads the tags of a packaged track on a background thread. doInBackground points a
 * MediaMetadataRetriever at the byte range the descriptor marks, reads the tags through
 * RemoteMetadataTask.readTags, and releases the retriever and the descriptor on every path. The
 * InfoTask base passes the result to deliver.
 */
package com.belletix.ringtonemobilelegend;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged track from its asset file descriptor, which it closes. The callback
 * gets onTrackInfo(info), with null when the file has no tags or cannot be read.
 */
public class AssetMetadataTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetMetadataTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because the descriptor can cover the whole package
            // file. Without them the retriever would read from the start of that file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return RemoteMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            RemoteMetadataTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
