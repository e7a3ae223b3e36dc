/*
 * Marks one track as downloaded in a named cache file, which may or may not be loaded in memory,
 * on an IntentService worker thread. Requests to this service run one at a time in arrival order,
 * so two of its updates never interleave their read and write. The result goes out as a local
 * broadcast that receivers match by action.
 */
package com.belletix.ringtonemobilelegend;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one (SET_DOWNLOADED): it takes that cache's map
 * (the registered one, else its file, else a new one), marks KEY downloaded at PATH, saves the file and broadcasts
 * SAVED with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with KEY. Started as a foreground
 * service, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.sampledev.ringtonemobilelegend.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Its own notification id, apart from the service's download notification.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action is dropped without a broadcast.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(PREFIX + "extra.KEY");
        File file = getFileStreamPath(filename);
        Intent intent;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A registered map is updated in place, so the cache service's own copy carries the
            // change too. The file is read only when no map is registered.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error, and the entry starts a fresh map. Other read
                    // failures fall to the ERROR branch.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, request.getStringExtra(PREFIX + "extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            map.write(file);
            // putExtras copies every extra of the request, so the receiver gets back whatever it
            // sent, autoplay data included.
            intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED").putExtras(request);
        } catch (IOException e) {
            intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR").putExtra(PREFIX + "extra.KEY", key);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
