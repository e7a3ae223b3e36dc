/*
 * Runs each request on the IntentService worker thread, one at a time: onHandleIntent reads the
 * item, folder and type extras, copyToSharedStorage creates the MediaStore entry and streams the
 * track into it, and RingtoneManager then points the chosen default at that entry. Any failure on
 * the way, a missing item included, ends in the same failure toast and ERROR broadcast. The toast
 * is posted to the main looper because onHandleIntent does not run there.
 */
package com.belletix.ringtonemobilelegend;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. It copies the packaged
 * or remote track to the matching public directory of shared storage, adds the copy to the
 * MediaStore flagged as ringtone, notification or alarm, and makes it the default of that type.
 * It toasts the outcome and broadcasts RINGTONE_SET or ERROR (local, CATEGORY_DEFAULT). The
 * screens have already checked the write-settings and storage permissions, that storage is
 * mounted, that the track is no live stream and, for a ringtone, that the device is a phone.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by the extra keys and the broadcast actions, so senders and receivers must use the
     * full prefixed names.
     */
    private static final String PREFIX = "com.belletix.ringtonemobilelegend.SetRingtoneService.";
    private static final String TAG = "SetRingtoneService";
    /**
     * Applied to both connect and each read of a remote download, so 15 s to connect and up to 15
     * s of silence per read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so nothing is toasted or broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone, and any type other than notification or alarm gets
        // the ringtone label.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        String message;
        boolean set = false;
        if (item == null) {
            message = getString(R.string.unable_to_set_ringtone, label);
        } else {
            try {
                // The entry is complete before it becomes the default, so a failed copy throws
                // here and the old default stays in place.
                Uri uri = copyToSharedStorage(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
                message = getString(R.string.ringtone_set, item.title, label);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to set " + item.url, e);
                message = getString(R.string.unable_to_set_ringtone, label);
            }
        }
        // Copied to a final local so the anonymous Runnable can capture it.
        final String toastText = message;
        // Toast needs a looper thread and this runs on the worker thread, so showing it is posted
        // to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
            }
        });
        // The action is the prefix plus RINGTONE_SET or ERROR; because CATEGORY_DEFAULT is added,
        // a receiver's filter must list that category to match.
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into Ringtones, Notifications or Alarms of shared storage, named after its
     * title with the extension of its file, and adds it to the MediaStore with the flag of the
     * type set. An asset is opened under the playlist folder. From API 29 (scoped storage) the
     * MediaStore creates the file in that directory and the track is written through it; before,
     * the file is written there and its path is added (replacing an earlier entry of that path).
     * Returns the content Uri of the entry.
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // Anything that is neither notification nor alarm goes to Ringtones.
        String directoryName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The extension comes from the URL's last path segment, e.g. "sounds/hero.mp3" gives
        // ".mp3"; a segment without a dot gives no extension.
        String fileName = Uri.parse(item.url).getLastPathSegment();
        if (fileName == null) {
            fileName = "";
        }
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot) : "";
        // Each run of characters other than word characters, space, dot and hyphen becomes one
        // underscore, then the ends are trimmed, e.g. "Hero: Theme/2" gives "Hero_ Theme_2".
        String name = item.title != null ? item.title.replaceAll("[^\\w .-]+", "_").trim() : "";
        // With no usable title the file name without its extension is used, e.g. "hero.mp3" gives
        // "hero".
        if (name.length() == 0) {
            name = dot >= 0 ? fileName.substring(0, dot) : fileName;
        }
        String mimeType = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.ROOT))
                : null;
        ContentValues values = new ContentValues();
        // The MediaStore title keeps the raw title; only the file name uses the sanitised one.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one flag is true, and IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        // No earlier entry is removed on this path; the MediaStore places the file by DISPLAY_NAME
        // and RELATIVE_PATH.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name + extension);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
            uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            // insert can return null; then no stream is opened and the check below throws.
            out = uri != null ? resolver.openOutputStream(uri) : null;
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // mkdirs is tried only when the directory is missing, and failure aborts before any
            // MediaStore change.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            String path = new File(directory, name + extension).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Removing any entry with the same path first keeps the path from being listed twice
            // when the same track is set again.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            uri = resolver.insert(contentUri, values);
            out = new FileOutputStream(path);
        }
        if (uri == null || out == null) {
            throw new IOException("MediaStore refused " + name + extension);
        }

        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
            } else if (item.isRemote()) {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 aborts the copy before anything is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
                }
                in = connection.getInputStream();
            } else {
                throw new IOException("Neither an asset nor a remote file: " + item.url);
            }
            // Copies in 8 KiB chunks until end of stream, so the whole track is written before the
            // Uri is returned.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException | RuntimeException e) {
            // The half-written entry is removed so a failed copy leaves no broken sound behind,
            // and the exception goes on to onHandleIntent.
            resolver.delete(uri, null, null);
            throw e;
        } finally {
            // out is always open here and closed on both paths; in and connection are closed only
            // if they were opened.
            out.close();
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return uri;
    }
}
