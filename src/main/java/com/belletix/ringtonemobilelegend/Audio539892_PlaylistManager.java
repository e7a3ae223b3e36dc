/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist file, rejects
 * it when it is older than the requested maximum age, and publishes it in a static field shared
 * across the process. An expand builds a new playlist from that shared one plus four string-array
 * resources, and can then save it. Progress is kept both in a volatile field and in private shared
 * preferences under "STATUS", so other components can query it through the static helpers. Cancel
 * requests arrive in onStartCommand on the main thread and flag whichever loader or builder is
 * running.
 */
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

public class Audio539892_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; savePlaylist reuses it for the writer.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the stored status; broadcasts copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and checked between steps on the worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last playlist loaded or expanded. It is static so it stays reachable after the service
	 * stops, and it is the input for EXPAND and SAVE.
	 */
	static private Playlist loadedPlaylist;

	public Audio539892_PlaylistManager() {
		super("Audio539892_PlaylistManager");
	}
	
	// Builds a load request without a maximum age for the stored playlist.
	static Intent getLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.action.LOAD", null,
				context, Audio539892_PlaylistManager.class);
		intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", filename);
		// A zero maximum age turns the staleness check off, because loadPlaylist tests age only
		// when the maximum is above 0; an intent without this extra gets a one-day limit instead.
		intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Every action and broadcast string in this class starts with this prefix; the extra names do
	 * not.
	 */
	static public String getActionPrefix() {
		return "com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.";
	}
	
	/**
	 * Reads preferences rather than the instance field, so it works when no service instance
	 * exists. With no STATUS key it returns UNKNOWN, and a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
   		SharedPreferences sharedPrefs = wrapper.getSharedPreferences("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager", Context.MODE_PRIVATE);
   		if (null != sharedPrefs) {
   			if (sharedPrefs.contains("STATUS")) {
   				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
   			}
   		}
   		return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return PlaylistStatus.EXPANDING == getStatus(wrapper);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return PlaylistStatus.LOADING == status 
				|| PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * The field is set first, and commit writes synchronously, so getStatus from another component
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
   		SharedPreferences sharedPrefs = getSharedPreferences("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager", Context.MODE_PRIVATE);
   		if (null != sharedPrefs) {
   			SharedPreferences.Editor editor = sharedPrefs.edit();
   			if (null != editor) {
   				editor.putString("STATUS", newStatus.name());
   				editor.commit();
   			}
   		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Shared by every broadcast this service sends.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel any loading or expanding, if required.
        if ((null != intent) 
        		&& "com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	// onStartCommand runs on the main thread while onHandleIntent may be busy, so the
        	// flags are set at once instead of waiting in the queue.
        	cancelled = true;
        	if (null != loader) {
        		loader.state = Playlist.PlaylistFile.State.CANCELLED;
        	}
        	if (null != expander) {
        		expander.cancel();
        	}
        	stopSelf();
        }
        // The CANCEL intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if (null == intent) {
    		return;
    	}
		
        final String action = intent.getAction();
        if ("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.action.LOAD".equals(action)) {
    		// Status is set before validation, so an empty filename is reported as ERROR_LOADING
    		// rather than leaving an older status.
    		setStatus(PlaylistStatus.LOADING);
    		
            final String filename = intent.getStringExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME");
            final long maxAgeMilliseconds = intent.getLongExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (null == filename || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            
            // Load Playlist:
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
            // Catches cancels that arrived during the load, including the loader's own cancelled
            // state, which loadPlaylist returns as null without changing the status.
            if (cancelled 
            		|| (null != loader && loader.isCancelled())
            		|| (null != expander && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            
            // Broadcast the Playlist:
            if (null != loadedPlaylist) {
	            if (null != loadedPlaylist) {
	            	final Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// Published before the broadcast so receivers can fetch it with
	            	// getLoadedPlaylist and match the id in the extra.
	            	Audio539892_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
	            	broadcastIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", filename);
	            	broadcastIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
	            	broadcastManager.sendBroadcast(broadcastIntent);
	            }
            } else {
            	// A null result covers stale, missing and failed loads; the STATUS extra carries
            	// the reason set in loadPlaylist, such as STALE or NOT_FOUND.
            	final Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS", status.name());
            	broadcastIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", filename);
               	broadcastManager.sendBroadcast(broadcastIntent);
            }
            
        } else if ("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.action.EXPAND".equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
            final String filename;
            final boolean saveAfterExpanding;
            Playlist expandedPlaylist = null;
            final String playlistId;
            // Expanding needs a playlist already published by an earlier load or expand; otherwise
            // it fails at once.
            final Playlist sourcePlaylist = Audio539892_PlaylistManager.loadedPlaylist;
            if (null == sourcePlaylist) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            } else {
            	playlistId = sourcePlaylist.id;
                // Each of the four ids defaults to 0, which getStringArray cannot resolve, so
                // callers must supply all four.
                final int filesResId 		= intent.getIntExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId 		= intent.getIntExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descResId 		= intent.getIntExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId	= intent.getIntExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename 					= intent.getStringExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME");
                // A null filename still passes the empty-string test, so a null name with the flag
                // set goes to savePlaylist, which then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                // Expand Playlist:
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	} else if (null != sourcePlaylist) {
            		final Resources res = getResources();
            		if (null != res) {
						// Stored in the field before building so a cancel from the main thread can
						// reach it.
						this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.version);
						if (null != expander) { // (should always be)
		            		final String[] files = res.getStringArray(filesResId);
		            		final String[] titles = res.getStringArray(titlesResId);
		            		final String[] descriptions = res.getStringArray(descResId);
		            		final String[] trackTypes = res.getStringArray(trackTypesResId);
		                	// Carries the source playlist's url, wire, visitor and etag over to
		                	// the new playlist.
		                	expander.url = sourcePlaylist.url;
		                	expander.wire = sourcePlaylist.wire;
		                	expander.visitor = sourcePlaylist.visitor;
		                	expander.etag = sourcePlaylist.etag;
		            		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
            		} else {
            			expandedPlaylist = null;
            		}
            	}
            }
            
            // Report a cancellation if the user cancelled the expansion:
            if (null != expander && expander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            	return;
            }
            
            // Broadcast and optionally save the Playlist:
            if (null != expandedPlaylist) { 
            	// AudioService is told before the broadcast, and the new playlist replaces the
            	// shared one.
            	setStatus(PlaylistStatus.EXPANDED);
            	// Tell AudioService its Playlist has expanded:
            	AudioService.onPlaylistExpanded(expandedPlaylist);
            	// then broadcast:
            	if (null != expandedPlaylist) {
	            	final Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	Audio539892_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
	            	broadcastIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	               	broadcastManager.sendBroadcast(broadcastIntent);
            	}
               	// Saving happens after EXPANDED is broadcast, so a failed save is reported
               	// separately as an ERROR broadcast with ERROR_SAVING.
               	if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
            } else {
               	setStatus(PlaylistStatus.ERROR_EXPANDING);
               	broadcastError(null, playlistId);
            }
            
        } else if ("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.action.SAVE".equals(action)) {
        	// Saves whatever playlist is shared at this moment; if none is, savePlaylist reports
        	// ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	final Playlist playlist = Audio539892_PlaylistManager.loadedPlaylist;
        	final String filename = intent.getStringExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME");
        	savePlaylist(playlist, filename);
        } else if ("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.action.CANCEL".equals(action)) {
        	// handled by onStartCommand.
        }
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled or failed, and is fresh
	 * enough; every other outcome returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		this.loader = new Playlist.PlaylistFile();
		if (null != loader) {
	    	try {
	    		// The time is taken before reading, so the time spent loading does not count
	    		// toward the playlist's age.
	    		long requestTimeMilliseconds = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (!loader.isCancelled()
	    				&& !loader.hasFailed()) {
		    		// Example: a request at 100000 with a stored timestamp of 40000 gives an age
		    		// of 60000, which is stale under a 30000 limit. A timestamp after the request
		    		// gives a negative age and is also treated as stale.
		    		long ageMilliseconds = requestTimeMilliseconds - loader.timestamp;
		    		if (0 < maxAgeMilliseconds 
		    				&& (0 > ageMilliseconds || ageMilliseconds > maxAgeMilliseconds)) {
		        		setStatus(PlaylistStatus.STALE);
		        		return null;
		    		}
			    	loadedPlaylist = loader.toPlaylist(this);
			    	setStatus(PlaylistStatus.FRESH);
			    	// AudioService gets the playlist here, before onHandleIntent broadcasts it.
			    	AudioService.onPlaylistLoaded(loadedPlaylist);
	    		} else if (loader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException is an IOException, so it must be caught first to get its
	    		// own NOT_FOUND status.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
    	return loadedPlaylist;
	}
	
	/**
	 * Wraps the playlist in a file writer and broadcasts PLAYLIST_SAVED on success. A null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    if (null != playlist && null != filename && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field, so cancel and onDestroy now see this writer.
	    	this.loader = new Playlist.PlaylistFile(playlist);
	    	if (null == loader) {
	    		return;
	    	}
	    	try {
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
            	final Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", filename);
               	broadcastManager.sendBroadcast(broadcastIntent);
		    	// Returning here skips the error report below.
		    	return;
	    	} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/**
	 * The STATUS extra comes from the current field, so every caller calls setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.belletix.ringtonemobilelegend.Audio539892.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			broadcastIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
       	broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The loader is left alone while status is SAVING, so a save in progress is not cancelled when
	 * the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Stop any loading or expanding still in progress:
		if (PlaylistStatus.SAVING != status && null != loader
				&& (loader.isRunning()
						|| loader.isPending())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (null != expander
				&& (expander.isRunning()
						|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
}
