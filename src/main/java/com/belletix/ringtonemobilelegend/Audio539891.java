/*
 * Runs a screen that lists a fixed set of audio tracks and gives them transport controls, setting
 * a track as ringtone, notification or alarm sound, sharing, cache actions and a track-info
 * dialog. The playlist is either built straight from resource arrays or, when expandable, loaded
 * or expanded by the playlist manager service, which answers with local broadcasts that swap in
 * the new playlist and hand it to the player. The player and cache services are bound in onStart
 * and unbound in onStop, and their connection callbacks fill the shared audioService and
 * audioCacheService fields that almost every other method checks for null. Receivers for the
 * player, the playlist manager and the ringtone service are registered in onStart and removed in
 * onStop. Repeat and shuffle modes live in a named preferences file and are pushed to the
 * activity's playlist, the service's playlist and the indicator icons together.
 */
package com.belletix.ringtonemobilelegend;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the controls, item click listener and context-menu builder
 * for the adapter, so every UI and broadcast callback below runs on the main thread and shares
 * these fields without locking; only CacheSyncTask.doInBackground reads them from a worker thread.
 */
public class Audio539891 extends AndromoActivity implements AudioListAdapter.ItemClickListener, View.OnClickListener, AudioListAdapter.ContextMenuListener {

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection right before execute(); doInBackground and onPostExecute reach
         * the playlist, services and list through this reference.
         */
        Audio539891 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground and redraws the rows only when the pass
         * changed at least one cache record and the task was not cancelled by onStop.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {
            // doInBackground returns an autoboxed boolean, so the cast never yields null here.
            Boolean changed = (Boolean) resultObject;
            if (isCancelled() || !changed) {
                return;
            }
            RecyclerView recyclerView = activity.recyclerView;
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist once. When the player is bound it also starts queued downloads and
         * aligns PLAYING, STREAMING and PAUSED states with the player; when the player is not
         * bound only the pinned and DOWNLOADED checks run. Returns true if any record was
         * rewritten.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Both the playlist and the cache service must exist; with either missing the task
            // returns false and nothing is redrawn.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // The two connection settings are read once before the loop, so a change during
                // the pass only takes effect on the next run.
                boolean cacheAllowed = ConnectionSettings.isCacheAllowed();
                boolean downloadAllowed = ConnectionSettings.isDownloadAllowed();

                // Reads the player fields directly; if the player disconnects mid-pass the field
                // keeps its last value, because onServiceDisconnected only clears serviceBound.
                if (activity.audioService != null) {
                    // handleCurrent is true only when the player holds this activity's playlist;
                    // otherwise currentItem is a placeholder, and isCurrent is never acted on
                    // because every later use also tests handleCurrent.
                    boolean handleCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = handleCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // Checking isCancelled on each item lets onStop end a long pass early; the
                    // partial result is then dropped because onPostExecute is skipped for
                    // cancelled tasks.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // Marks the row that the player is on, used below to keep or overwrite
                            // its playback state.
                            boolean isCurrent = item.matches(currentItem);

                            // Items that the cache service has no record for skip all cache
                            // checks, but can still receive a playback state at the end of the
                            // loop body.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Pinned items are checked before the DOWNLOADED case, so a pinned
                                // item is never also treated as a plain DOWNLOADED item in the
                                // same pass.
                                if (cacheItem.pinned) {
                                    // fileExists is false whenever caching is disallowed, so with
                                    // that setting off every pinned item loses its flag on this
                                    // pass, even if its file is still on disk.
                                    boolean fileExists = cacheAllowed && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                    // Clearing the flag counts as a change so onPostExecute
                                    // redraws the row.
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {

                                    // Same test as for pinned items. A DOWNLOADED item whose file
                                    // is gone, or any DOWNLOADED item while caching is
                                    // disallowed, falls back to NONE.
                                    boolean fileExists = cacheAllowed && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                    // A DOWNLOADED item whose file is present gets its flag set to
                                    // true; one without a file drops to NONE. changed is set in
                                    // both cases, so every pass with a DOWNLOADED item redraws the
                                    // list.
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                    }
                                    // Set even when the only effect was the flag write above.
                                    changed = true;
                                }

                                // state is taken from the cacheItem fetched at the top of this
                                // item, so the download and playback decisions below use the state
                                // as it was before the writes above.
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued items start downloading only while downloads are allowed,
                                // and never for streams or unplayable items.
                                if (downloadAllowed && (state == CacheItem.CacheItemState.QUEUED)) {
                                    // A queued item whose URL is local, or whose source is a live
                                    // stream, stays QUEUED.
                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) {
                                    // A row left in PLAYING or STREAMING that is not the player's
                                    // current track is set to STOPPED; for example, after the
                                    // player moves from track 2 to track 3, track 2's stale
                                    // PLAYING becomes STOPPED here and track 3 is set just below.
                                    if (!handleCurrent || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state is set last, so it wins over any STOPPED
                            // written above for the same URL. When the player is neither playing
                            // nor paused the row is left as it was.
                            if (handleCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming picks STREAMING over PLAYING, so the row can
                                    // show whether audio comes from the network or from a cached
                                    // file.
                                    activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // PAUSED is written on every pass while paused, so changed
                                    // stays true and the list is redrawn each time.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Player not bound: only file-existence checks run, with no download start and
                    // no playback state changes.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Same pinned and DOWNLOADED tests as in the bound branch above.
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheAllowed && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (fileExists) {
                                        // A pinned item whose file still exists needs no change;
                                        // the continue skips the flag reset below.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {

                                    boolean fileExists = cacheAllowed && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed into the Boolean that onPostExecute casts back.
            return changed;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the player's local broadcasts. Every action is ignored unless the player holds
         * this activity's playlist, so a different screen's playback never changes this UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String nowPlaying;
            String action = intent.getAction();
            // Also returns when audioService is still null before binding, because
            // isServicePlayingPlaylist checks it.
            if (!isServicePlayingPlaylist()) {
                return;
            }
            else if ("com.belletix.ringtonemobilelegend.broadcast.STATE_CHANGED".equals(action)) {
                nowPlaying = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.STATE");
                intent.getIntExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws IllegalArgumentException for any other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(nowPlaying);
                switch (state) {
                    // A new track is being prepared: show its now-playing text, switch to the
                    // pause button, stop any blinking and reset the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopTitleBlink();
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                    // updatePlaybackUi has run again looks the bar up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopTitleBlink();
                        // The title is cleared after a stop unless it already shows the no-track
                        // text, which is kept as it is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))  {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi refreshes duration, position and title and starts the
                    // once-a-second progress polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopTitleBlink();
                        break;
                    // Paused swaps the controls back to play and starts the blink timer, whose
                    // runnable toggles the current-time view until stopTitleBlink runs.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row's state indicator follows the
                // player; recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belletix.ringtonemobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is used both as the bar's progress and, formatted, as the
                // current-time text, so both always show the same value.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belletix.ringtonemobilelegend.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.belletix.ringtonemobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlaying = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A non-empty text while
                // stopped is blanked unless the title already shows no-track; for example, a
                // stopped player announcing "Song A" while the title reads "Song B" leaves an
                // empty title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.belletix.ringtonemobilelegend.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.belletix.ringtonemobilelegend.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; the play and pause buttons are
                // left unchanged.
                nowPlaying = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.ERROR_MESSAGE");
                if (nowPlaying != null) {
                    setTrackTitle(nowPlaying);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies to the load, expand and save requests made by
         * loadPlaylist, expandPlaylist and savePlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handleAudioService;
            Playlist currentPlaylist;
            Playlist.RepeatMode savedRepeatMode;
            Playlist.ShuffleMode savedShuffleMode;
            String action = intent.getAction();
            if ("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the player's playlist
                // with the old one. It is true if the player has no playlist yet or holds the same
                // list this screen showed.
                handleAudioService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read from preferences before the swap, so the user's saved repeat
                // and shuffle choices override whatever the loaded playlist carries.
                savedRepeatMode = getRepeatMode();
                savedShuffleMode = getShuffleMode();
                // The manager passes the result through a static slot rather than the intent; a
                // null slot leaves the current playlist and UI untouched.
                currentPlaylist = Audio539891_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // replacePlaylistItems hands the new list to the player when the player
                    // already has one, keeping its current track selected; the handleAudioService
                    // branch below also covers a player without a playlist.
                    replacePlaylistItems(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now carrying the preference modes, is written back
                    // through the manager, which reads it from the same static slot.
                    savePlaylist();
                    // Skipped when the player is busy with some other playlist, so loading this
                    // screen's list never takes over unrelated playback.
                    if (handleAudioService) {
                        audioService.setPlaylist(playlist);
                        // Every hand-over in this class follows setPlaylist with currentTrackIndex
                        // = 0.
                        audioService.currentTrackIndex = 0;
                    }

                    updatePlaybackUi();
                    // If the player was left paused on this playlist, the blink is restarted,
                    // because updatePlaybackUi does not start it.
                    if ((audioService != null) && isServicePlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built again from the resource
                // arrays; the manager then answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without a save here, because expandPlaylist
                // already asks the manager to save after expanding.
                handleAudioService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                savedRepeatMode = getRepeatMode();
                savedShuffleMode = getShuffleMode();
                currentPlaylist = Audio539891_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    replacePlaylistItems(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (handleAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.currentTrackIndex = 0;
                    }
                }
                // Runs even when no playlist came back, so the refresh indicator started by
                // expandPlaylist always stops.
                hideRefreshProgress();

            } else if ("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws; a
                // missing extra is ignored.
                String state = intent.getStringExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS");
                if (state != null) {
                    switch (PlaylistStatus.valueOf(state)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion needs UI work, since only expansion turns the
                        // refresh indicator on.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.belletix.ringtonemobilelegend.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private static boolean flagEnabled = true;
    /**
     * Shared by every instance of this screen; used only to decide whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper policyHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, so callers can tell whether the title
     * currently shows the no-track string without reading the view.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheBound follows the connection callbacks, while cacheBindRequested holds the result of
     * bindService and decides whether onStop must unbind.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on every cache connection and cancelled in onStop; at most one reference is kept.
     */
    private Audio539891.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track-info fields feed dialog 2 in onPrepareDialog and are saved and restored through
     * the instance state bundle, so the dialog survives rotation with the same content and scroll
     * position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while dialog 3 is shown; it is saved in the bundle so
     * onCreate can treat the lookup as still in progress.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * URL of the last item whose info dialog was shown; a live stream's metadata is fetched again
     * only for a different URL. Declared volatile because lookup callbacks may touch it from other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need the playlist manager to expand them; this decides
     * between asynchronous load and expansion and a playlist built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the player are
     * available, and the flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item stays in the options menu; it is only needed for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl cachedItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills in the default from ColorUtils; used to name a colour in the share
     * text fallback.
     */
    int themeIndex = -1;

    /**
     * Both pending values are -1 when no ringtone request is waiting. They carry the choice across
     * the write-settings screen, the permission dialog and the runtime permission result.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast object is reused so each new message replaces the text of the last one.
     */
    private Toast toast = null;
    /**
     * Both colours start at this value and are replaced by applyThemeColors at the end of
     * onCreate.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindRequested stops onStart and playTrack from binding twice, and tells onStop whether
     * unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Next visibility the blink runnable applies to the current-time view; it flips on every tick.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. Whichever of onServiceConnected
     * and refreshPlaylistView first sees both the playlist and the player consumes it and resets
     * it to -1.
     */
    private int autoPlayIndex = -1;


    /**
     * Bound in onStart and playTrack. Connecting syncs the UI, reconciles playlists with the
     * player and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference that may be empty, so the code
            // below checks audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Called before the playlist reconciliation below, so the UI shows the player's
            // existing state even when this activity's playlist is not ready yet.
            updatePlaybackUi();

            // Resumes the blink when the player is already paused on this screen's playlist.
            if ((audioService != null) && (isServicePlayingPlaylist())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A player with no playlist or an empty one is given this screen's list without
                // auto-starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.currentTrackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // When both lists are the same playlist, the activity adopts the player's
                    // instance so the rows show the player's own current index and order.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.currentTrackIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter exists only after refreshPlaylistView has run; before that
                        // the new instance is picked up when refreshPlaylistView first creates the
                        // adapter.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit auto-play index takes priority over the general auto-play flag, and
                // both are cleared so playback starts only once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };




    /**
     * Bound in onStart; each connection starts a new CacheSyncTask so the rows reflect the cache
     * as it is now.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's own file is merged, and both
            // calls finish before the sync task reads any record.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio539891_cache.dat");
            // The cache records are then reconciled with the files and the playback state.
            cacheSyncTask = new CacheSyncTask();
            // Must be set before execute, because doInBackground reads everything through this
            // field.
            cacheSyncTask.activity = Audio539891.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and the cached control are reset; cacheBindRequested stays set
            // so onStop still unbinds.
            cacheBound = false;
            cachedItem = null;
        }
    };

    /**
     * Each tick hides or shows the current-time view in turn, so a paused track's time blinks;
     * stopTitleBlink stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // titleVisible holds the state to apply on this tick and is inverted afterwards,
                // giving a strict visible, invisible, visible pattern.
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the player once a second and re-posts itself only while the player is playing, so the
     * chain ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int seekPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Posting through the seek bar ties the callback to a view; it is skipped when
                    // onStop has already set seekBar to null.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item, wrapped in the listening_to string. Title, artist,
     * album and year are joined as "Title (Artist, Album, Year)" leaving out empty parts, and a
     * shareable URL is appended after a space. Without a title the URL alone is used. For example
     * title "Song", album "Best", year "2001" and no artist gives "Song (Best, 2001)".
     */
    private String describeItem(AudioItem item){
        String sbuf = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty; a title alone gives just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    sbuf = title;
                    sbuf += " (";
                    // With an artist, album and year follow it after commas: "Song (Artist, Best,
                    // 2001)".
                    if (hasArtist) {
                        sbuf += artist;
                        if (hasAlbum) {
                            sbuf += ", ";
                            sbuf += album;
                        }
                        if (hasYear) {
                            sbuf += ", ";
                            sbuf += year;
                        }
                    }
                    else {
                        // No artist: the album leads, or the year alone when there is no album, as
                        // in "Song (2001)".
                        if (hasAlbum) {
                            sbuf += album;
                            if (hasYear) {
                                sbuf += ", ";
                                sbuf += year;
                            }
                        } else {
                            if (hasYear) {
                                sbuf += year;
                            }
                        }
                    }
                    sbuf += ")";
                }
                else {
                    sbuf = title;
                }
                // A shareable URL is appended only when the item has a title; for untitled items
                // the URL is already the whole text.
                if (item.hasShareableUrl()) {
                    if (sbuf.length() > 0) {
                        sbuf += " ";
                    }
                    sbuf += item.url;
                }
            }
            else {
                // With no title and no URL the inner text stays empty, and the empty string is
                // still passed into listening_to.
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    sbuf = item.url;
                }
            }
        }
        // The result always comes from the format string, so it contains at least the listening_to
        // wording.
        return getString(R.string.listening_to, sbuf);
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio539891_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }
    /**
     * Always returns "audio_event".
     */
    private static String getEventName(){
        return "Audio".toLowerCase()+"_event";
    }
    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }
    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity(){
        return false;
    }
    @Override
    protected boolean isParentReachable(){
        // Reachability of the parent is decided by the shared helper, using the "material" key.
        return policyHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * Binds the playlist to the list, restores the scroll position saved by savePlaylistState, and
     * then consumes any pending auto-play once both the playlist and the player exist.
     */
    private void refreshPlaylistView(){
        int index;
        if (recyclerView == null) {
            return;
        }
        // The adapter is created the first time only; later calls just point it at the current
        // playlist so the list keeps its scroll state.
        if (recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539891));
        }
        else {
            AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The activity-private preferences hold "listIndex", the first fully visible row written
        // by savePlaylistState; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts only when the player is stopped, or paused on another playlist, so
            // a track already playing or paused on this list is never interrupted. The index is
            // cleared even when nothing was played.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: the player is paused on this same playlist, so samePlaylist is true and
                // the requested track is not started, and the user's paused track stays in place.
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (!autoPlayPending) {
                return;
            }
            else {
                // Same rule as above, but for track 0.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }

        }
    }

    /**
     * The view is looked up lazily and kept; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null){
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null){
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * statusText is updated even when the view cannot be found, so checks against the no-track
     * string still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null){
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null){
            trackTitleView.setText(title);
        }
    }

    /**
     * Both the timer and the view must exist; the view is forced visible because the blink may
     * have stopped while it was hidden.
     */
    private void stopTitleBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes trackIndex the playlist's current entry, hands the whole list to the player and sends
     * it a play command with that index. The playlist's index is set before the item check, so an
     * invalid index still changes the local selection.
     */
    private void playTrack(int trackIndex){
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item;
        // The adapter is used to check that the index maps to an item; with no adapter or no item,
        // nothing is sent to the player.
        AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        // With no player bound, nothing is sent; the local selection set above is kept.
        if ((item == null) || (audioService == null)) {
            return;
        }
        // The player always receives this screen's playlist before the play command, so clicking a
        // row takes over playback from any other list.
        audioService.setPlaylist(playlist);
        audioService.currentTrackIndex = 0;
        audioService.setAutoStart(false);
        // The play intent also serves as the bind intent below, so a first click can both start
        // and bind the service.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Dropping the cached view makes updatePlaybackUi set the title from the player's
        // now-playing text again.
        trackTitleView = null;
        // If the player is not bound, binding is requested and onServiceConnected later refreshes
        // the UI; otherwise the UI is refreshed now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays and save
     * it to the JSON file; the reply arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist(){
        Intent intent = new Intent("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539891_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // The key, the creation mode and an id equal to this class's name make the result the same
        // playlist across runs, which isSameAs checks rely on when comparing with the player's
        // list.
        builder.key = "Audio539891/playlist_981490_495624_539891";
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        // The empty template travels to the manager through the static current-playlist slot, not
        // in the intent.
        Audio539891_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539891_track_files);
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539891_track_titles);
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539891_track_descriptions);
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539891_track_types);
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", "Audio539891_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist again.
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, this only sets refreshAnimating, and the spinner
        // appears once the menu is built.
        showRefreshProgress();
    }

    /**
     * The manager saves whatever playlist sits in its static slot, so the slot is filled right
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.action.SAVE", null, this, Audio539891_PlaylistManager.class);
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", "Audio539891_playlist.json");
        // The current playlist may be null here; nothing in this method guards it.
        Audio539891_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist. cacheInterval is passed as the maximum age
     * in milliseconds; onCreate passes 24 hours normally and 0 while track info is shown or being
     * restored.
     */
    private void loadPlaylist(long cacheInterval) {
        Intent intent = new Intent("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.action.LOAD", null, this, Audio539891_PlaylistManager.class);
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", "Audio539891_playlist.json");
        intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheInterval);
        startService(intent);
    }

    /**
     * Builds the track context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and the item id is the track index, and
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        AudioItem item;

        // An invalid index or a missing playlist leaves the menu empty.
        if ((playlist == null) || (!playlist.isValidIndex(itemIndex))) {
            return;
        }
        else {
            item = playlist.getItem(itemIndex);
            if (item != null) {
                // The info entry is offered only when the item exists; otherwise a generic header
                // is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, matching the check that setRingtone repeats for
            // type 1.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrack, which does its
     * own range check through the adapter.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0){
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Prev and next go to the
     * player when it holds this playlist, and otherwise only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        else {
            int viewId = view.getId();
            // Play hands the playlist to the player and starts it at the playlist's current index,
            // or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.currentTrackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // playlist is dereferenced on the line above without a check, so this fallback
                    // only applies to the extra's value.
                    intent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the player does not hold this playlist, the local current index moves and
                // the rows are redrawn, but nothing starts playing.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // previous() moves the local current index; the redraw below moves the
                    // highlighted row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (savedRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted, the stored request
     * continues at the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // The super call below runs for every request code, including 50.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The stored pair is -1 when the request was cleared meanwhile, and nothing
                // continues then.
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                // Declining on the settings screen clears the stored request so a later grant does
                // not replay it.
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The same listener serves both buttons, so each listener passed here must switch on the
     * button it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The choice is stored first so onActivityResult can continue it after the user returns from
     * the settings screen. Cancel, back or any other button clears it.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        String packageName = "package:com.belletix.ringtonemobilelegend";
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse(packageName));
                        // The request code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Type codes are 1 ringtone, 2 notification sound and 4 alarm sound, as getRingtoneTypeName
     * maps them. Checks run in order: external storage mounted, playlist present, valid item, not
     * a live stream, telephony for ringtones. Each failure shows a toast and stops.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        AudioItem item = null;
        String externalState = Environment.getExternalStorageState();
        int message;
        // The storage message names the sound type, so getRingtoneTypeName must receive one of 1,
        // 2 or 4 or it throws.
        if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
            String typeName = getRingtoneTypeName(ringtoneType);
            message = R.string.unable_to_set_no_external_storage;
            Object[] args = new Object[1];
            args[0] = typeName;
            Toast.makeText(this, getString(message, args), Toast.LENGTH_LONG).show();
            return;
        }
        else if (playlist == null) {
            message = R.string.error_no_playlist;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index leaves item null and takes the could-not-get-item message below.
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to copy, so they cannot become a ringtone, notification or
        // alarm sound.
        if (item.source.isLiveStream()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone radio; notification and alarm sounds are allowed
        // without one.
        if ((!hasTelephony()) && (ringtoneType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work is done by SetRingtoneService with the item, the playlist's asset folder and
        // the type; it reports through broadcasts that SetRingtoneReceiver receives.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Dispatches on the menu group. Groups 1 to 4 and 6 come from onCreateTrackContextMenu and use
     * the item id as the track index; groups 11 to 19 drive cache and playback actions for that
     * index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String title;
        Intent intent;
        PendingIntent action;
        Intent loadPlaylistIntent;
        int requestId;
        int itemIndex = item.getItemId();
        int groupId = item.getGroupId();
        // An item id of -1 carries no track index, so it goes to the superclass.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Group 6 (track info) is handled after this switch; every other group is dispatched here.
        if (groupId != 6) {
            switch (groupId) {
                // Groups 1 to 3 first need the write-settings permission, then go through
                // setRingtoneWithPermission, which maps group 3 to ringtone type 4.
                case 1:
                    if (showRingtoneOption) {
                        // Without write-settings access the system settings screen is offered
                        // first; the request continues from onActivityResult.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, itemIndex);
                        } else {
                            setRingtoneWithPermission(1, itemIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, itemIndex);
                        } else {
                            setRingtoneWithPermission(2, itemIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, itemIndex);
                        } else {
                            setRingtoneWithPermission(3, itemIndex);
                        }
                        return true;
                    }
                    break;
                // Share sends a plain-text SEND intent with the item's description; a missing
                // playlist or item shows a toast and falls through to break.
                case 4:
                    if (showShareOption) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemIndex);
                            if (shareItem != null) {
                                String trackDescription = describeItem(shareItem);
                                // Falls back to a sentence naming the theme colour when the
                                // description is empty.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, ColorUtils.getColorName(this, themeIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    // Groups above 6 are handled by a nested switch; a case that ends in break
                    // reaches the analytics calls and returns true, and an unknown group goes to
                    // the superclass.
                    switch (groupId) {
                        // Group 11 downloads a remote, non-stream item and plays it when the
                        // download finishes, passing the cache service a PendingIntent that starts
                        // the player.
                        case 11:
                            if (playlist != null) {
                                AudioItem downloadItem = playlist.getItem(itemIndex);
                                if ((downloadItem != null) && (downloadItem.isRemote()) && (!downloadItem.source.isLiveStream())) {
                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator, because PendingIntents with equal intents and
                                    // request codes are treated as one and the later extras would
                                    // be lost.
                                    requestId = IdGenerator.next();
                                    Playlist downloadListPlaylist = playlist;
                                    title = downloadItem.title;

                                    // The play intent carries the track index, playlist id,
                                    // manager prefix, title and a second PendingIntent that
                                    // reloads the saved playlist, so the player can rebuild its
                                    // list when it starts from the download.
                                    intent = new Intent("com.belletix.ringtonemobilelegend.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX", itemIndex);
                                    intent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
                                    if (downloadListPlaylist != null) {
                                        intent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_ID", downloadListPlaylist.id);
                                    }

                                    intent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_MANAGER_PREFIX", Audio539891_PlaylistManager.getPrefix());
                                    if ((title != null) && (!title.isEmpty())) {
                                        intent.putExtra("com.belletix.ringtonemobilelegend.extra.TITLE", title);
                                    }
                                    // The load intent targets the same JSON file that savePlaylist
                                    // writes.
                                    loadPlaylistIntent = Audio539891_PlaylistManager.createLoadIntent(this, "Audio539891_playlist.json");
                                    intent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                    // Flags 0 leave an existing identical PendingIntent unchanged;
                                    // the distinct request code above keeps this one separate.
                                    action = PendingIntent.getService(this, requestId, intent, 0);
                                    if (action != null) {
                                        // A bound cache service is called directly; otherwise an
                                        // explicit DOWNLOAD intent starts it with the same URL and
                                        // autoplay intent.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(downloadItem.url, false, true, action);
                                        } else {
                                            intent = new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", downloadItem.url);
                                            intent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY", true);
                                            intent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY_INTENT", action);
                                            startService(intent);
                                        }
                                        // Leaves the nested switch, so the analytics calls after
                                        // it run before returning true.
                                        break;
                                    }
                                    // Reached only when getService returned null; no download is
                                    // started.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        // Group 12 downloads without auto-play; the same remote, non-stream check
                        // applies.
                        case 12:
                            if (playlist != null) {
                                AudioItem downloadItem = playlist.getItem(itemIndex);
                                if ((downloadItem != null) && (downloadItem.isRemote()) && (!downloadItem.source.isLiveStream())) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(downloadItem.url);
                                    } else {
                                        intent = new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", downloadItem.url);
                                        intent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                    return true;
                                }
                            }
                            return true;
                        // Group 13 cancels a download and needs a bound cache service; without one
                        // nothing happens and true is still returned.
                        case 13:
                            if ((playlist != null) && (audioCacheService != null)) {
                                AudioItem cancelItem = playlist.getItem(itemIndex);
                                if (cancelItem != null) {
                                    audioCacheService.cancelDownload(cancelItem.url);
                                    return true;
                                }
                            }
                            return true;
                        // Groups 14 and 15 both play the track and reach the analytics calls.
                        case 14:
                        case 15:
                            playTrack(itemIndex);
                            break;
                        // Group 16 pauses, and only when the row is the current track of the
                        // player's copy of this playlist; otherwise the click does nothing.
                        case 16:
                            if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex)))) {
                                audioService.currentTrackIndex = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                            return true;
                        case 17:
                            if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex)))) {
                                audioService.currentTrackIndex = 0;
                                audioService.setAutoStart(false);

                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                            return true;
                        // Group 18 rewinds: for the player's current track it seeks to 0, and for
                        // any other track it only resets the progress the cache service stored for
                        // that URL.
                        case 18:
                            if ((audioService != null) && (playlist != null)) {
                                boolean available = false;

                                // The rows are redrawn only when something was reset, that is with
                                // a matching current track or with a bound cache service.
                                if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(itemIndex)) {
                                    audioService.currentTrackIndex = 0;
                                    audioService.setAutoStart(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getItemUrl(itemIndex), 0);
                                    }
                                    available = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUrl(itemIndex), 0);
                                    available = true;
                                }
                                if (available) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        // Group 19 deletes the cached file, through the bound service or, when
                        // unbound, through a DELETE intent that starts the cache service.
                        case 19:
                            if (playlist != null) {
                                AudioItem deleteItem = playlist.getItem(itemIndex);
                                if (deleteItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteFile(deleteItem.url);
                                    } else {
                                        intent = new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", deleteItem.url);
                                        startService(intent);
                                    }
                                    return true;
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    // Only cases that break out of the nested switch reach these calls; every
                    // other case has already returned.
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
        } else if (playlist != null) {
            // Track info stores the item and shows dialog 3; onPrepareDialog then starts the
            // lookup for that item.
            AudioItem infoItem = playlist.getItem(itemIndex);
            if (infoItem != null) {
                infoItem.source.isLiveStream();
                // pendingItem must be set before showDialog, because onPrepareDialog(3) reads it
                // and removes the dialog when it is null.
                pendingItem = infoItem;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Set-up order matters: the controls stub is inflated before its buttons are looked up, and
     * the list and layout manager exist before any playlist is bound. The saved state is restored
     * before the playlist source is chosen, because whether track info is being restored decides
     * the cache age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio539891_activity_title);
        // The stub is present only in layouts that leave room for the controls; the buttons below
        // are looked up whether or not it was inflated.
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            vs.setInflatedId(View.NO_ID);
            View controls = vs.inflate();
            if (controls == null) {
                vs.setVisibility(View.GONE);
            }
        }


        // The play and pause buttons are kept in fields because updatePlayControls toggles them
        // often; the others are only wired once.
        if (playButton == null){
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null){
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is dereferenced right away and later by many
        // methods without checks.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of the instance sets the default, since the field starts at -1.
        if (themeIndex == -1) {
            themeIndex = ColorUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo = false;
        // A non-null bundle means the activity is being recreated, for example after rotation, so
        // the track-info dialog contents and the refresh flags are restored.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress also counts as restoring track info, which makes
            // loadPlaylist ask for a fresh copy.
            if (pendingItem != null){
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Reapplying the saved title keeps the header text across recreation until the player
            // sends newer text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null){
                setTrackTitle(statusText);
            }

            // Stored under "StartProgressWhenActionReady", so the refresh spinner is shown again
            // once the options menu exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // "AutoPlayTrack" carries a track to start once the playlist and the player are ready; -1
        // means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play without an explicit index never starts from a fresh onCreate.
        autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is sent; the pending
        // reply will arrive at PlaylistManagerReceiver.
        if (Audio539891_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio539891_track_types, R.array.Audio539891_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner, or queues it until the menu exists.
            if (Audio539891_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // With track info showing or being restored, loadPlaylist gets a maximum age of 0
            // instead of 24 hours.
            boolean loadFromCache = !showingTrackInfo && !restoringTrackInfo;

            // Expandable playlists are loaded asynchronously; the screen stays empty until
            // PLAYLIST_LOADED, or until PLAYLIST_NOT_LOADED leads to expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539891_track_types, R.array.Audio539891_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours in milliseconds is 86,400,000.
                loadPlaylist(loadFromCache ? 24L * DateUtils.HOUR_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the same key and id that expandPlaylist uses, and bound to the list at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio539891/playlist_981490_495624_539891";
                builder = builder.addTracksFromResources(this, R.array.Audio539891_track_files, R.array.Audio539891_track_titles, R.array.Audio539891_track_descriptions, R.array.Audio539891_track_types);
                builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }

        }
        // The volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // The display rotation is read once here and stored in the rotation field.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null){
            rotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the colours from the toolbar theme, since no swatch is
        // known yet.
        applyThemeColors(-1);
    }


    /**
     * Dialog 2 shows track info filled in by onPrepareDialog, and dialog 3 is the progress dialog
     * shown while a lookup runs. Both are managed dialogs, so the system recreates them after
     * rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which){
                        // Closing the dialog by OK or by cancel clears the flag, so it is not
                        // saved and the dialog is not prepared again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialogInterface){
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                // Indeterminate, because the lookups report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialogInterface){
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // its item. The dialog is removed only when a task was running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed instance so the next request
                            // builds a new one.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * Keeps or removes the share and refresh items depending on flags set in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with its icon; the nested null check repeats the
        // outer one.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else  {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and its reference lets
        // showRefreshProgress and hideRefreshProgress expand or collapse it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request that arrived before the menu existed.
            if (refreshAnimating) {
                showRefreshProgress();
            }
        } else {
            // Clearing the reference makes later showRefreshProgress calls only store
            // refreshAnimating.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A lookup still running is cancelled. Clearing audioService means any late callback sees no
     * player.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu items handled here return true; any others go to the superclass and its answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // Refresh stores the scroll position before expanding, so refreshPlaylistView can
            // restore it after the new list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text prefers the player's now-playing text plus the current item's
            // shareable URL, then the local playlist's current item, then a sentence naming the
            // theme colour.
            case R.id.share:
                String trackDescription = "";
                // The player's text is used only when it differs from the no-track string; the URL
                // is appended even when the text was skipped.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        String statusNoTrack = getString(R.string.no_track);
                        if (!title.equals(statusNoTrack)) {
                            trackDescription = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUrl())) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackDescription = describeItem(playlist.getCurrentItem());
                }
                // Used when neither source produced any text.
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, ColorUtils.getColorName(this, themeIndex));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                startActivity(sendIntent);
                handled = true;
                break;
            // This item always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so they also go to the superclass and its
            // result decides the return value.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                if (item.getItemId() == R.id.shuffle_mode_on) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if ((playlist != null)) {
                    Playlist.RepeatMode savedRepeatMode;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_all:
                            savedRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_off:
                            savedRepeatMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            savedRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        default:
                            savedRepeatMode = null;
                    }
                    setRepeatMode(savedRepeatMode, null);
                    handled = true;
                }
                break;
            // Stop is sent to the player whether or not it holds this playlist.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Returns true if handled here or by the superclass, false otherwise.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Saving on every pause keeps the scroll position even when the activity is then killed
     * without onStop or onSaveInstanceState.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Writes the first fully visible row, and when a playlist exists its playback state name and
     * current index, to the activity-private preferences.
     */
    private void savePlaylistState() {
        int selectedIndex;
        if (layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example on an empty list.
        selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 is stored as 0 so refreshPlaylistView always scrolls to a valid position.
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", selectedIndex);
                // The playback state and current index are written only when a playlist exists;
                // otherwise their old values stay.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * True when the player holds a playlist that isSameAs this screen's; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each optional section is shown only when
     * its text is non-empty. Dialog 3 starts the right lookup for pendingItem and, when the item
     * is missing, removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String titleText;
        final ScrollView scrollView;
        TextView shoutcastText;
        TextView descView;
        View shoutcastHeading;

        super.onPrepareDialog(id, dialog);
        // Skipped unless the info is marked as showing and the view was inflated.
        if (id == 2) {
            // After the user closed the dialog showingTrackInfo is false, so a stale request
            // leaves the view untouched.
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }
            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty title is replaced by the track-has-no-title text.
                titleText = trackInfoTitle;
                if ((titleText == null) || (titleText.length() <= 0)) {
                    titleText = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(titleText);
            }

            // The artist, album, year, stream and description sections each have a heading, a line
            // and a text view, all shown or all hidden together; showTrackInfo sets artist, album
            // and year to "", so those three stay hidden.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            shoutcastText = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null){
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null){
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoArtist);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null){
                    heading.setVisibility(View.GONE);
                }
                if (line != null){
                    line.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            shoutcastText = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null){
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null){
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoAlbum);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null){
                    heading.setVisibility(View.GONE);
                }
                if (line != null){
                    line.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            shoutcastText = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null){
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null){
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoYear);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null){
                    heading.setVisibility(View.GONE);
                }
                if (line != null){
                    line.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            // The stream section holds the lines built by showTrackInfo from the stream status; it
            // is empty for files.
            shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null){
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null){
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null){
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null){
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            descView = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descHeading != null){
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null){
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descView != null) {
                    descView.setText(trackInfoDescription);
                    descView.setVisibility(View.VISIBLE);
                    // The saved scroll position is applied only when there is a description, since
                    // only then is the content likely to scroll.
                    scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog is laid out; scrolling before
                        // layout has no effect.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeading != null){
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null){
                    descLine.setVisibility(View.GONE);
                }
                if (descView != null) {
                    descView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Copied to a final local so the callbacks below report the item this lookup started
            // with, even if pendingItem changes.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata, other items fetch track metadata; every
                // successful path ends in showTrackInfo.
                if (item.source.isLiveStream()) {
                    // The stream is fetched again only if its URL differs from the one last shown;
                    // otherwise the info opens with an empty status.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onLoaded(ShoutcastStatus status) {
                                showTrackInfo(item, status);
                            }
                        };

                        MetadataLoader streamTask = new MetadataLoader(listener);
                        pendingTask = streamTask;
                        streamTask.execute(item.url);
                        return;
                    }
                    // Same stream as before: the dialog opens without network access and without
                    // listener counts.
                    showTrackInfo(item, ShoutcastStatus.empty());
                    return;
                }
                // Files use a listener that ignores the track info it receives and shows the
                // item's own fields.
                pendingItem = item;
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
                };

                // Assets are opened through AssetManager.openFd; a failure still shows the dialog,
                // through the handler, with the item's own fields.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try {
                        String fileName = item.url;
                        String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        // Example: folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder uses the URL as the path.
                        String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + fileName : fileName;
                        AssetFileDescriptor desc = getAssets().openFd(assetPath);
                        task.execute(desc);
                        return;
                    } catch (IOException io) {
                        // The pending state is cleared before posting, so a rotation during the
                        // failure does not restore a lookup that no longer runs.
                        io.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        // Posting keeps the dialog switch out of onPrepareDialog itself.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastStatus.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is looked up by URL.
                RemoteMetadataTask fileTask = new RemoteMetadataTask(listener);
                pendingTask = fileTask;
                fileTask.execute(item.url);
                return;
            }
            // With no pending item, for example when a restored dialog 3 has nothing to fetch, the
            // dialog removes itself on the next loop pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                item = subMenu.findItem((getShuffleMode()) == (Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode savedRepeatMode;
                savedRepeatMode = getRepeatMode();
                // Starts at the off entry, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // off.
                int itemId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to the player and to the local playlist, redraws the icon and saves the
     * mode name under "REPEAT_MODE" in the named preferences, which getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // commit below writes synchronously, so getRepeatMode sees the new value right away.
        SharedPreferences prefs = sharedPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu path passes null, so only the indicator click shows a toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent colour; ONE_TRACK and ALL_TRACKS use the theme
     * colour to look active, with a repeat-one icon for ONE_TRACK.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The repeat-one drawable sets ONE_TRACK apart from ALL_TRACKS, which share the
                // colour.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS keeps the plain repeat drawable and relies on the theme colour.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second call replaces the colour filter set on the line above, so the
                    // theme colour is what shows.
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request codes here are the menu groups 1 to 3, and they map to ringtone
                // types 1, 2 and 4. An empty result array counts as denied.
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                } else {
                    setRingtone(pendingItemIndex, 1);
                }
                break;

            case 2:
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                } else {
                    setRingtone(pendingItemIndex, 2);
                }
                break;

            case 3:
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                } else {
                    setRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including unrelated request codes, so a stored choice is
        // never replayed by a later result.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed when the user returns to this screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh also happens only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio539891_PlaylistManager.getStatus(this);
            // An EXPANDED status asks for a fresh expansion, and a SAVED status reloads the saved
            // file when it is at most 24 hours old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog contents, the pending lookup item, the last shown stream URL,
     * the refresh flags and the title text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        View v = trackInfoView;
        // Without a visible dialog the scroll key is not written, and onCreate then falls back to
        // 0.
        if (showingTrackInfo && (v != null)) {
            View scrollView = v.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each guarded so
     * repeated starts do not bind or register twice; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();


        playerType = PodcastPreferences.getPlayerType(this);
        // Binding only, with BIND_AUTO_CREATE; the service is started with startService only when
        // a play command is sent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 0 go with the bind intent.
            Intent intent = new Intent("com.belletix.ringtonemobilelegend.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player, with the same guard.
        if (!cacheBound && !cacheBindRequested) {
            // bindService returns false when the bind failed, which leaves the flag false so the
            // next onStart tries again.
            cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are local to the app's process and are registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.ringtonemobilelegend.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.ringtonemobilelegend.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539891.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes controls from the player if it is already bound; otherwise onServiceConnected
        // does it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services and unregisters
     * the receivers. The cached view references are dropped so later lookups find the current
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, to avoid a second save request for the same
        // file.
        if ((playlistExpandable) && (!Audio539891_PlaylistManager.isSaving(this))){
            savePlaylist();
        }
        // Cancelling also stops the loop in doInBackground and prevents its onPostExecute from
        // running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only when a bind was requested, because unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Set to null after unregistering so onStart registers a fresh receiver.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The seek bar is cleared so progressRunnable stops posting and receivers skip it until
        // updatePlaybackUi fetches it again.
        trackTitleView = null;
        seekBar = null;
        // Stops the spinner and clears refreshAnimating, so it does not come back after a restart.
        hideRefreshProgress();
    }



    /**
     * Receives colours from the toolbar image; -1 means no primary colour was found.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor){
        // The controls bar takes the toolbar's primary colour only when there is one.
        if (primaryColor != -1) {

            toolbarColor = primaryColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The dark colour becomes the controls' tint; if it is -1, applyThemeColors falls back to
        // the toolbar theme.
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Sets themeColor and accentColor and tints the transport controls, time labels and title with
     * them. Example: with no swatch (-1) and a toolbar theme present, themeColor becomes that
     * theme's text colour and accentColor its secondary text colour.
     */
    private void applyThemeColors(int color) {
        int toolbarThemeId;
        // -1 is the "no colour given" value from onCreate and from the swatch callback.
        if (color == -1) {
            toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, themeColor keeps its previous value.
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // The accent starts equal to the theme colour and is replaced by the secondary text colour
        // when a toolbar theme exists.
        this.accentColor = themeColor;
        toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The secondary text colour is derived from the themed context together with themeColor.
        if (toolbarThemeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }


    /**
     * This named file holds the repeat and shuffle modes; the scroll position and player state use
     * the activity-private preferences instead.
     */
    private SharedPreferences sharedPrefs(){
        return getSharedPreferences("com.belletix.ringtonemobilelegend.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the mode name from the named preferences, defaulting to "OFF". Enum.valueOf throws for
     * a stored name that is not a constant and never returns null, so the fallback chain below
     * runs only when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = sharedPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        // Fallback order: the local playlist, then the player, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = sharedPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        // Fallback order: the local playlist, then the player, then SEQUENTIAL.
        if (shuffleMode == null){
            if (playlist != null){
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null){
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the local and the player's playlists, shuffles them when switching to
     * SHUFFLE, redraws the icon and saves the mode under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Every switch to SHUFFLE reshuffles, so toggling off and on again produces a new
            // order.
            if ((mode) == (Playlist.ShuffleMode.SHUFFLE)) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode) == (Playlist.ShuffleMode.SHUFFLE)) {
                // A player playlist already in the same order as the local one is not shuffled
                // again, so the two lists still match.
                if ((playlist == null) || (!servicePlaylist.hasSameOrderAs(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon changes right away even when neither playlist exists.
        updateShuffleIcon(mode);
        SharedPreferences prefs = sharedPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // As with repeat, the menu path passes null and shows no toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL uses the shuffle icon in the accent colour, and SHUFFLE only changes the tint to
     * the theme colour so it looks active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable is not reset here; it keeps the shuffle icon set by an earlier call
                // or by the layout.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Second step of the ringtone chain: makes sure storage can be written, then calls
     * setRingtone. ringtoneType here is the menu group (1 to 3), which is mapped to the sound
     * types 1, 2 and 4 once permission is granted.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        // The pending choice is stored before the check, because the permission reply arrives
        // later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first; otherwise
            // the system prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored menu group, which
                                // onRequestPermissionsResult maps to a sound type.
                                ActivityCompat.requestPermissions(Audio539891.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The menu group is passed straight through as the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Maps menu groups to sound types: 1 to 1, 2 to 2, 3 to 4; any other group does
            // nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(itemIndex, 1);
                    break;
                case 2:
                    setRingtone(itemIndex, 2);
                    break;
                // Group 3 (alarm) becomes type 4, which getRingtoneTypeName names as the alarm
                // sound.
                case 3:
                    setRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }
            // The request is finished, so the stored pair is cleared for the next one.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 (Android 6.0) apps could write system settings without asking, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE denies it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps type codes 1, 2 and 4 to their display names; any other code throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResourceId;
        switch (ringtoneType) {
            case 1:
                typeNameResourceId = R.string.ringtone;
                break;
            case 2:
                typeNameResourceId = R.string.notification_sound;
                break;
            case 4:
                typeNameResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResourceId);
    }

    /**
     * Fills the track-info fields from the item and, for live streams, the stream status, then
     * shows dialog 2 in place of the progress dialog. The work is posted to the handler so it runs
     * on the UI thread whichever thread the callback came from.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status){
        // The lookup is over, so the pending state is cleared at once, before the posted work
        // runs.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // The empty status is compared by reference, so only statuses returned by a
                    // real fetch add stream details.
                    if ((status != null) && (status != ShoutcastStatus.empty())) {
                        String lineBreak = System.getProperty("line.separator");
                        if (status.getStreamTitle().length() > 0) {
                            // The stream's current title goes under the item title after a blank
                            // line, for example "Station" + two line separators + "Artist - Song".
                            trackInfoTitle = item.title + lineBreak + lineBreak + status.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online status counts as online; then come current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastText += getString(status.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak;
                        shoutcastText += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineBreak;
                        shoutcastText += getString(R.string.metadata_peak_listeners, status.peakListeners) + lineBreak;
                        shoutcastText += getString(R.string.metadata_max_listeners, status.maxListeners) + lineBreak;
                        shoutcastText += getString(R.string.metadata_bitrate, status.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    // Recorded after the dialog is shown, so asking again for the same stream
                    // opens the info without a new fetch.
                    lastBadHtml = item.url;
                }
            });
        }
    }

    /**
     * Clears the running lookup and its item; called by the TrackInfoCallback and ShowItemInfo.
     */
    void dismissLoadingState() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog opens scrolled to the top; called by the TrackInfoCallback and ShowItemInfo.
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Hook of the TrackInfoCallback and ShowItemInfo; dialog 2 is filled by onPrepareDialog, so there is nothing to refresh here.
     */
    void refreshTrackInfoUi() {
    }

    /**
     * True for a non-null URL that differs from the last one shown; a null URL returns false, so
     * no fetch starts for it.
     */
    private boolean isNewHtml(String html) {
        boolean changedText = false;
        if (html != null) {
            changedText = ! html.equals(lastBadHtml);
        }
        return changedText;
    }

    /**
     * Empty or null texts are ignored; others replace the text of the single reused Toast.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // The Toast is created on first use with an empty text, which is replaced before it is
            // shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the player when it holds this
     * playlist; otherwise resets them to the idle state. It also re-fetches the seek bar, which
     * onStop cleared.
     */
    private void updatePlaybackUi() {
        // Looked up on every call so the field points at the current view after a restart.
        SeekBar seekBar = findViewById(R.id.seekbar);
        this.seekBar = seekBar;

        if (seekBar != null){
            // The bar accepts input only when the player holds this screen's playlist.
            if ((audioService != null) && (isServicePlayingPlaylist())) {
                seekBar.setEnabled(true);
                // Without a track only the progress is reset; the times and title keep their old
                // values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed when the view reference was dropped (as playTrack and
                    // onStop do), when no title was set, or when it shows the no-track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))  ){
                        setTrackTitle( audioService.getNowPlayingText());
                    }

                    String timeText;
                    int seekPosition = audioService.getPosition();

                    // A position of -1 shows as 0:00 with an empty bar; the duration below uses
                    // the same rule.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        timeText = "0:00";
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Starts the once-a-second polling in progressRunnable, which stops by itself
                    // once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. Only changes made by the user seek, so
                // progress set from code never sends a seek back to the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The time label follows the drag even if the player no longer holds this
                        // playlist, but only then is no seek sent.
                        if ((fromUser) && (audioService != null)) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here because the branch required it.
                updatePlayControls(audioService.isPlaying());
            } else {
                // Idle state: bar disabled, both times 0:00, title set to no-track, no blinking,
                // and all rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets refreshAnimating
     * so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the menu exists, and always clears the stored request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Shows pause while playing and play otherwise; exactly one of the two buttons is visible.
     */
    private void updatePlayControls(boolean playing){
        // A true value from a caller still shows the play button when the player holds a different
        // playlist.
        boolean playable = playing && (isServicePlayingPlaylist());
        if (playButton == null){
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null){
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void replacePlaylistItems(Playlist substituteList) {
        // Needs both a player and a new list; otherwise the player keeps its current playlist.
        if ((audioService != null) && (substituteList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the player's list equals the screen's old list, no index remapping is done
                // and only the state is copied and the list handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // If the player holds some unrelated playlist, the method returns without
                    // touching the player, so other playback is not replaced.
                    if (!servicePlaylist.isSameAs(substituteList)) {
                        return;
                    }
                    // The player's own index is kept if it still points at the track the player
                    // reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched for in the new list, first as an item
                    // and then by URL; a null current item gives -1.
                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the player is on "b.mp3" at index 1 and the new list puts
                            // it at index 3; indexOf finds 3 and the new list is set to it.
                            index = substituteList.indexOf(currentItem);
                            if (index == -1) {
                                // The URL search catches the same track when the item objects
                                // differ.
                                index = substituteList.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (substituteList.isValidIndex(index)) {
                        substituteList.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's playback state so the rows show the right state
                // right away.
                substituteList.playbackState = audioService.getPlaybackState();
            }
            // Reached even when the player had no playlist, so a first load also gives the player
            // the new list.
            audioService.setPlaylist(substituteList);
            audioService.currentTrackIndex = 0;
        }
    }
}
