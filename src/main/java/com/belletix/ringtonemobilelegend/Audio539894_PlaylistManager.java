package com.belletix.ringtonemobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread and reports results
 * through local broadcasts. Status is also kept in SharedPreferences, so other components can
 * query it through the static getters.
 */
public class Audio539894_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives this service instance, which an IntentService stops once its
	 * queue is empty. It is replaced only after a load or an expansion succeeds.
	 */
	private static Playlist currentPlaylist = null;				// the playlist

	/**
	 * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;			// object used to expand a playlist

	private volatile Playlist.PlaylistFile loader;				// object used to load or save a playlist file

	private LocalBroadcastManager broadcastManager;    // used to send local broadcast intents

	/**
	 * Set only by a CANCEL intent in onStartCommand. The worker checks it between steps.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {

        return "com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.";
    }

	private static final String PREFERENCES_NAME = "com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager";

	private static final String ACTION_BASE = "com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.action.";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";			// cancels the current operation

	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";			// expands the current playlist and optionally saves it
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";         	// loads a saved playlist file
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";        		// saves current playlist

	public static final String BROADCAST_BASE = "com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR"; 									// notify of an error
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";   			// notify that a new playlist has been loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED"; 	// notify if was not possible to load a file playlist
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED"; 			// notify that a playlist has been expanded
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";   				// notify that a playlist has been saved

	private static final String EXTRA = "com.belletix.ringtonemobilelegend.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA + "FILENAME";          							// the filename of the playlist to save/load
	public static final String EXTRA_STATUS = EXTRA + "STATUS";                							// the PlaylistStatus
	public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";      							// the id of the playlist
	private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";      						// the resource id of the string array of filenames of the material to display in the playlist
	private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";      					// the resource id of the string array of titles of the material to display in the playlist
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";      			// the resource id of the string array of descriptions of the material to display in the playlist
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID"; 			// the resource id of the string array of track types to display in the playlist
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING"; 			// whether to save the playlist after expanding it
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";

	// sets the intent to load a previously saved playlist and get intents of progress in loading it
	static Intent createLoadIntent(Context c, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads. The one-day default applies only when this extra is absent.
		Intent ret = new Intent(ACTION_LOAD, null, c, Audio539894_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	// gets the current playlist, which will usually be the last one expanded or loaded by the service
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or read error. All but the
	 * cancel change the status; after a cancel it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistFile();
		if (loader == null) return null;
		Playlist ret = null;
		long when;

		try {
			when = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return ret;
			// This is the file's age in ms. With maxAge 86400000, a file written 90000000 ms ago
			// is STALE. A timestamp later than now gives a negative age, which is also STALE.
			when -= loader.timestamp;
			if (maxAge > 0 && (when < 0 || when > maxAge)) {	// the playlist file is dated in the future or older than maxAge
				setStatus(PlaylistStatus.STALE); 				// --> notify the status
				ret = null;
			} else {
				ret = loader.toPlaylist(this);			// -> load the playlist
				setStatus(PlaylistStatus.FRESH);		// notify the status
				AudioService.onPlaylistLoaded(ret);
			}
		} catch (FileNotFoundException e) { 			
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) { 
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return ret;
	}

	/**
	 * Reads the status persisted by setStatus, so callers don't need a running instance. Returns
	 * UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// gets status from the SharedPreferences
		SharedPreferences config = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (config != null && config.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(config.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * A null playlist or an empty or null filename fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(p);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent ret = new Intent();
			ret.setAction(BROADCAST_PLAYLIST_SAVED);
			ret.addCategory(Intent.CATEGORY_DEFAULT);
			ret.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(ret);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Assigns the field first because broadcastError reads it. commit() writes synchronously, so a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		SharedPreferences.Editor e;
		SharedPreferences config;

		status = s;

		// saves status on the SharedPreferences 
		config = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (config != null) {
			e = config.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status field, so every caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent ret = new Intent();
		ret.setAction(BROADCAST_ERROR);
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) ret.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) ret.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(ret);

	}

	public Audio539894_PlaylistManager() {
		super("Audio539894_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {
		// stops any file operation or expansion still in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent ret = null;
			if (ACTION_LOAD.equals(action)) {					// loads a previously saved playlist file
				setStatus(PlaylistStatus.LOADING);
				Playlist p;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 = 24 × 60 × 60 × 1000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				p = loadPlaylist(filename, maxAge);
				// A cancel overrides the result even when p was loaded, and currentPlaylist then
				// stays unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					ret = new Intent();
					ret.setAction(BROADCAST_PLAYLIST_LOADED);
					ret.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					ret.putExtra(EXTRA_FILENAME, filename);
					ret.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					broadcastManager.sendBroadcast(ret);
				} else {
					ret = new Intent();
					ret.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					ret.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING when
					// the loader was cancelled.
					ret.putExtra(EXTRA_STATUS, status.name());
					ret.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(ret);
				}
			} else if (ACTION_EXPAND.equals(action)) {			// expands the current playlist with the tracks listed in the given resources
				setStatus(PlaylistStatus.EXPANDING);
				Resources r;
				int filesId, titlesId, descriptionsId, typesId;
				Playlist p = null, current = currentPlaylist;
				String filename = null;
				boolean save;			
				// Expansion builds on the current playlist, so one must already be loaded or set.
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expanding so the cancel and error broadcasts still name the
				// playlist.
				final String playlistId = current.id;
				filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename is not excluded here. If saving is requested, savePlaylist
				// rejects it with ERROR_SAVING.
				save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null && (r = getResources()) != null) {
					expander = new Playlist.PlaylistBuilder(current.id, current.name);
					if (expander != null) {
						// All four resource ids must be supplied; each defaults to 0, which names
						// no resource. They are passed in the order read: files, titles,
						// descriptions, track types.
						String[] files = r.getStringArray(filesId);
						String[] titles = r.getStringArray(titlesId);
						String[] descriptions = r.getStringArray(descriptionsId);
						String[] types = r.getStringArray(typesId);
						// The new playlist keeps the current one's id, title and metadata. Only
						// tracks are added.
						expander.author = current.author;
						expander.url = current.url;
						expander.description = current.description; 
						expander.image = current.image;
						p = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
				// A cancel overrides a built result, and currentPlaylist is not replaced.
				if (expander != null && expander.isCancelled()) { 	// the operation has been cancelled while expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (p != null) { 							// expanding was successful
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if (current != null) {
						ret = new Intent();
						ret.setAction(BROADCAST_PLAYLIST_EXPANDED);
						ret.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						ret.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(ret);
					}
					// Runs after the EXPANDED broadcast on the same worker, so listeners see
					// EXPANDED before SAVING and SAVED.
					if (save) savePlaylist(p, filename); // if necessary, saves the expanded playlist to filename
				} else {									// expanding was not successful
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {		// cancels expanding or loading a playlist file
				// nothing to do here, the cancelled flag is set in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued. Cancelling must happen here,
		// because the worker would reach the CANCEL intent only after the current operation ends.
		// The intent still goes to super and is handled as a no-op.
		if (intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) { // it's a cancel request
				cancelled = true;
				if (loader != null) { // a file operation may be in progress
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which also cancels any expansion still running.
				stopSelf();   // stop the service
			} 
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
