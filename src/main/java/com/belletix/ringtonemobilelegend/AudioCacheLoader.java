/*
 * IntentService that loads one cache file into AudioCacheService and reports the outcome by local
 * broadcast. Requests are handled one at a time on the service's worker thread. The result name
 * picks the broadcast action, and the request's FILENAME and MERGE_AND_DELETE extras are passed
 * back so a receiver can match the reply to its request.
 */
package com.belletix.ringtonemobilelegend;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files on its worker thread, registers the map with
 * AudioCacheService.putCache and then broadcasts LOADED; a missing file gives FILE_NOT_FOUND and any other failure
 * ERROR. Each broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Shared prefix of the extra keys and the broadcast actions.
     */
    private static final String PREFIX = "com.sampledev.ringtonemobilelegend.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // putCache runs only once read has returned the whole map. FileNotFoundException is
            // caught before IOException because it is a subclass.
            AudioCacheService.putCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a missing file gives the action PREFIX +
        // "AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FILENAME", filename);
        intent.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                request.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
