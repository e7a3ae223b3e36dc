/*
 * Runs playlist loading, expansion and saving on a background worker, and keeps the last loaded or
 * expanded playlist in a static field that every caller in the process shares. Each step writes a
 * status to a field and to private shared preferences, so other components can ask for progress
 * through the static helpers without binding. Results go out as local broadcasts: loaded, not
 * loaded, expanded, saved, or an error that carries the status name. LOAD fills currentPlaylist,
 * EXPAND builds a fuller playlist from four resource string arrays, replaces it and can then save
 * it, and SAVE writes it to a file. A CANCEL action, handled on the main thread in onStartCommand,
 * flags the running loader or builder as cancelled and stops the service.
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

public class Audio539891_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives one service instance. LOAD and EXPAND set it, and EXPAND and SAVE read
   * it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, so it is volatile.
   * Once set, it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * The builder for the EXPAND in progress. It is volatile because onStartCommand and onDestroy
   * cancel it from the main thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds the file helper of the latest load or save, so a cancel or destroy can reach it.
   */
  private volatile Playlist.PlaylistFile loader;
  /**
   * An in-memory copy of the persisted status. sendError and the not-loaded broadcast report its
   * name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio539891_PlaylistManager()
  {
    // Names the worker thread on which onHandleIntent runs.
    super("Audio539891_PlaylistManager");
  }
  
  /**
   * The status goes in every time, so receivers can tell why it failed. A null filename or id is
   * left out rather than sent as null.
   */
  private void sendError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit() writes synchronously, which is acceptable here because callers run on the worker
   * thread.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * A null playlist or an empty or null filename skips the save entirely. So does an IOException,
   * after its trace. All of these end in ERROR_SAVING with an error broadcast, and only success
   * returns early with PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(fileName, null);
  }
  
  /**
   * Returns null when the copy is stale, the read was cancelled or failed, or an exception
   * occurred. A cancelled but unfailed read leaves the status as it was.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist.PlaylistFile fileLoader = this.loader;
    Playlist playlist = null;
    if (fileLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before the load, so the load's own duration does not count toward age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // For example, with maxAge 86 400 000 (one day) and a timestamp 90 000 000 ms in the
          // past, age exceeds maxAge and the result is STALE. A maxAge of 0 skips the check.
          long age = now - this.loader.timestamp;
          // with a positive maximum age, a copy that is too old or dated in the future is stale
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before currentPlaylist is set, which happens later
          // in onHandleIntent.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through one of the two catch blocks.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    // Max age 0 accepts a saved copy of any age, unlike the one-day default used when the extra is
    // absent.
    Intent intent = new Intent("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.action.LOAD", null, context, Audio539891_PlaylistManager.class);
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public static String getPrefix()
  {
    return "com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the persisted value, so it gives the same answer from any context in the process. It
   * gives UNKNOWN if nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    // This runs before any onHandleIntent, so the broadcast manager is always set when results are
    // sent.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A loader that is saving is left alone, so a file write in progress is not cut off. A pending
    // or running read is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread and handles one intent at a time, in arrival order.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME");
      // Defaults to one day when the caller gives no max age.
      long maxAge = intent.getLongExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Cancellation is checked only after loadPlaylist returns. Any of the three flags turns the
      // result into CANCELLED_LOADING, even if a playlist was read.
      if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
      {
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist changes only on success, so a failed load keeps the previous
            // playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.localBroadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        // Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a cancelled read that left the
        // status at LOADING.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      sendError(fileName, null);
      return;
    }
    if ("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND needs an earlier successful LOAD or setCurrentPlaylist, or it fails at once with
      // ERROR_EXPANDING.
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each resource id defaults to 0 when its extra is missing.
      int filesResId = intent.getIntExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME");
      // A null filename still passes the empty-string test. savePlaylist then rejects it and
      // reports ERROR_SAVING after the expand succeeds.
      boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, playlist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The new playlist keeps the current id and name and copies its metadata. Its tracks
          // come from the four arrays, passed in matching order.
          this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.description = playlist.description;
            this.expander.version = playlist.version;
            this.expander.author = playlist.author;
            this.expander.category = playlist.category;
            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel that arrives during the build is only seen after build() returns, and the built
      // result is then dropped.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, playlistId);
        return;
      }
      // A null result means the resources were unavailable or the build produced nothing, which
      // falls through to ERROR_EXPANDING.
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // Receives the expanded playlist; currentPlaylist is replaced just after.
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.localBroadcastManager.sendBroadcast(expandedIntent);
        }
        // Saves the expanded playlist, which is currentPlaylist by this point.
        if (saveAfterExpanding) {
          savePlaylist(expanded, fileName);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      sendError(null, playlistId);
      return;
    }
    if ("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME"));
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect even while another
   * intent is being handled. The CANCEL intent is still passed to super and queued, where
   * onHandleIntent matches none of its actions.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
