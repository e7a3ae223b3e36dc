/*
 * Owns one MediaPlayer at a time and moves it through prepare, play, pause and release as start
 * intents and player callbacks arrive. It mirrors its state into the current Playlist so list
 * screens can draw it. A playlist arrives either through setPlaylist from a bound screen or, when
 * a PLAY names another playlist id, through a static hand-off from a manager's worker thread
 * followed by that manager's broadcast. Every state change, track change and failure is announced
 * by local broadcast, and stop ends the service.
 */
package com.belletix.ringtonemobilelegend;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. The screens bind it (action audio.action.START) and start it with the play, pause, stop, previous and
 * next actions. It plays the tracks of a Playlist with one MediaPlayer (assets through their file descriptors under
 * the playlist folder, remote urls directly), follows the repeat and shuffle modes when a track ends, and reports
 * through local broadcasts: STATE_CHANGED, POSITION_CHANGED (after a seek), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED
 * and ERROR. Positions and durations are in milliseconds, -1 when unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent as the STATE extra, where the screens read them with valueOf. */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.belletix.ringtonemobilelegend.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /** The list of the last fresh load, handed over by a playlist manager's worker thread. */
    private static volatile Playlist loadedPlaylist;
    /** The running service, for the managers' hooks; read and written on the main thread only. */
    private static AudioService instance;

    /** Where a PLAY without a TRACK_INDEX extra starts. */
    public int currentTrackIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set only by onPrepared and cleared by release. It guards every call a MediaPlayer allows
     * only after prepare: position, duration and seek.
     */
    private boolean prepared;
    private String nowPlayingText;
    private LocalBroadcastManager broadcasts;
    /** Waits for the playlist of a download-then-play request. */
    private BroadcastReceiver loadReceiver;

    /** Called by a playlist manager's worker thread after a fresh load, before its PLAYLIST_LOADED broadcast. */
    public static void onPlaylistLoaded(Playlist p) {
        // The volatile field makes this worker-thread write visible to the main-thread receiver
        // that reads it after the broadcast.
        loadedPlaylist = p;
    }

    /**
     * Called by a playlist manager's worker thread with the expanded list. When the service plays that playlist, it
     * takes the expanded list, which keeps the playing track current.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        // Moves to the main looper, so instance and playlist are read and replaced on the same
        // thread as the rest of the service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && source.isSameAs(instance.playlist)) {
                    AudioItem current = instance.currentItem;
                    if (current != null) {
                        int index = source.indexOf(current);
                        // Falls back to the url when the expanded list holds new item objects. If
                        // neither lookup finds the track, the list's own current index stands.
                        if (index == -1) {
                            index = source.indexOfUrl(current.url);
                        }
                        if (source.isValidIndex(index)) {
                            source.setCurrentIndex(index);
                        }
                    }
                    // The list is swapped whether or not the current track was found in it.
                    instance.playlist = source;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (loadReceiver != null) {
            broadcasts.unregisterReceiver(loadReceiver);
        }
        // Another service object may have been created since, so only this object's own reference
        // is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY that names a playlist id the service does not hold waits for that list. With
            // no id, or the same id, it plays the held list.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                awaitPlaylist(intent, id);
            } else {
                // Without TRACK_INDEX the index falls back to currentTrackIndex. A negative value
                // there means the list's current track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing is done only from Playing, and in any other state the request is dropped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            // previous moves the list's current index, and the track there restarts from zero,
            // even if it is the one already playing.
            playlist.previous();
            start(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // When a MANUAL advance returns false, the current track keeps playing.
            if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Download-then-play: sends the playlist manager's load intent, waits for its PLAYLIST_LOADED broadcast for this
     * playlist id, then plays the loaded list. A NOT_LOADED or ERROR broadcast of that manager ends the wait.
     */
    private void awaitPlaylist(final Intent play, final String id) {
        String prefix = play.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent load = play.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without the manager's prefix or load intent, the request is dropped without any
        // broadcast.
        if (prefix == null || load == null) {
            return;
        }
        // Only one wait runs at a time. A newer download-then-play replaces the older receiver,
        // whose request is then never played.
        if (loadReceiver != null) {
            broadcasts.unregisterReceiver(loadReceiver);
        }
        final String loaded = prefix + "broadcast.PLAYLIST_LOADED";
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isLoaded = loaded.equals(intent.getAction());
                // A PLAYLIST_LOADED for another id keeps the wait going. NOT_LOADED or ERROR from
                // the same manager ends it, whatever id it carries.
                if (isLoaded && !id.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))) {
                    return;
                }
                broadcasts.unregisterReceiver(this);
                loadReceiver = null;
                // The list comes from the static hand-off, not from the intent, so its id is
                // checked again in case a later load replaced it.
                Playlist p = loadedPlaylist;
                if (isLoaded && p != null && id.equals(p.id)) {
                    setPlaylist(p);
                    play(play.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex));
                }
            }
        };
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load intent is sent, so the manager's answer cannot arrive while
        // nothing is listening.
        broadcasts.registerReceiver(loadReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent never produces a broadcast, so the receiver is removed at
            // once.
            broadcasts.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /** Plays the track at index (-1: the list's current track, or the first), or resumes it when it is paused. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // For example, index -1 with current index 3 plays track 3. A negative current index
            // plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming compares by reference: the paused item must be the very object at the index, so
        // a replaced list restarts the track from zero.
        if (state == PlaybackState.Paused && currentItem == playlist.getItem(index)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            start(index);
        }
    }

    /** Prepares the track at index from the start; it plays once prepared. */
    private void start(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Any previous player is released first, so only one MediaPlayer exists at a time.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title);
        broadcasts.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Listeners hear TRACK_CHANGED and then Preparing before any data source is set. A failure
        // below then reports Stopped and ERROR.
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeds.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once. Playback starts in onPrepared, which runs on the main
            // thread where the player was created.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions are caught too, so a bad url or an illegal player state ends in
            // fail instead of escaping onStartCommand.
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A track that ended gives way to the next one the playlist's modes choose, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playlist.advance decides whether the next index repeats, shuffles or ends. A false
        // result stops the service itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            start(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, and reports that the current track cannot be played. */
    private void fail() {
        // The message is built before release, while currentItem still names the failed track.
        // currentItem itself is kept.
        String message = getString(R.string.unable_to_play_track, currentItem.title);
        release();
        // Set directly rather than through setNowPlayingText, so no NOW_PLAYING_TEXT_CHANGED goes
        // out. Screens get the text from the ERROR message.
        nowPlayingText = message;
        setState(PlaybackState.Stopped);
        broadcasts.sendBroadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        currentItem = null;
        setNowPlayingText(getString(R.string.no_track));
        setState(PlaybackState.Stopped);
        // Ends the service after every stop, including one that follows a track's natural end.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the list, so AudioListAdapter can draw the current row
            // without binding the service.
            playlist.playbackState = newState;
        }
        // PLAYER_TYPE is always 0 from this service.
        broadcasts.sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcasts.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    /** May be null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** The screens hand over their list before each play; null is allowed. */
    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    /** True starts the list at currentTrackIndex when nothing plays; false leaves the service waiting for a PLAY. */
    public void setAutoStart(boolean start) {
        // Acts only from Stopped. A paused or playing track is left alone.
        if (start && isStopped()) {
            play(currentTrackIndex);
        }
    }

    /** The track being played or paused; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Playing a track over the network. */
    public boolean isStreaming() {
        // True only while actually playing, so a paused remote track does not count as streaming.
        return isPlaying() && currentItem.isRemote();
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Idle: no track loaded, or playback stopped. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared, so its duration and title are valid. */
    public boolean hasTrack() {
        return prepared;
    }

    /** The track title, an error line, or the no_track text. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** Milliseconds, -1 when unknown. */
    public int getPosition() {
        // prepared is false before onPrepared and after release, so the player is never queried in
        // those states.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // POSITION_CHANGED carries the requested milliseconds, not the position the player
            // reports after the seek.
            broadcasts.sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens build their start intents from these getters, so the action strings are defined in
     * one place.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
