/*
 * Keeps an in-memory map of audio cache entries keyed by url, tied to a named cache file, and
 * drives separate loader, saver, updater and downloader services through intents and in-process
 * local broadcasts. Callers bind through ServiceBinder or send action intents to select a cache
 * file, read or set item state, and start, cancel or delete downloads. Each download goes to
 * FileDownloader, and its broadcasts come back to FileDownloaderReceiver. That receiver updates
 * the current map and decrements an active-download count; when the count reaches zero it saves if
 * needed and leaves the foreground. Maps are handed to the loader and saver through a static
 * registry keyed by filename, while savingFilename and loadingFilename stop a second request for a
 * file whose save or load is still running. Status changes stamp lastChangeTime, which is compared
 * with lastSaveTime to decide whether a save is needed.
 */
package com.belletix.ringtonemobilelegend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.belletix.ringtonemobilelegend.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

	/**
	 * Name of the cache file that cacheMap belongs to; empty until selectCache or setCurrentFile
	 * sets it. Download and cancel intents carry it so results can be matched back to this file
	 * even after another file is selected.
	 */
	private String currentFilename = "";
	/**
	 * Filename whose save is running; startSaving refuses a second save of the same name until a
	 * saver broadcast for it resets this to empty.
	 */
	private String savingFilename;
	/**
	 * Filename whose load is running; loadCache refuses a duplicate request for it, and loader
	 * broadcasts for that name reset it to empty.
	 */
	private String loadingFilename;
	/**
	 * A file to load once the running save ends; each saver outcome loads it and clears it, and
	 * loadCache clears it when that file is loaded directly.
	 */
	private String pendingFilename = "";

	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Copied into lastSaveTime only by the matching SAVED broadcast; a cancelled or failed save
	 * leaves lastSaveTime unchanged, so the changes still count as unsaved.
	 */
	private long saveStartTime;

	/**
	 * Registry shared by every instance and by the loader and saver, which are only given a
	 * filename. It is created lazily by the first putCache, so getCache returns null before then.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Urls handed to the downloader and not yet finished. The set is replaced by null whenever it
	 * empties, so null also means no pending urls.
	 */
	private Set<String> pendingUrls;
	/**
	 * Incremented once for each download started. It is decremented when a DOWNLOADED, CANCELLED
	 * or ERROR broadcast or an updater result closes one, and clamped at zero. Reaching zero saves
	 * if needed and removes the foreground notification.
	 */
	private int activeDownloads;

	private CacheStatusListener listener;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Assigned in onCreate; every broadcast sent or received here stays inside this app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * A null map removes the entry under that name, and an empty or null name is ignored, so the
	 * registry never holds an empty key.
	 */
	public static void putCache(String filename, AudioCacheMap audioCacheMap) {

		if (filename == null || filename.length() == 0) {
			return;
		}

		if (caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (caches != null) {

			if (audioCacheMap != null) {
				caches.put(filename, audioCacheMap);
			}
			else {
				caches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any putCache, or when nothing is registered under the
	 * name.
	 */
	public static AudioCacheMap getCache(final String filename) {

		if (filename != null && filename.length() > 0 && caches != null) {

			return caches.get(filename);
		}

		return null;
	}

	/**
	 * Saves the current file only if a status change, load or merge happened after the start of
	 * the last save that succeeded.
	 */
	private void saveIfChanged() {

		if (hasUnsavedChanges()) {

			startSaving(currentFilename, cacheMap);
		}
	}

	/**
	 * Saves without the change check; used when switching files and for explicit SAVE_CACHE
	 * requests.
	 */
	private void saveCache(String filename) {

		startSaving(filename, cacheMap);
	}

	/**
	 * Ignores empty names and null maps. A second call for the file already being saved also
	 * returns at once; for example, two saves of "a" before its SAVED broadcast start only one
	 * saver.
	 */
	private void startSaving(String filename, AudioCacheMap audioCacheMap) {

		if (filename == null || filename.length() == 0 || audioCacheMap == null) {
			return;
		}

		if (filename.equals(savingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the filename, so the map is registered under that name before
		// the saver starts.
		putCache(filename, audioCacheMap);
		intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME", filename);
		savingFilename = filename;
		saveStartTime = System.currentTimeMillis();
		// A foreground start lets the saver run even while the app is in the background on newer
		// Android versions.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * The loader's result arrives in AudioCacheLoaderReceiver; a LOADED broadcast for
	 * currentFilename is what installs the loaded map.
	 */
	final void loadCache(String filename) {

		if (filename == null || filename.length() == 0) {
			return;
		}

		if (filename.equals(loadingFilename)) {
			return;
		}

		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);

		// A deferred load of this file is now under way, so it is no longer deferred.
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * Stores a notfound_ flag in this service's private preferences. mergeCache then never asks
	 * the loader for that file again; nothing in this file clears the flag.
	 */
	private static void markNotFound(Context context, String filename) {

		if (filename == null || filename.length() == 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * When no map is registered under the name, a fresh empty map is registered and a load is
	 * started; the LOADED handler later calls this again with merge set. When a map is registered,
	 * this service's listeners are attached to it, and with merge the previous current map's
	 * entries are merged into it before it becomes current.
	 */
	private void setCurrentFile(final String filename, boolean merge) {

		AudioCacheMap audioCacheMap = getCache(filename);
		if (audioCacheMap == null) {

			cacheMap = new AudioCacheMap(cacheMapListener);
			cacheMap.statusListener = statusListener;
			putCache(filename, cacheMap);

			loadCache(filename);
		}
		else {
			audioCacheMap.fileListener = cacheMapListener;
			audioCacheMap.statusListener = statusListener;
			// Merging only applies between two distinct maps; when the registered map already is
			// the current one there is nothing to fold in.
			if (merge && cacheMap != null && audioCacheMap != cacheMap) {
				audioCacheMap.mergeFrom(cacheMap);
			}

			cacheMap = audioCacheMap;
		}

		currentFilename = filename;
	}

	/**
	 * Both stamps are wall-clock millis. lastChangeTime is set on every status change and after a
	 * load or merge. lastSaveTime is the start of the save whose SAVED broadcast arrived last.
	 */
	private boolean hasUnsavedChanges() {

		// Example: a status changes at 1000, a save starts at 900 and its SAVED broadcast sets
		// lastSaveTime to 900; 1000 > 900, so the change still counts as unsaved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The set is created on first use; adding a url that is already pending leaves it unchanged.
	 */
	private void addPending(String url) {

		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}

		pendingUrls.add(url);
	}

	/**
	 * False for a null url or when nothing is pending.
	 */
	final boolean isPending(String url) {

		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * Expects a non-null name. The same name as the current one does nothing. When no file is
	 * current yet, the existing map is merged into the selected file's map. Otherwise the old file
	 * is saved under its own name and the new file replaces it without merging. With no map at
	 * all, the call goes straight to setCurrentFile.
	 */
	public final void selectCache (String filename) {

		if (filename.length() == 0)
			return;

		if (cacheMap != null) {
			if (filename.equals(currentFilename))
				return;

			if (currentFilename == null || currentFilename.length() == 0) {

				setCurrentFile(filename, true);
				return;
			}

			putCache(currentFilename, cacheMap);
			saveCache(currentFilename);
		}

		setCurrentFile(filename, false);
	}

	/**
	 * These accessors delegate to the current map. With no map, the getters return neutral values
	 * (an empty item, false or an empty path) and the setters do nothing.
	 */
	public final CacheItem getCacheItem(String url) {

		if (cacheMap != null)
			return cacheMap.getItem(url);

		return CacheItem.empty();
	}

	public final boolean hasItem(String url) {

		if (cacheMap != null)
			return cacheMap.contains(url);

		return false;
	}

	public final boolean isDownloaded(String url) {

		if (cacheMap != null)
			return cacheMap.isDownloaded(url);

		return false;
	}

	public final String getItemPath(String url) {

		if (cacheMap != null)
			return cacheMap.getPath(url);

		return "";
	}

	public final void setItemStatus(String url, CacheItemState status) {

		if (cacheMap != null)
			cacheMap.setStatus(url, status);
	}

	public final void setItemProgress(String url, int percentage) {

		if (cacheMap != null)
			cacheMap.setProgress(url, percentage);
	}

	public final void setItemFlag(String url, boolean downloaded) {

		if (cacheMap != null)
			cacheMap.setFlag(url, downloaded);
	}

	/**
	 * Built once and reused for every download notification, so text and progress set by one
	 * update stay until they are overwritten; it posts to the "audio_cache" channel that onCreate
	 * creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	public final boolean startDownload(final String url) {

		return download(url, false, false, null);
	}

	/**
	 * Returns true when the url is already pending, when it is already cached with its file
	 * present, or when a download starts. It returns false when there is no map, the url is empty,
	 * or ConnectionSettings does not allow downloads.
	 */
	public final boolean download(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent afterDownload) {

		// A repeat request for a url still in flight starts nothing new and does not send its
		// PendingIntent.
		if (isPending(url)) {
			return true;
		}

		// Clears any file name left by an earlier progress update, so the foreground notification
		// starts with empty text.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if (cacheMap != null && url != null && url.length() > 0) {

			// With overwrite set the cache hit is skipped and the file is fetched again.
			if (!overwrite && cacheMap.isDownloaded(url)) {

				String path = cacheMap.getPath(url);

				// If the map says downloaded but the file is gone, control falls through and the
				// url is downloaded again.
				if (new File(path).exists()) {
					// The file is usable as it is, so the item returns to NONE and listeners get
					// ALREADY_IN_CACHE with its path instead of DOWNLOADED.
					cacheMap.setStatus(url, CacheItemState.NONE);
					Intent downloadIntent = new Intent();
					downloadIntent.setAction("com.sampledev.ringtonemobilelegend.AudioCache.broadcast.ALREADY_IN_CACHE");
					downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadIntent.putExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI", url);
					downloadIntent.putExtra("com.sampledev.ringtonemobilelegend.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadIntent);

					// The after-download action only runs when autoplay was requested; a cancelled
					// PendingIntent is ignored.
					if (autoplay && afterDownload != null) {
						try {
							afterDownload.send();
						}
						catch (PendingIntent.CanceledException ex) {

							// Pending intent cancelled
						}
					}

					return true;
				}
			}

			if(ConnectionSettings.isDownloadAllowed()) {

				// QUEUED is set first; the downloader's DOWNLOADING broadcast moves the item on
				// later.
				cacheMap.setStatus(url, CacheItemState.QUEUED);

				// The result of mkdirs is not checked. The item's path is stored before the intent
				// is built, so TO_PATH below reads the new path.
				new File(cacheMap.getDirectory()).mkdirs();
				String filepath = cacheMap.createPath(url);
				cacheMap.setPath(url, filepath);

				final long timestamp = System.currentTimeMillis();
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI", url);
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.TO_PATH", cacheMap.getPath(url));
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.AUTOPLAY", autoplay);
				// The receivers compare this name with currentFilename to route the result, and
				// hand it to AudioCacheUpdater when the files differ.
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.TIMESTAMP", timestamp);

				if (afterDownload != null) {
					intent.putExtra("com.sampledev.ringtonemobilelegend.extra.AUTOPLAY_INTENT", afterDownload);
				}
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.OVERWRITE", overwrite);

				ArrayList<String> disallowedMimeTypes = new ArrayList<>();
				disallowedMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.sampledev.ringtonemobilelegend.extra.UNACCEPTABLE_MIME_TYPES", disallowedMimeTypes);
				// Counted before the service is started; the receivers below balance this with one
				// decrement per finished, cancelled or failed download.
				activeDownloads += 1;

				// Each download passes the same notification id, so repeated calls keep one
				// foreground notification, which the PROGRESS handler then updates.
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);

				addPending(url);

				return true;
			}
		}

		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled, and this only sends a CANCEL request to
	 * FileDownloader. Status, pending set and counter change when its CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String url) {

		if (cacheMap != null && url != null && url.length() > 0) {
			CacheItemState status = cacheMap.getStatus(url);
			if (status == CacheItemState.QUEUED || status == CacheItemState.DOWNLOADING) {

				final long timestamp = System.currentTimeMillis();
				Intent intent = new Intent("com.sampledev.ringtonemobilelegend.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI", url);
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.TIMESTAMP", timestamp);
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false with no map, an empty url, downloads not allowed, or an item not flagged
	 * downloaded. Otherwise it returns true before FileDeleter reports, and does so whether or not
	 * a file exists at the stored path.
	 */
	public final boolean deleteFile(final String url) {

		if (cacheMap == null || url == null || url.length() == 0 || !ConnectionSettings.isDownloadAllowed()) {

			return false;
		}

		if (cacheMap.isDownloaded(url)) {

			final String path = cacheMap.getPath(url);

			if (path != null && path.length() > 0) {

				if (new File(path).exists()) {

					// The outcome arrives later in onDeleted. Only a successful delete clears the
					// flag and broadcasts DELETED; a failure leaves the item as it was and
					// broadcasts an error naming the path.
					new FileDeleter(new FileDeleter.DeleteCallback() {

						@Override
						public void onDeleted(boolean success) {

							if (success) {
								cacheMap.setFlag(url, false);
								cacheMap.setStatus(url, CacheItemState.NONE);
								broadcastDeleted(url, path);
							}
							else {
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}
				else {

					// File does not exist.
					cacheMap.setFlag(url, false);
					// With no file on disk, the entry is reset at once and no DELETED broadcast is
					// sent.
					cacheMap.setStatus(url, CacheItemState.NONE);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Runs before any command or bind. Receivers are registered here so that the downloader,
	 * loader, saver and updater results started by the methods above can reach this instance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager =  LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. This one is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer normally creates the map. The EMPTY check gives this service its
		// own map rather than the shared empty one.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheMapListener);
		}
		// statusListener is declared after cacheMap, so the map built by the field initializer has
		// no status listener until it is attached here.
		cacheMap.statusListener = statusListener;

		// Register FileDownloader receiver
		if (downloaderReceiver == null) {

			IntentFilter downloaderFilter = new IntentFilter("com.sampledev.ringtonemobilelegend.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.sampledev.ringtonemobilelegend.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.sampledev.ringtonemobilelegend.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.sampledev.ringtonemobilelegend.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.sampledev.ringtonemobilelegend.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		// Register AudioCacheSaver receiver
		if (saverReceiver == null) {

			IntentFilter filter = new IntentFilter("com.sampledev.ringtonemobilelegend.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sampledev.ringtonemobilelegend.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sampledev.ringtonemobilelegend.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {

				broadcastManager.registerReceiver(saverReceiver, filter);
				// A new instance starts with no save or load recorded as in flight, so the
				// duplicate guards do not block the first request.
				savingFilename = "";
			}
		}

		// Register AudioCacheLoader receiver
		if (loaderReceiver == null) {

			IntentFilter cacheLoaderFilter = new IntentFilter("com.sampledev.ringtonemobilelegend.AudioCacheLoader.broadcast.LOADED");
			cacheLoaderFilter.addAction("com.sampledev.ringtonemobilelegend.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			cacheLoaderFilter.addAction("com.sampledev.ringtonemobilelegend.AudioCacheLoader.broadcast.CANCELLED");
			cacheLoaderFilter.addAction("com.sampledev.ringtonemobilelegend.AudioCacheLoader.broadcast.ERROR");
			cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {

				broadcastManager.registerReceiver(loaderReceiver, cacheLoaderFilter);
				loadingFilename = "";
			}
		}

		// Register AudioCacheUpdater receiver
		if (updaterReceiver == null) {

			IntentFilter filter = new IntentFilter("com.sampledev.ringtonemobilelegend.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.sampledev.ringtonemobilelegend.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.sampledev.ringtonemobilelegend.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
	 * fall back to currentFilename when no filename extra is given. START_NOT_STICKY means the
	 * system does not restart this service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String action = intent.getAction();
		if (action.equals("com.sampledev.ringtonemobilelegend.AudioCache.action.START")) {
		}
		else if (action.equals("com.sampledev.ringtonemobilelegend.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME");
			if (filename == null || filename.length() == 0) {

				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			// Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if there
			// are unsaved changes. If no name could be found, startSaving ignores the empty
			// filename.
			if (!intent.getBooleanExtra("com.sampledev.ringtonemobilelegend.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.sampledev.ringtonemobilelegend.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME");
			if (filename == null || filename.length() == 0) {

				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			loadCache(filename);
		}
		else if (action.equals("com.sampledev.ringtonemobilelegend.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.belletix.ringtonemobilelegend.AudioCache.action.DOWNLOAD")) {

			// DOWNLOAD and DELETE read their extras under the com.belletix prefix, so senders must
			// use those exact keys.
			String url = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.belletix.ringtonemobilelegend.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY", false);
			PendingIntent queuedAction = intent.getParcelableExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY_INTENT");

			download(url, overwrite, autoplay, queuedAction);
		}
		else if (action.equals("com.belletix.ringtonemobilelegend.AudioCache.action.DELETE")) {

			String url = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI");

			deleteFile(url);
		}

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this service through the AudioCacheControl interface.
		return new ServiceBinder<AudioCacheControl>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	/**
	 * The receivers are removed before saveIfChanged, so the result of that final save is not
	 * handled by this instance. The listeners are then detached, so a map kept in the registry no
	 * longer calls into this service.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {

			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {

			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingFilename was just reset to empty, so the duplicate-save guard cannot block this
		// save.
		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.fileListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * Handles FileDownloader broadcasts. One counts for this service when its cache filename is
	 * currentFilename or its url is in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			String filename = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.AUDIO_CACHE_FILENAME");
			boolean currentFile = filename != null && filename.equals(currentFilename);

			if ("com.sampledev.ringtonemobilelegend.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String uri = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI");

				// DOWNLOADING marks the item, records the url as pending even if this instance did
				// not start it, and forwards the event with its target path.
				if (uri != null && uri.length() > 0 && (currentFile || cacheMap.contains(uri))) {

					String path = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.TO_PATH");
					cacheMap.setStatus(uri, CacheItemState.DOWNLOADING);

					addPending(uri);

					Intent downloadIntent = new Intent();
					downloadIntent.setAction("com.sampledev.ringtonemobilelegend.AudioCache.broadcast.DOWNLOADING");
					downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadIntent.putExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI", uri);
					downloadIntent.putExtra("com.sampledev.ringtonemobilelegend.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadIntent);
				}
			}
			else if ("com.sampledev.ringtonemobilelegend.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				String uri = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {

					// A finished download sets the flag and status, sends the autoplay action if
					// one was requested, then updates the pending set and the counter.
					if (currentFile || cacheMap.contains(uri)) {

						String path = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.TO_PATH");
						cacheMap.setFlag(uri, true);
						cacheMap.setStatus(uri, CacheItemState.DOWNLOADED);

						if (intent.getBooleanExtra("com.sampledev.ringtonemobilelegend.extra.AUTOPLAY", false)) {

							PendingIntent pendingIntent = intent.getParcelableExtra("com.sampledev.ringtonemobilelegend.extra.AUTOPLAY_INTENT");

							if (pendingIntent != null) {

								try {
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException ex) {

									// Pending intent cancelled
								}
							}
						}

						// Read before the url is removed below, because isPending is false
						// afterwards.
						boolean decrementActiveDownloads = currentFile || isPending(uri);

						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(uri, path);

						// Example: two downloads started make the count 2. The first DOWNLOADED
						// leaves 1 and does nothing more; the second reaches 0, saves if changed
						// and removes the foreground notification.
						if (decrementActiveDownloads) {
							activeDownloads -= 1;

							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Write to another cache.
					if (!currentFile) {

						String path = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.TO_PATH");

						// A download started under another cache file is recorded in that file by
						// AudioCacheUpdater. When the url is also in the current map, both this
						// block and the one above run for the same broadcast.
						if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {

							final Intent updateIntent = new Intent("com.sampledev.ringtonemobilelegend.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every downloader extra, including AUTOPLAY_INTENT, then
								// overrides the keys the updater reads.
								updateIntent.putExtras(intent.getExtras());
							}
							// A url in the current map had its autoplay sent above.
							updateIntent.putExtra("com.sampledev.ringtonemobilelegend.extra.AUTOPLAY", intent.getBooleanExtra("com.sampledev.ringtonemobilelegend.extra.AUTOPLAY", false) && !cacheMap.contains(uri));
							updateIntent.putExtra("com.sampledev.ringtonemobilelegend.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.sampledev.ringtonemobilelegend.extra.KEY", uri);
							updateIntent.putExtra("com.sampledev.ringtonemobilelegend.extra.PATH", path);
							// The updater's result comes back to AudioCacheUpdaterReceiver, which
							// finishes the pending and counter bookkeeping.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.sampledev.ringtonemobilelegend.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String uri = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI");

				// Updates the shared notification with the file's last path segment; for example
				// "/data/x/song.mp3" shows "song.mp3". Byte counts default to 0 when the extras
				// are missing.
				if (uri != null && uri.length() > 0 && (currentFile || cacheMap.contains(uri))) {

					long progress = intent.getLongExtra("com.sampledev.ringtonemobilelegend.extra.PROGRESS_BYTES", 0);
					long contentLength = intent.getLongExtra("com.sampledev.ringtonemobilelegend.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.TO_PATH");
					if (path == null) {
						path = "";
					}
					else {
						String filepath = path;

						int slashpos = filepath.lastIndexOf('/');

						if (slashpos < 0) {

							// Backslash is only tried when the path has no forward slash.
							slashpos = filepath.lastIndexOf('\\');
						}

						if (slashpos >= 0) {

							path = filepath.substring(slashpos + 1);
						}
					}

					Notification notification = getNotificationBuilder()
							.setContentText(path)
							.setProgress((int) contentLength, (int) progress, false)
							.build();

					// The same id as startForeground, so this replaces the foreground notification
					// in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.sampledev.ringtonemobilelegend.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String uri = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI");

				// Cancelled items keep their entry with status CANCELLED; the bookkeeping that
				// follows matches the DOWNLOADED case.
				if (uri != null && uri.length() > 0 && (currentFile || cacheMap.contains(uri))) {

					cacheMap.setStatus(uri, CacheItemState.CANCELLED);

					if (currentFile || isPending(uri)) {

						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads -= 1;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.sampledev.ringtonemobilelegend.FileDownloader.broadcast.ERROR".equals(action)) {

				String uri = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && (currentFile || cacheMap.contains(uri))) {

					cacheMap.setStatus(uri, CacheItemState.ERROR);

					String errorMessage = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.ERROR_MESSAGE");

					// The downloader's message is forwarded under the FILE key; with no message,
					// broadcastError sends FILE as an empty string.
					if (errorMessage != null && errorMessage.length() > 0) {

						Intent errorIntent = new Intent();
						errorIntent.setAction("com.sampledev.ringtonemobilelegend.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.sampledev.ringtonemobilelegend.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);

					}
					else {
						broadcastError();
					}

					if (currentFile || isPending(uri)) {

						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads -= 1;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts saver broadcasts only for the file in savingFilename, so a late result for an older
	 * save is ignored. Every outcome clears the guard and starts any deferred load, but only SAVED
	 * moves lastSaveTime forward.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.sampledev.ringtonemobilelegend.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {

					// Taken when the save started, so a change made while it ran still counts as unsaved.
					lastSaveTime = saveStartTime;

					// Other components learn of the save through this service's own SAVED action.
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.sampledev.ringtonemobilelegend.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {

						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.sampledev.ringtonemobilelegend.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {

					broadcastCancelled(filename);
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {

						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.sampledev.ringtonemobilelegend.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {

					broadcastError();
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {

						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED covers three cases. A merge request goes to mergeAndDelete. A load of the current
	 * file installs it. A load for any other file only clears the guard if it was the one loading.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.sampledev.ringtonemobilelegend.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME");

				if (filename != null && filename.length() > 0) {

					boolean merge = intent.getBooleanExtra("com.sampledev.ringtonemobilelegend.extra.MERGE_AND_DELETE", false);
					if (merge) {
						// Delete the file.
						if (mergeAndDelete(filename)) {

							// The merged contents exist only in memory, so they are marked as
							// changed and the next saveIfChanged writes them.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {

						// With merge set, if the registry now holds a different map under this
						// name, entries set on the placeholder map while the load ran are merged
						// into the loaded map.
						setCurrentFile(filename, true);

						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename)) {
						// The user moved to another file while this load ran; its result is not
						// installed.
						loadingFilename = "";
					}
				}
			}
			else if ("com.sampledev.ringtonemobilelegend.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME");

				if (filename != null && filename.equals(loadingFilename)) {

					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.sampledev.ringtonemobilelegend.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME");

				// A missing merge source is recorded so mergeCache skips it; a missing file that
				// was being loaded is reported as an error.
				boolean merge = intent.getBooleanExtra("com.sampledev.ringtonemobilelegend.extra.MERGE_AND_DELETE", false);
				if (merge) {
					markNotFound(AudioCacheService.this, filename);

				} else {

					if (filename != null && filename.equals(loadingFilename)) {

						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.sampledev.ringtonemobilelegend.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME");

				boolean merge = intent.getBooleanExtra("com.sampledev.ringtonemobilelegend.extra.MERGE_AND_DELETE", false);
				// Errors while loading a merge source are dropped without any broadcast.
				if (!merge) {

					if (filename != null && filename.equals(loadingFilename)) {

						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
	 * current one. Only urls still pending here change the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.sampledev.ringtonemobilelegend.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String key = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.KEY");

				if (key != null && key.length() > 0) {

					String path = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.PATH");

					// The DOWNLOADED handler cleared this flag when the url is in the current map,
					// so the action is not sent twice.
					if (intent.getBooleanExtra("com.sampledev.ringtonemobilelegend.extra.AUTOPLAY", false)) {

						PendingIntent pendingIntent = intent.getParcelableExtra("com.sampledev.ringtonemobilelegend.extra.AUTOPLAY_INTENT");

						if (pendingIntent != null) {

							try {
								pendingIntent.send();

							} catch (PendingIntent.CanceledException ex) {

								// Pending intent cancelled
							}
						}
					}

					if (isPending(key)) {

						if (pendingUrls != null) {

							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads -= 1;

						if (activeDownloads <= 0) {

							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else if (!cacheMap.contains(key)) {

						// Not pending here, for example after a restart of this service. Listeners
						// are still told about the file; for a url in the current map, the
						// DOWNLOADED handler already told them.
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.sampledev.ringtonemobilelegend.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				String key = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.KEY");

				// A cancelled or failed update only closes the bookkeeping; no broadcast is sent
				// for it.
				if (key != null && key.length() > 0 && isPending(key)) {

					if (pendingUrls != null) {

						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					activeDownloads -= 1;

					if (activeDownloads <= 0) {

						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.sampledev.ringtonemobilelegend.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				String key = intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.KEY");

				if (key != null && key.length() > 0 && isPending(key)) {

					if (pendingUrls != null) {

						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					activeDownloads -= 1;

					if (activeDownloads <= 0) {

						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Listeners receive the source url and the local file path for a completed download.
	 */
	final void broadcastDownloaded (String from, String to) {

		Intent intent = new Intent();
		intent.setAction("com.sampledev.ringtonemobilelegend.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI", from);
		intent.putExtra("com.sampledev.ringtonemobilelegend.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same extras as DOWNLOADED; TO_PATH holds the path of the file that was removed.
	 */
	final void broadcastDeleted (String from, String to) {

		Intent intent = new Intent();
		intent.setAction("com.sampledev.ringtonemobilelegend.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI", from);
		intent.putExtra("com.sampledev.ringtonemobilelegend.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Expects a non-null name. It asks the loader for another cache file marked MERGE_AND_DELETE,
	 * unless that file was recorded as not found or is the current file. The merge itself happens
	 * when LOADED arrives.
	 */
	public final void mergeCache(String filename) {

		if (filename.length() > 0) {

			boolean notFound = false;

			if (filename.length() > 0) {

				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}

			if (!notFound && !filename.equals(currentFilename)) {

				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME", filename);
				intent.putExtra("com.sampledev.ringtonemobilelegend.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false when there is no registered map for the name, so the LOADED handler sends
	 * nothing. Example: current "a", merging "b": the map for b receives a's entries, becomes
	 * cacheMap and is registered under "a". The stored file b is then deleted, flagged notfound_b
	 * and dropped from the registry.
	 */
	private boolean mergeAndDelete(final String filename) {

		if (filename == null || filename.length() == 0 || filename.equals(currentFilename)) {

			return false;
		}

		AudioCacheMap audioCacheMap = getCache(filename);

		if (audioCacheMap != null) {

			if (audioCacheMap != null) {
				audioCacheMap.fileListener = cacheMapListener;
				audioCacheMap.statusListener = statusListener;

				if (audioCacheMap != cacheMap && cacheMap != null) {

					audioCacheMap.mergeFrom(cacheMap);
				}

				cacheMap = audioCacheMap;
				putCache(currentFilename, cacheMap);
			}


			// getFileStreamPath resolves the name inside the app's private files directory, where
			// the cache file is looked up.
			File file = getFileStreamPath(filename);
			final String path = file.getAbsolutePath();

			if (file.exists()) {

				new FileDeleter(new FileDeleter.DeleteCallback() {

					@Override
					public void onDeleted(boolean success) {
						// The result of deleting the merged file is ignored.
					}
				}).execute(path);
			}

			// Marked before the registry entry is removed, so no later mergeCache requests the
			// file again.
			markNotFound(this, filename);

			if (filename != null && filename.length() > 0 && caches != null) {
				caches.remove(filename);
			}

			return true;
		}

		return false;
	}

	/**
	 * Sent after a load of the current file or after a merge.
	 */
	final void broadcastLoaded(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.sampledev.ringtonemobilelegend.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * ERROR listeners get one of three shapes: FILE empty (this method), FILE with a message
	 * (downloader errors), or FILE with a url plus ERROR_MESSAGE (broadcastErrorMessage).
	 */
	final void broadcastError() {

		Intent intent = new Intent();
		intent.setAction("com.sampledev.ringtonemobilelegend.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String url, String message) {

		Intent intent = new Intent();
		intent.setAction("com.sampledev.ringtonemobilelegend.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.ringtonemobilelegend.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.sampledev.ringtonemobilelegend.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both overrides only defer to Service; no cache state is released or saved here.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receives results of deletions made by the map itself and reports them with the same DELETED
	 * or ERROR broadcasts as deleteFile.
	 */
	private AudioCacheMap.FileListener cacheMapListener = new AudioCacheMap.FileListener() {

		@Override
		public void onDeleteResult(String uri, String path, boolean success) {

			if (success) {

				broadcastDeleted(uri, path);
			}
			else {

				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so cacheMapListener above is already set when this
	 * map is created; the status listener is attached later, in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

	/**
	 * Every item status change stamps lastChangeTime, which makes hasUnsavedChanges true. It then
	 * broadcasts STATUS_CHANGE with the state's enum name and the url, and passes the change to
	 * listener when one is set.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener() {

		@Override
		public void onStatusChanged(String url, CacheItemState status) {

			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.sampledev.ringtonemobilelegend.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.sampledev.ringtonemobilelegend.extra.STATUS", status.name());
			intent.putExtra("com.sampledev.ringtonemobilelegend.extra.FILE", url);
			broadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(url, status);
			}
		}
	};
}
