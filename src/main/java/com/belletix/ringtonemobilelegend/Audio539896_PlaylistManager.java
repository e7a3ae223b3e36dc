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
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread.
 * Every status change is also written to SharedPreferences, so the static queries below work
 * without a running instance.
 */
public class Audio539896_PlaylistManager extends IntentService {

    /**
     * The volatile fields are written on the worker thread while onStartCommand and onDestroy read
     * or change them on the main thread.
     */
    private volatile PlaylistStatus      status           = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile        loader;  // set by the last load or save
    private volatile Playlist.PlaylistBuilder     expander;        // set by the last expand
    private volatile boolean    cancelled;       // true once a cancel has been requested
    /**
     * Static so the playlist outlives each service instance; EXPAND and SAVE work on whatever a
     * previous LOAD or EXPAND left here.
     */
    private static   Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {

        // Intent to load the specified playlist and make it the current playlist.
        // A maximum age of zero means the playlist is loaded however old it is.
        // Results of this operation are broadcast.

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio539896_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Must stay a long: onHandleIntent reads it with getLongExtra, which ignores an int extra
        // and would fall back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, a stale file or an exception. Only stale, fresh, not-found,
     * failed and I/O errors set a status here; a cancelled loader leaves LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Sanity test
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return null;
        }

        // If anyone tries to cancel during the load, the cancelled state is
        // stored in the loader.
        try {

            // Reject the playlist if it is more than the maximum allowable age.  If the
            // caller passed an age less than or equal to zero, it is ignored.
            long now = System.currentTimeMillis();

            // loader is assigned before this blocking call so a cancel arriving on the main thread
            // can mark it CANCELLED while the file is read.
            loader.load(this, filename);

            // Discard the result and quit if the load was cancelled or failed.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // now was taken before the load, so load time is not counted. With the default limit
            // of 86400000 ms, a file stamped 25 hours earlier has an age of 90000000 ms and is
            // rejected. A timestamp in the future gives a negative age and is rejected too.
            long ageMillis = now - loader.timestamp;
            if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // We successfully loaded a playlist.  Hand it to the audio service.
            AudioService.onPlaylistLoaded(playlist);

        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch has to come first
            // to report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Read the value of status from persistent storage.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one setStatus writes.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a current constant
            // name, for example after one is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Returns the prefix of the actions handled by this service. */
    public static String getActionPrefix() {
        // Ends with a dot, giving actions like "...PlaylistManager.action.LOAD"; ACTION_PREFIX has
        // no dot and is joined with ".broadcast.".
        return "com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.";
    }

    static void setPendingPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * The system creates the service through this public no-argument constructor.
     */
    public Audio539896_PlaylistManager() {
        // Call the super IntentService constructor with the name for the worker thread.
        super(TAG);
    }

    /**
     * Returns true if the playlist manager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        // Reads the persisted value, not the field, so it reflects the last status committed by
        // any instance.
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing name is not attempted; it is reported as ERROR_SAVING with an error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing loader makes a later cancel from onStartCommand target this save.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that the save is complete
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store the new status in SharedPreferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it. commit writes synchronously, so
        // readStatus sees the new value once this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a message telling whoever is interested in the activities of the
     * {@link Audio539896_PlaylistManager} that something went wrong.
     *
     * @param filename data filename, null if not available.
     * @param playlistId id that was being expanded, null if not available.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status before calling this, since its name is what receivers get.
        intent.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX  + ".extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All results are sent as local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Null until a load or expand succeeds or setPendingPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /** Returns {@code true} if the loaded playlist is being expanded. */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    private static final String ACTION_PREFIX                          = "com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager";
    /**
     * Unlike the action and preference names, this prefix has no "Audio539896" part; receivers
     * must use these exact keys.
     */
    private static final String EXTRA_PREFIX                           = "com.belletix.ringtonemobilelegend.PlaylistManager";
    private static final String PREFS_NAME                             = "com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager";
    private static final String PREF_STATUS                            = "STATUS";
    private static final String EXTRA_FILENAME                         = (EXTRA_PREFIX + ".extra.FILENAME");
    public static final String ACTION_SAVE                             = (getActionPrefix() + "action.SAVE");
    private static final String TAG                                    = "Audio539896_PlaylistManager";
    public static final String ACTION_LOAD                             = (getActionPrefix() + "action.LOAD");
    static final String ACTION_EXPAND                                  = (getActionPrefix() + "action.EXPAND");
    private static final String EXTRA_MAX_AGE_MILLISECS                = (EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS");
    /**
     * 24 × 60 × 60 × 1000 ms, one day; used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS                = 86400000L;

    private static final String EXTRA_STATUS                           = (EXTRA_PREFIX + ".extra.STATUS");

    private static final String EXTRA_FILES_RES_ID                    = (EXTRA_PREFIX + ".extra.FILES_RES_ID");

    private static final String EXTRA_TITLES_RES_ID                    = (EXTRA_PREFIX + ".extra.TITLES_RES_ID");

    private static final String EXTRA_DESCRIPTIONS_RES_ID              = (EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID");

    private static final String EXTRA_TRACK_TYPES_RES_ID               = (EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID");

    private static final String EXTRA_PLAYLIST_ID                      = (EXTRA_PREFIX + ".extra.PLAYLIST_ID");

    private static final String EXTRA_SAVE_AFTER_EXPANDING             = (EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING");
    static final String ACTION_CANCEL                                  = (getActionPrefix() + "action.CANCEL");

    /**
     * Handle an intent.  It is expected to be one of the actions listed above.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Set before the intent is validated so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);

            // Load a playlist from a file
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Note: The loadPlaylist() method only records its result in the status;
            // the broadcasts are sent here, after checking whether the user cancelled.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Check for a  user cancel
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // cancelled is only ever set, never cleared, so after a cancel every later load in
                // this instance also ends here. A cancelled expander from an earlier request has
                // the same effect.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // Broadcast that a playlist has been loaded
                if (playlist != null) {

                    Intent notify = new Intent();
                    notify.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                    notify.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set only on success; a failed or stale load keeps the previous playlist.
                    loadedPlaylist = playlist;
                    notify.putExtra(EXTRA_FILENAME, filename);
                    notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notify);
                }

            } else {
                Intent notify = new Intent();
                notify.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                notify.addCategory(Intent.CATEGORY_DEFAULT);
                // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was
                // cancelled.
                notify.putExtra(EXTRA_STATUS, status.name());
                notify.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notify);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expand the loaded playlist with the track data held in string array resources.
            Playlist playlist = null;
            // Read once so all later steps and broadcasts use the same base even if
            // setPendingPlaylist runs meanwhile.
            Playlist basePlaylist = loadedPlaylist;

            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String basePlaylistId = basePlaylist.id;
            // A missing resource extra leaves 0, which getStringArray rejects with
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // An empty name turns the save off; a null name still reaches savePlaylist and ends as
            // ERROR_SAVING.
            if ("".equals(filename)) {
                saveAfterExpanding = false;
            }

            if (cancelled) {
                // Report the cancel; nothing is expanded.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;

            } else {
                Resources res = getResources();
                if (res != null) {
                    // Create a builder for the expanded playlist.
                    expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                    if (expander != null) {
                        // Copy the base playlist's details into the builder and add the
                        // tracks read from the resources.
                        String[] files        = res.getStringArray(filesResId);
                        String[] titles       = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes   = res.getStringArray(trackTypesResId);
                        // The builder constructor takes only id and title, so the remaining
                        // details are copied here.
                        expander.description      = basePlaylist.description;
                        expander.album            = basePlaylist.album;
                        expander.author           = basePlaylist.author;
                        expander.category            = basePlaylist.category;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // If the user cancelled, throw everything away.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Hand the audio service the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);

                // Broadcast the expanded playlist.
                if (playlist != null) {

                    Intent notify = new Intent();
                    notify.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the base, so a later EXPAND or SAVE works on
                    // it.
                    loadedPlaylist = playlist;
                    notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notify);
                }

                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast; savePlaylist then moves the status on to
                    // SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }

            } else {
                // Tell anyone who cares that the expansion failed
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With nothing loaded yet, savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@code startService()} (such as with an Intent to load or expand a playlist).
     * The incoming {@code intent} is handed to the
     * {@link #onHandleIntent} method. When the method returns, this
     * service automatically stops.
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy
        // with another intent.
        String action = intent == null ? null : intent.getAction();

        if (action != null && ACTION_CANCEL.equals(action)) {

            // Flag the cancel and stop any load or expand in progress.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent is passed on and queued, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called when the service is being destroyed.  Stops any load or expand
     * that is still running.
     */
    @Override
    public void onDestroy() {
        // Is a file operation in progress?  If so, tell it to give up.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending()
            || loader.isRunning())) {
            // While the status is SAVING the loader is left alone, so a file being written can
            // finish.
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        // Are we expanding a playlist right now?
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
