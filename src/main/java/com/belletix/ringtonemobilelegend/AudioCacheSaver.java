/*
 * Persists an in-memory audio cache map to disk on an IntentService worker thread and tells local
 * listeners the outcome. The caller passes only a file name. The map is looked up in
 * AudioCacheService's registry, so it must be registered there before the intent is handled.
 */
package com.belletix.ringtonemobilelegend;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's files, on its
 * worker thread, and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service, so it goes to the
 * foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.sampledev.ringtonemobilelegend.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Its own notification id, apart from the service's download notification.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Starts as ERROR, so a map that is not registered and a failed write both end in the same
        // broadcast.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes with both outcomes, so a listener can tell which cache the result is
        // for.
        intent.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
