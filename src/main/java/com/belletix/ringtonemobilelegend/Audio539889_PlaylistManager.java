package com.belletix.ringtonemobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * This service manages playlist processing. It runs on a background thread to
 * process requests to load, expand or save playlists.
 * 
 * <p>
 * In order to use this class, construct an Intent with one of the actions
 * (load, expand, save, cancel) and use it to start the service.
 * </p>
 * 
 * 
 */
public class Audio539889_PlaylistManager extends IntentService {
	/**
	 * An extra used to indicate the filename of a stored playlist.
	 */
	public static final String EXTRA_FILENAME = "com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME";
	/**
	 * An extra used to indicate the maximum age of a stored playlist to be
	 * loaded, in milliseconds. If the playlist is older than that, it will not
	 * be loaded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * An extra used to indicate the status of a playlist.
	 */
	public static final String EXTRA_STATUS = "com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS";
	/**
	 * An extra used to indicate the id of a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.belletix.ringtonemobilelegend.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * An extra used to indicate the resource id of the string array of files.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * An extra used to indicate the resource id of the string array of track
	 * titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.belletix.ringtonemobilelegend.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * An extra used to indicate the resource id of the string array of track
	 * descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belletix.ringtonemobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * An extra used to indicate the resource id of the string array of track
	 * types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belletix.ringtonemobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * An extra used to indicate if an expanded playlist should then be saved to
	 * storage.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belletix.ringtonemobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intents including this action will cause the service to load a playlist
	 * from a locally stored file. This action should be accompanied by a
	 * filename- see {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_LOAD = "com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.action.LOAD";
	/**
	 * Intents including this action will cause the service to save the last
	 * fetched playlist to a file. This action should be accompanied by a
	 * filename- see {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE = "com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.action.SAVE";
	/**
	 * Intents including this action will cause the service to expand a playlist
	 * based on a set of string array resources.
	 */
	private static final String ACTION_EXPAND = "com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.action.EXPAND";
	/**
	 * Intents including this action will cause the service to stop any current
	 * operation it is engaged in.
	 */
	private static final String ACTION_CANCEL = "com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.action.CANCEL";

	/**
	 * A broadcast that is sent to indicate that a playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * A broadcast that is sent to indicate that a playlist has not been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * A broadcast that is sent to indicate that a playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * A broadcast that is sent to indicate that a playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * A broadcast that is sent when an error occured.
	 */
	public static final String BROADCAST_ERROR = "com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.ERROR";

	/**
	 * The maximum age of a stored playlist used when a load request does not
	 * give one: one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * The shared preferences key used to store the status of Audio539889_PlaylistManager;
	 * this status is maintained across activities.
	 */
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * The builder used to expand the last playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Replaced on each load and save; read from the main thread by onStartCommand and onDestroy
	 * while the worker thread uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Static, so it outlives the service instance. It is set by setPendingPlaylist, by a successful
	 * load and by a successful expand, and a save writes whatever it holds.
	 */
	private static  Playlist lastPlaylist;
	/**
	 * Only a cancel intent sets this, and nothing clears it. Every later request handled by the
	 * same instance sees it as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * setStatus mirrors this into shared preferences, which is where getStatus reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Generates an intent to ask the service to load a playlist.
	 * 
	 * @param context
	 *            The context used to pass the class to the service.
	 * @param filename
	 *            The name of the file to load the playlist from.
	 * @return an intent with the load action and the crucial information for
	 *         the operation now embedded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio539889_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off. The one-day default applies only when this extra
		// is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Tries to load a playlist from a file whose filename is passed as parameter.
	 * 
	 * @param filename
	 *            The name of the file storing the playlist.
	 * @param maxAgeMillisecs
	 *            Maximum age to allow "good" validation for a cached version of
	 *            the playlist- if the playlist is older than this value,
	 *            loadPlaylist will return null.
	 * @return the parsed playlist.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist list = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so a slow read does not count toward the age.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);
				// A cancelled read returns null and leaves the status at LOADING; a failed read is
				// ERROR_LOADING.
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					return list;
				long diffMillis = now - playlistFile.timestamp;
				// Example: with the one-day default, a file saved 25 hours ago gives 90000000 >
				// 86400000, so it is STALE and null is returned. A save time in the future is also
				// stale.
				if (maxAgeMillisecs > 0
						&& (diffMillis < 0 || diffMillis > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					list = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the loaded broadcast goes out.
					AudioService.onPlaylistLoaded(list);
				}
			} catch (FileNotFoundException ex) {
				// This catch must come before the IOException catch, because IOException is its
				// supertype.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return list;
	}

	/**
	 * Retrieves the current status of the Audio539889_PlaylistManager.
	 * 
	 * @param context
	 *            The context to use.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = null;
		String statusStr = null;
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// The preferences name must match the one in setStatus.
		prefs = context.getSharedPreferences("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			// A missing key gives UNKNOWN. valueOf throws IllegalArgumentException for a stored
			// name that is no constant of PlaylistStatus.
			if (prefs.contains(PREFS_STATUS)) {
				statusStr = prefs.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(statusStr);
			}
		}

		return ret;
	}

	/**
	 * Retrieves the prefix used for all Audio539889_PlaylistManager actions and
	 * broadcasts.
	 * 
	 * @return the prefix that precedes the name of actions and broadcasts.
	 */
	public static String getActionPrefix() {
		// This prefix covers the ACTION_ and BROADCAST_ names, not the EXTRA_ names, which use a
		// different prefix.
		return "com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.";
	}

	/**
	 * Sets the playlist that will be used for saving.
	 * 
	 * @param currentPlaylist
	 *            The playlist to store.
	 */
	static void setPendingPlaylist(Playlist currentPlaylist) {
		lastPlaylist = currentPlaylist;
	}

	/**
	 * Saves a playlist to a file whose filename is passed as parameter.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The name of the file storing the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING. A null filename is then
		// left out of the error broadcast.
		if (playlist == null || (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy does not cancel this write.
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that call getStatus see
					// it.
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets and stores the current status of playlist operations. 
	 * 
	 * @param newStatus
	 *            The new status to set and save.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit writes before returning, so the stored status is in place when setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error locally.
	 * 
	 * @param filename
	 *            The filename of the failing playlist.
	 * @param id
	 *            The id of the failing playlist.
	 */	
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status last set; every caller sets it first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);			
		broadcastManager.sendBroadcast(intent);
	}
	
	public Audio539889_PlaylistManager() {
		super("Audio539889_PlaylistManager");
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save that is still running is not cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An absent extra means one day; createLoadIntent always sends 0.
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (fileName != null && !"".equals(fileName)) {
				Playlist playlist = loadPlaylistFile(fileName,
						maxAgeMillisecs);
				// Cancellation is checked after the load and wins over any result. A builder left
				// cancelled by an earlier expand also counts.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist == null) {
					Intent failure = new Intent();
					failure.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					failure.addCategory(Intent.CATEGORY_DEFAULT);
					failure.putExtra(EXTRA_STATUS, status.name());
					failure.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(failure);
				} else if (playlist != null) {					
					Intent success = new Intent();
					success.setAction(BROADCAST_PLAYLIST_LOADED);
					success.addCategory(Intent.CATEGORY_DEFAULT);
					// lastPlaylist is replaced only when a load succeeds.
					lastPlaylist = playlist;
					success.putExtra(EXTRA_FILENAME, fileName);
					success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(success);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// This local copy keeps a concurrent setPendingPlaylist from changing which playlist is
			// expanded.
			Playlist sourcePlaylist = lastPlaylist;
			Playlist expandedPlaylist = null;
			if (sourcePlaylist != null) {
				String id = sourcePlaylist.id;
				// A missing resource id stays 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so a set flag still leads to savePlaylist,
				// which reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;

					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so that a cancel on the main thread can reach it.
						expander = new Playlist.PlaylistBuilder(
								sourcePlaylist.id, sourcePlaylist.name);

						files = resources.getStringArray(filesId);
						titles = resources.getStringArray(titlesId);
						descriptions = resources.getStringArray(descriptionsId);
						trackTypes = resources.getStringArray(trackTypesId);
						if (expander != null) {
							expander.description = sourcePlaylist.description;
							expander.url = sourcePlaylist.url;
							expander.author = sourcePlaylist.author;
							expander.image = sourcePlaylist.image;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled builder wins over a playlist it has already built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the expanded playlist; the broadcast carries its id.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					Intent success = new Intent();
					success.setAction(BROADCAST_PLAYLIST_EXPANDED);
					success.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced so that a later save writes the expanded playlist.
					lastPlaylist = expandedPlaylist;
					success.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(success);
					
					// The save follows the expanded broadcast, so the status goes EXPANDED,
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when its input is invalid.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while requests wait in the worker queue,
				// so the cancel takes effect at once and does not wait behind them.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// Every intent is still queued, including a cancel, which then does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
