/*
 * Runs HTTP downloads queued as intents on the IntentService worker thread: each request is
 * checked against recorded cancels, skipped when its file already exists, streamed into a .part
 * file with throttled progress broadcasts, and renamed into place. Cancels bypass the queue:
 * onStartCommand, on the main thread, stores them in a concurrent map that the worker reads
 * between chunks. Every outcome leaves as a local broadcast whose action names the result and
 * whose extras copy the request.
 */
package com.belletix.ringtonemobilelegend;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a url over HTTP into the cache directory for AudioCacheService, one request after the other on its
 * worker thread, and reports through local FileDownloader broadcasts. Each broadcast carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT ...). The file is written next to its target
 * and renamed when complete, so a file at the target is always whole.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.sampledev.ringtonemobilelegend.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /** Url to the time of its last CANCEL: a request made before that time is cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL takes effect at once, also for the download that is running; it is then queued like any request so
     * that the service stops only when its queue is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent enters the queue, so the cancel is seen even while an earlier
        // download is running; without a TIMESTAMP extra the cancel time is now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (url != null) {
                cancelTimes.put(url, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Intents with any action, including the queued CANCEL, carry no download and end here.
        if (request == null || request.getAction() != null) {
            return;
        }
        String url = request.getStringExtra(PREFIX + "extra.FROM_URI");
        String path = request.getStringExtra(PREFIX + "extra.TO_PATH");
        // A request sent without TIMESTAMP counts as time 0, so any cancel recorded for its url
        // applies to it.
        long timestamp = request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        File target = new File(path);
        File part = new File(path + ".part");
        if (isCancelled(url, timestamp)) {
            send("CANCELLED", request);
            return;
        }
        // Without OVERWRITE an existing target is reported as DOWNLOADED with no network use.
        if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
            send("DOWNLOADED", request);
            return;
        }
        send("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any final status other than 200 ends in the ERROR broadcast.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters are cut off before the compare: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (refused.contains(mimeType)) {
                    throw new IOException("Not an audio file (" + mimeType + "): " + url);
                }
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastReport = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked between chunks, so a cancel stops the transfer within one read and
                    // removes the partial file.
                    if (isCancelled(url, timestamp)) {
                        out.close();
                        part.delete();
                        send("CANCELLED", request);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // lastReport starts at 0, so the first chunk reports at once; after that at
                    // most one PROGRESS per 500 ms of uptime.
                    if (SystemClock.uptimeMillis() - lastReport >= 500) {
                        lastReport = SystemClock.uptimeMillis();
                        Intent progress = new Intent().putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        // The request's extras are added after the byte counts, so the broadcast
                        // carries both.
                        send("PROGRESS", progress.putExtras(request));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Only a fully read file reaches the target name; if the rename fails, the catch
            // removes the .part file.
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + path);
            }
            send("DOWNLOADED", request);
        } catch (IOException e) {
            // Any failure, whether HTTP status, refused type, timeout or rename, deletes the
            // partial file and reports ERROR with the exception message.
            part.delete();
            send("ERROR", new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()).putExtras(request));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // Example: a request stamped 1000 is cancelled by a cancel at 1500 and by one at exactly
        // 1000, while a new request stamped 2000 runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void send(String broadcast, Intent extras) {
        // For example the action ends in "FileDownloader.broadcast.DOWNLOADED"; since the intent
        // carries the DEFAULT category, a receiver's filter must include it.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
