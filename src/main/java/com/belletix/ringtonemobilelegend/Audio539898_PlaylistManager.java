package com.belletix.ringtonemobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.belletix.ringtonemobilelegend.Playlist.PlaylistBuilder;
import com.belletix.ringtonemobilelegend.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for managing playlists. Supports loading playlists from files and
 * expanding them into fully populated, runtime instantiations suitable for use by the
 * background audio service.
 */
public class Audio539898_PlaylistManager extends IntentService {

    /** A broadcast manager for sending feedback about loading/expanding/saving. */
    private LocalBroadcastManager broadcastManager;
    /** The current status of the manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** A reference to the task that loads/saves playlists from/to files. */
    private volatile PlaylistFile fileTask;
    /** A reference to the task that expands an abstract playlist to a runnable version. */
    private volatile PlaylistBuilder expandTask;
    /** A flag used to signal that it's time to cancel a load, expand, or save operation. */
    private volatile boolean cancelled;
    /** The current PlayList in use by the service. */
    private static Playlist currentPlaylist = null;

    /** Creates an instance of {@link Audio539898_PlaylistManager}. */
    public Audio539898_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio539898_PlaylistManager");
    }

    /**
     * Helper method that creates an intent for loading a playlist.
     *
     * @param filename
     *            the name of the playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio539898_PlaylistManager
                .getActionPrefix() + "action.LOAD", null, context, Audio539898_PlaylistManager.class);
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", filename);
        // An explicit 0 disables the age check. Without this extra, onHandleIntent falls back to a
        // one-day limit.
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Attempts to load a {@link Playlist} based on the file information given.
     *
     * @param filename
     *            the name of the playlist file.
     * @param maxAgeMillisecs
     *            the maximum age of the file in milliseconds, or 0 for no limit.
     * @return the loaded playlist, or null if none could be loaded.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        fileTask = new PlaylistFile();
        if (fileTask != null) {
            try {
                // The current time is taken before the read, so the time spent reading does not
                // count toward the file's age.
                final long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    final long age = now - fileTask.timestamp;
                    // A positive limit rejects a file that is too old and also one whose timestamp
                    // lies in the future (negative age), leaving the playlist null with status
                    // STALE. For example, with the one-day default of 86400000 ms, a file written
                    // 90000000 ms ago is stale. A limit of 0 accepts any age.
                    if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileTask.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the playlist manager's status from it's shared preference file.
     *
     * @param ctx
     *            a valid, non-null context.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name is the action prefix without its trailing dot. readStatus and
        // setStatus must use the same name, or status written by one is invisible to the other.
        final SharedPreferences prefs = ctx.getSharedPreferences(Audio539898_PlaylistManager
                .getActionPrefix().substring(0, Audio539898_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, so renaming a constant breaks reading a previously persisted status.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Gets the prefix to use for action names. */
    public static String getActionPrefix() {
        // The prefix ends in a dot so that action names can be appended directly.
        return "com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.";
    }

    /**
     * Helper method for updating the playlist kept current in the manager.
     *
     * @param playlist
     *            a reference to the latest playlist created.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The current playlist is static, so it is shared by every instance and outlives each run
        // of the service while the process lives.
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given file.
     *
     * @param playlist
     *            the playlist to save.
     * @param filename
     *            the filename for the save operation.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, fails without touching the file task. The
        // error broadcast may then carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.fileTask = new PlaylistFile(playlist);
            if (this.fileTask != null) {
                try {
                    this.fileTask.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(Audio539898_PlaylistManager.getActionPrefix()
                            + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Saves the playlist manager's status to it's shared preference file.
     *
     * @param status
     *            the status to save.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(Audio539898_PlaylistManager
                .getActionPrefix().substring(0, Audio539898_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the persisted status is in place before
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast with info about an error loading, saving, or expanding a playlist.
     *
     * @param filename
     *            an optional filename associated with the error.
     * @param id
     *            an optional playlist id associated with the error.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent intent = new Intent();
        intent.setAction(Audio539898_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the status at the time it is sent, so callers must call setStatus
        // before broadcastError.
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets a reference to the current playlist.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Helper method for determining if the playlist is expanding.
     *
     * @param ctx
     *            a valid, non-null context.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        // These helpers read the persisted status, so they reflect the last state written even
        // when no instance of the service is running.
        return Audio539898_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method for determining if the playlist is loading or expanding at the moment.
     *
     * @param ctx
     *            a valid, non-null context.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = Audio539898_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method for determining if the playlist is saving or expanding at the moment.
     *
     * @param ctx
     *            a valid, non-null context.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = Audio539898_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running file task is marked cancelled only when the manager is not saving, so a save
        // in progress is left to finish. An expand task is cancelled regardless.
        boolean notSaving = this.status != PlaylistStatus.SAVING;
        if (notSaving && this.fileTask != null && (this.fileTask.isPending() || this.fileTask.isRunning())) {
            this.fileTask.state = PlaylistFile.State.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            Playlist playlist = null;

            final String action = intent.getAction();
            if ((Audio539898_PlaylistManager.getActionPrefix() + "action.LOAD")
                    .equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a successful read. The loaded playlist is then
                    // neither made current nor broadcast, although loadPlaylist has already passed
                    // it to AudioService.
                    if (this.cancelled || fileTask != null && fileTask.isCancelled() ||
                            expandTask != null && expandTask.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(Audio539898_PlaylistManager.getActionPrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after a successful,
                            // uncancelled load.
                            Audio539898_PlaylistManager.setCurrentPlaylist(playlist);
                            newIntent.putExtra(
                                    "com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", filename);
                            newIntent.putExtra(
                                    "com.belletix.ringtonemobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(newIntent);
                        } else {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(Audio539898_PlaylistManager.getActionPrefix()
                                    + "broadcast.PLAYLIST_NOT_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(
                                    "com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS", status.name());
                            newIntent.putExtra(
                                    "com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                }
            } else if ((Audio539898_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the current playlist, so a successful LOAD must come first.
                // Otherwise the result is ERROR_EXPANDING with no id.
                final Playlist abstractPlaylist = Audio539898_PlaylistManager.getCurrentPlaylist();
                if (abstractPlaylist != null) {
                    final String id = abstractPlaylist.id;
                    // All four resource ids must be supplied. The default of 0 is not a valid
                    // resource, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(
                            "com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.belletix.ringtonemobilelegend.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.belletix.ringtonemobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.belletix.ringtonemobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename with the flag set still
                    // attempts the save, which savePlaylist rejects with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(
                                    "com.belletix.ringtonemobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, abstractPlaylist.id);
                        return;
                    } else if (abstractPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expandTask = new PlaylistBuilder(abstractPlaylist.id,
                                    abstractPlaylist.name);
                            if (this.expandTask != null) {
                                final String[] fileids = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypeNames = resources.getStringArray(
                                        trackTypesResId);
                                // The expanded playlist keeps the collection, type, description
                                // and icon of the abstract one. Only the tracks come from
                                // resources.
                                final PlaylistBuilder builder = this.expandTask;
                                builder.album = abstractPlaylist.album;
                                builder.category = abstractPlaylist.category;
                                builder.description = abstractPlaylist.description;
                                builder.image = abstractPlaylist.image;
                                playlist = builder
                                        .addTracks(fileids, titles, descriptions, trackTypeNames)
                                        .build();
                            }
                        }
                    }
                    // A cancelled build is reported as cancelled even if it produced a playlist.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before it replaces the
                        // abstract one as current.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(Audio539898_PlaylistManager.getActionPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio539898_PlaylistManager.setCurrentPlaylist(playlist);
                            newIntent.putExtra(
                                    "com.belletix.ringtonemobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(newIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ((Audio539898_PlaylistManager.getActionPrefix() + "action.SAVE")
                    .equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = Audio539898_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(
                        "com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever playlist is current. If none was loaded or expanded, this
                // fails with ERROR_SAVING.
                this.savePlaylist(playlistToSave, filename);
            } else if ((Audio539898_PlaylistManager.getActionPrefix() + "action.CANCEL")
                    .equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, while onHandleIntent runs queued intents one
            // at a time on the worker thread. Handling CANCEL here lets it reach a load or expand
            // already in progress instead of waiting behind it, which is why the flags and task
            // fields are volatile.
            if ((Audio539898_PlaylistManager.getActionPrefix() + "action.CANCEL")
                    .equals(action)) {
                this.cancelled = true;
                if (this.fileTask != null) {
                    this.fileTask.state = PlaylistFile.State.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and reaches onHandleIntent only as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
