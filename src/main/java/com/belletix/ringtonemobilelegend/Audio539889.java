/*
 * Shows one screen's playlist of audio tracks, plays them through a bound player service, and
 * keeps a download cache service in step with that playlist. From any track the user can also set
 * a ringtone, notification sound or alarm sound, or share it. The playlist is either built
 * straight from resource arrays or loaded, expanded and saved by a playlist manager service. That
 * service hands the result back through a static slot and reports by local broadcast to receivers,
 * which are registered in onStart and removed in onStop. The playlist, audioService and
 * audioCacheService fields are shared by the receivers, the service connections, the seek-bar
 * poller and the menu handlers, and most UI updates first check that the service is playing this
 * screen's playlist. Track info runs in two steps: progress dialog 3 starts a metadata lookup,
 * whose callback fills the track fields and opens dialog 2.
 */
package com.belletix.ringtonemobilelegend;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Serves as the click listener for the player buttons and as both item and context-menu listener
 * for the list adapter, which refreshList creates with this activity passed for all three roles.
 */
public class Audio539889 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * the player's live state, off the main thread. It returns true when any record was rewritten,
     * so that onPostExecute redraws the list. It is started from cacheServiceConnection once the
     * cache service connects and is cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be set before execute(): doInBackground dereferences it on its first line without a
         * null check.
         */
        Audio539889 activity;

        /**
         * Runs one of two loops over the playlist: a full one when the player service is bound,
         * and a file-only one when it is not. Both loops stop at the next item once the task is
         * cancelled.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean isCurrent;
            AudioItem currentItem;
            boolean samePlaylist;
            // Set by every status or flag write except the auto-download start. A run that only
            // starts queued downloads therefore does not redraw the list.
            boolean changed = false;
            // With no playlist or no cache service there is nothing to reconcile, so the task
            // returns false and the list stays as it is.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run, so a settings change made during a long run
                // takes effect only on the next sync.
                boolean autoCache = ConnectionSettings.isCacheAllowed();
                boolean autoDownload = ConnectionSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Only when the service plays this screen's playlist does its current item
                    // identify a row here. samePlaylist gates every playing-state mark below.
                    samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, a placeholder stands in for the
                        // current item. isCurrent is only ever used together with samePlaylist, so
                        // its value has no effect in that case.
                        currentItem = AudioItem.empty();
                    }
                    int numItems = activity.playlist.size();
                    CacheItem item;
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.url;
                            // Marks the row the service is on. It is computed for every item,
                            // including items the cache does not know about.
                            isCurrent = playlistItem.matches(currentItem);
                            // Only urls that already have a cache record get their file and
                            // download checks. The playing-state marks after this block run for
                            // every non-null item.
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                item = activity.audioCacheService.getCacheItem(itemUrl);
                                // Worked case: a pinned record with auto caching off gets hasFile
                                // false, so the flag is cleared and changed becomes true. With
                                // caching on, the flag stays only while the file still exists
                                // under the cache path.
                                if (item.pinned) {
                                    boolean hasFile;
                                    if (autoCache) {
                                        hasFile = activity.cachedFileExists(item.fileName);
                                    } else {
                                        hasFile = false;
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // A downloaded, unpinned record is flagged when its file is
                                    // present and reset to NONE when it is not. Either way the row
                                    // counts as changed.
                                    boolean hasFile;
                                    if (autoCache) {
                                        hasFile = activity.cachedFileExists(item.fileName);
                                    } else {
                                        hasFile = false;
                                    }
                                    if (hasFile) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                // This state comes from the record fetched above, before any of
                                // the writes just made for this url.
                                CacheItem.CacheItemState itemState = item.state;
                                // A queued record starts downloading only when downloads are
                                // allowed and the track is remote and not a live stream. Live
                                // streams stay queued.
                                if (autoDownload && (itemState == CacheItem.CacheItemState.QUEUED)) {
                                    if (playlistItem.isRemote() && !playlistItem.source.isLiveStream()) {
                                        activity.audioCacheService.startDownload(playlistItem.url);
                                    }
                                } else if ((itemState == CacheItem.CacheItemState.PLAYING) ||
                                            (itemState == CacheItem.CacheItemState.STREAMING)) {
                                    // A row still shown as playing or streaming, but not the
                                    // service's current track of this playlist, is set to STOPPED.
                                    // This clears a stale mark left by an earlier track or by
                                    // another screen.
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused. A stopped player leaves that row's
                            // status as it is.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheItemState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run. No row is marked playing,
                    // stopped or paused, and queued items are not started.
                    int numItems = activity.playlist.size();
                    CacheItem item;
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.url;
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                item = activity.audioCacheService.getCacheItem(itemUrl);
                                if (item.pinned) {
                                    boolean hasFile = false;
                                    if (autoCache) {
                                        hasFile = activity.cachedFileExists(item.fileName);
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean hasFile = false;
                                    if (autoCache) {
                                        hasFile = activity.cachedFileExists(item.fileName);
                                    }
                                    if (hasFile) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Nothing needs undoing on cancel: each cache write made so far is kept. onPostExecute is
         * not called for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean refresh) {
            // Redraws the whole list only when something changed and the task was not cancelled. A
            // null view or adapter just skips the redraw.
            if ((!isCancelled()) && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The last text passed to setTrackTitle. Several handlers compare it with the "no track"
     * string to decide whether a stopped player's title may be blanked or replaced.
     */
    private String statusText;
    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the music controls bar.
     */
    private int toolbarSwatchColor;

    /**
     * Follows player service broadcasts for state, position, now-playing text and errors, and
     * mirrors them in the controls bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this screen's playlist. This
            // keeps another playlist's playback from moving this seek bar or rewriting this title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.belletix.ringtonemobilelegend.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.STATE");
                intent.getIntExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws when it is
                // missing or unknown.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the service's title and the pause button are shown,
                    // and the seek bar and time are reset to 0:00 before the track's first
                    // position broadcast arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked, unless it is the "no track" text, which stays
                    // on screen.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused, the current time text blinks until a Playing, Preparing or
                    // Stopped state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Each state change redraws every row, so that the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belletix.ringtonemobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's max, which
                    // refreshPlayerUi sets from getDuration, and TimeFormatter formats it for the
                    // label.
                    int position = intent.getIntExtra("com.belletix.ringtonemobilelegend.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.belletix.ringtonemobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows "no track". Otherwise, when the player is stopped
                // and the title is not the "no track" text, the new text is blanked, matching the
                // Stopped case above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null)) {
                        if (!statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.belletix.ringtonemobilelegend.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belletix.ringtonemobilelegend.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Each receiver field is non-null exactly while its receiver is registered: it is created in
     * onStart and set back to null in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belletix.ringtonemobilelegend.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Applies results from the playlist manager service. That service passes the playlist itself
     * through the static getLastPlaylist slot, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced. The service is moved to the new
                // playlist only if it has no playlist or holds this screen's old one, so another
                // screen's playback is left alone.
                boolean playlistMatchesService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, from preferences or from the old playlist or
                // the service, so the loaded playlist keeps the user's current repeat and shuffle
                // choice.
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio539889_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    // updateLoadedPlaylist may already give the new playlist to the service,
                    // carrying the current index and playback state across. The call below repeats
                    // the handover only when the match test passed.
                    updateLoadedPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // The loaded playlist is written back through the manager so that the file
                    // holds the current modes.
                    savePlaylist();
                    // audioService is non-null here, because playlistMatchesService can only be
                    // true when it is.
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.currentTrackIndex = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                             (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist it is built by expansion. The result comes back as
                // PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatchesService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio539889_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    updateLoadedPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.currentTrackIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant, or valueOf throws. A broadcast
                // without a status is ignored.
                String statusName = intent.getStringExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error ends the refresh spinner. Load and save errors
                        // change nothing on screen.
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
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The latest cache sync. A new one is created each time the cache service connects, and onStop
     * cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    protected LinearLayoutManager layoutManager;

    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is saved across recreation and applied again
     * after the description is set, and it is reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * trackTitle and the fields below it hold what dialog 2 shows. fillShoutcastInfo or a metadata
     * callback writes them, and they are saved so that a recreated dialog shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    InfoTask trackInfoTask;

    /**
     * The item whose info dialog 3 is fetching. It is saved as a parcelable so that after
     * recreation the progress dialog can start the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /** Id of the item whose info the TrackInfoCallback and ShowItemInfo show. */
    String itemId;

    /**
     * True while dialog 2 is open. onPrepareDialog fills its views only then, and the dialog's OK
     * and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The url of the last live stream whose info was shown. isTrackInfoChanged compares the next
     * request against it.
     */
    volatile String lastBadHtml;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * When true, track 0 is played once the service is connected or the list is refreshed. Each
     * path that acts on it sets it back to false.
     */
    private boolean refreshPending;

    /**
     * True when the playlist comes through the manager service (load, expand, save) instead of
     * straight from resources. It decides the saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;

    /**
     * Set when the refresh spinner is requested before the menu item exists, so that
     * onCreateOptionsMenu can show it later.
     */
    private boolean progressOnActionReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * restored after recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Static, so every instance of this screen shares one helper. isParentReachable asks it.
     */
    private static AndromoActivity.ActivityHelper sharedActivityState = new AndromoActivity.ActivityHelper();

    /**
     * This screen's playlist. On service connect it may be replaced by the service's equal
     * playlist, after which both sides share one object and one current index.
     */
    private Playlist playlist;
    /**
     * -1 means not yet resolved. onCreate fills it once, and the share fallback text uses its
     * color name.
     */
    int defaultColor = -1;
    /**
     * Track the ringtone request (1, 2 or 3) and the track position across the permission dialogs
     * and screens. -1 means none pending, and each outcome of a flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Read again from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl cacheControl;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Tint colors for the controls. applyToolbarColors replaces both from the toolbar theme or
     * from a swatch text color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set on connect. serviceBinding is set when a bind is requested, and onStop
     * decides to unbind from it.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu entries and the share action. All of them are on here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Flipped on each blink tick. It holds the visibility the time view gets on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so anything posted to it runs
     * on the main thread. The track info callbacks use it to change dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once both the
     * playlist and the service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text: the title, then album, artist and year in that order in parentheses,
     * then the url when it is shareable. For example a title "Song" with only artist "X" gives
     * "Song (X)". Without a title only the url is used. A null item, or one with neither title nor
     * url, passes empty text into the listening_to format, so the caller's empty check depends on
     * that string resource.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and they hold them comma-separated.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += (", " + artist);
                        }
                        if (hasYear) {
                            trackTitle += (", " + year);
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += (", " + year);
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // The url is appended only on the titled path. An untitled item already uses the
                // url as its whole text.
                if (item.hasShareableUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
                text = trackTitle;
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityState.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Binds the player service and reconciles it with this screen's playlist. The binder holds a
     * reference to the service; get() may return null, which the null checks below allow for.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first, so that the seek bar, time and buttons match the service
            // before the playlist reconciliation below.
            refreshPlayerUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                     (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without autostart. If the service already
                // holds the same playlist, this screen adopts the service's instance and points
                // the adapter at it, so both share one current index and state. A different
                // non-empty playlist is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.currentTrackIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.currentTrackIndex = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play track takes precedence over refreshPending, and both are
                // cleared once one of them has played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // The indicators are updated last, because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateIndicators();
        }

        // Only the bound flag is cleared here.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Sets cacheServiceBound again on connect, selects the cache store, merges this screen's
        // cache file name into it, then starts a fresh sync.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio539889_cache.dat");
            // The cache records are then reconciled with the files and the playback state.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio539889.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheControl = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible. The timing comes from
     * BlinkTimer, and stopBlinking leaves the view visible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service is
     * playing, so pausing or stopping ends the loop. refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getPosition();
                    // -1 means no position is known: the progress is set to -1 and the label shows
                    // 0:00.
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText("0:00");
                    }
                    if (!audioService.isPlaying()) return;
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. It passes an empty
     * playlist spec (key, automatic mode, current modes, class name as id) through the manager's
     * static pending slot, then starts the expand request and shows the refresh spinner. The
     * outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Audio539889_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio539889/playlist_981490_495624_539889";
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist id, so every playlist built by this screen carries the
        // same id.
        builder.id = getClass().getName();
        Audio539889_PlaylistManager.setPendingPlaylist(builder.build());
        expandIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539889_track_files);
        expandIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539889_track_titles);
        expandIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539889_track_descriptions);
        expandIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539889_track_types);
        expandIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", "Audio539889_playlist.json");
        // Asks the manager to save after expanding. This is why the PLAYLIST_EXPANDED handler does
        // not call savePlaylist itself.
        expandIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the row saved by savePlaybackState. If the service is connected, it also starts a pending
     * auto-play or refresh play. Without a service those requests stay pending for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                                           R.layout.audio_list_row_audio539889));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // This is the activity's own per-screen preferences file, not the named file returned by
        // the no-argument getPreferences() below.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        boolean playlistMatchesCurrent;
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                playlistMatchesCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist. For
                // example, with autoPlayTrack 2 and the service paused on this playlist, nothing
                // starts, yet autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (refreshPending) {
                    playlistMatchesCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesCurrent)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. Any screen that opens the same
     * file name shares these modes.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.belletix.ringtonemobilelegend.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. The stored name must be a
     * RepeatMode constant, or valueOf throws. The playlist and service fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rmode;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            rmode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            rmode = null;
        }
        if (rmode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            rmode = Playlist.RepeatMode.OFF;
        }
        return rmode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is), and, when a playlist exists, its
     * playback state name and current index. commit() writes synchronously. It runs on each
     * onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this one. Most
     * handlers check it before reflecting the service on screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 there is no separate write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False only on a device that reports no phone radio. If no telephony manager is returned,
     * setting a ringtone is allowed.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it leaves
     * progressOnActionReady set so that onCreateOptionsMenu shows the spinner.
     */
    private void showRefreshProgress() {
        boolean start;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        } else {
            start = true;
        }
        progressOnActionReady = start;
    }

    /**
     * Collapses the spinner if the menu item exists, and always clears the pending request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnActionReady = false;
    }

    /**
     * Looks the seek bar up again when needed, because onStop sets the field to null.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Makes the controls bar match the service. Playing this playlist: enable seeking, set max,
     * title, position and total time, start the poller if playing, and install the seek listener.
     * Anything else: disable seeking, zero the times and show "no track".
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track only the progress is zeroed; the duration and time labels
                // are left unchanged.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the title only when nothing or "no track" is
                    // showing, so an error or stop message stays visible.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seconds = audioService.getPosition();
                    String timeText;
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        timeText = TimeFormatter.format(seconds);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    seconds = audioService.getDuration();
                    setTotalTimeText(seconds != -1 ? TimeFormatter.format(seconds) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls also arrive here, with fromUser false,
                        // and are ignored. A user drag seeks only while this playlist is playing,
                        // but it always updates the time label.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is missing or plays another playlist: the bar is put into a "no
                // track" state and the rows are redrawn so they drop any playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static pending slot and then requests a
     * save to the same JSON file that load and expand use. The result arrives as PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.action.SAVE", null,
                                        this, Audio539889_PlaylistManager.class);
        saveIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", "Audio539889_playlist.json");
        Audio539889_PlaylistManager.setPendingPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * With -1 the toolbar theme's text color becomes the primary color; if the theme attribute is
     * missing, the primary color keeps its previous value. The secondary color is derived from the
     * primary one through the theme's secondary text color. Play, pause, prev, next, title and
     * both time labels get the primary color; the shuffle and repeat indicators get the secondary
     * one, and updateIndicators later tints them per mode.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged, but the text and icons are still
     * recolored with the given title color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Looks the view up once and caches it. When the view does not exist, for example because the
     * controls stub did not inflate, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the Stopped and NOW_PLAYING checks
     * still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * The blinker is stopped and the time view left visible only once the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinkRunner != null) {
            if (currentTimeView != null) {
                blinkRunner.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads both modes again through the preference lookups, so the icons follow the stored state.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing and when the
        // service holds this screen's playlist.
        boolean visible = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * the path the cache service gives for that file name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with the secondary color. SHUFFLE keeps the current
     * icon and tints it with the primary color, so only the tint marks shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist, shuffling it for SHUFFLE, and then to the service's
     * playlist. Persists PLAYLIST_MODE and shows the feedback toast unless it is null or empty;
     * the menu path passes null and stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when its order differs from this playlist's,
            // or when there is no local playlist. When both fields point to the one object adopted
            // in onServiceConnected, that object is therefore shuffled once, not twice.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (((playlist != null) && !servicePlaylist.hasSameOrderAs(playlist)) || (playlist == null))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null) {
            if (feedback.length() > 0) {
                showToast(feedback);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on this playlist, then updates the icon and
     * persists REPEAT_MODE. The service is updated even when it plays another playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null) {
            if (feedback.length() > 0) {
                showToast(feedback);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by button id. Back or a tap outside
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request and track, then asks the user. OK opens the system write-settings
     * screen for this package, whose result returns with request code 50; Cancel, back or dismiss
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page of this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.belletix.ringtonemobilelegend"));
                        // result is handled in onActivityResult with request code 50
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Needs storage write permission. Without it, a rationale dialog appears first when the system
     * asks for one; otherwise the permission is requested directly. Either way
     * onRequestPermissionsResult finishes the job with the same code. With the permission granted,
     * the sound is set at once and the pending pair cleared.
     */
    private void requestRingtonePermissionAndSet(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the requestCode stored at the top
                                // of this method, so the result comes back under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio539889.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // request codes: 1 ringtone, 2 notification, 3 alarm
        switch (requestCode) {
            case 1:
                setRingtoneOfType(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid with an item, that the item is not a live stream, and that a phone exists for
     * ringtones. Each failure shows its own toast. On success SetRingtoneService does the work and
     * reports through SetRingtoneReceiver's actions.
     */
    private void setRingtoneOfType(int trackPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                          getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                          Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio. Notification and alarm sounds
                    // can be set on a device without one.
                    if (!canSetRingtone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneIntent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                          Toast.LENGTH_LONG).show();
    }

    /**
     * Throws for any type but the three RingtoneManager constants. Every caller here passes one of
     * those.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * For a live stream with a status, the title becomes the item title, a blank line and the
     * stream title, if there is one. The shoutcast text lists online or offline status, current
     * and unique listeners, peak, max and bitrate on separate lines. Artist, album and year are
     * cleared, and the description always comes from the item.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastStatus shoutcastStatus) {
        String shoutcastText;
        if ((shoutcastStatus != null) && (shoutcastStatus != ShoutcastStatus.empty())) {
            String separator = System.getProperty("line.separator");
            trackTitle = shoutcastStatus.getStreamTitle().length() > 0
                    ? item.title + separator + separator + shoutcastStatus.getStreamTitle()
                    : item.title;
            // A non-zero onlineStatus counts as online.
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastStatus.onlineStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, shoutcastStatus.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, shoutcastStatus.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, shoutcastStatus.bitrate)).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called by the live-stream lookup. The dialog switch is posted to the main-thread handler, so
     * it runs on the UI thread whatever thread calls this. Recording the url in lastBadHtml makes
     * a second request for the same stream skip the fetch and show an empty status.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus shoutcastStatus) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, shoutcastStatus);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    lastBadHtml = item.url;
                }
            });
        }
    }

    /**
     * Clears the running lookup and its item (called by TrackInfoCallback and ShowItemInfo).
     */
    void dismissLoadingState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog opens scrolled to the top (called by TrackInfoCallback and ShowItemInfo).
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by TrackInfoCallback and ShowItemInfo; dialog 2 is filled by onPrepareDialog, so there is nothing to refresh here.
     */
    void refreshTrackInfoUi() {
    }

    /**
     * A null url counts as unchanged, so it never starts a lookup.
     */
    private boolean isTrackInfoChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Moves the service to a newly loaded playlist while keeping its position. When the receivers
     * call this, the playlist field already holds newPlaylist. If the service's playlist is
     * neither equal to the field nor the same playlist as newPlaylist, the service is left alone.
     */
    private void updateLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's index and keeps it when that row still holds the
                    // service's current item. Otherwise it searches newPlaylist for that item,
                    // then for its url. For example, if service index 3 no longer matches but the
                    // item is found at 5 in newPlaylist, newPlaylist's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so that the new playlist's rows show what the
                // service is doing. With no service playlist the handover below happens without
                // this copy.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.currentTrackIndex = 0;
        }
    }

    /**
     * Dialog 2 inflates its view once and keeps it in trackInfoView; OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it aborts the
     * lookup and removes the dialog, so the next showDialog(3) builds a new one and runs
     * onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: { // waiting for track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2: fills the title, using "no title" when empty, and shows each of the artist, album,
     * year, shoutcast and description sections only when its text is non-empty. Dialog 3: starts
     * the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((trackTitle != null) && (trackTitle.length() > 0)
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; applied at once, it could be limited by the old text's
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no pending item the progress dialog is removed through a post, which runs after
            // this prepare call returns.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream is fetched only when its url differs from the last one shown.
                    // A repeat request opens dialog 2 at once with an empty status, so the
                    // shoutcast section stays hidden.
                    if (isTrackInfoChanged(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataLoader statusTask = new MetadataLoader(new InfoCallback() {
                            @Override
                            public void onLoaded(ShoutcastStatus shoutcastStatus) {
                                showTrackInfo(item, shoutcastStatus);
                            }
                        });
                        trackInfoTask = statusTask;
                        statusTask.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, ShoutcastStatus.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Shared by the asset and remote lookups: closes the progress dialog, fills
                // artist, album and year from the metadata (empty when missing or null), takes
                // title and description from the item, and opens dialog 2 scrolled to the top.
                InfoCallback taskListener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        trackTitle = item.title;
                        trackArtist = metadata != null && metadata.artist != null ? metadata.artist : "";
                        trackAlbum = metadata != null && metadata.album != null ? metadata.album : "";
                        trackYear = metadata != null && metadata.year != null ? metadata.year : "";
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(taskListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.url;
                        // Asset path example: folder "audio" and url "a.mp3" give "audio/a.mp3".
                        // With a null or empty folder the url alone is used, and without a
                        // playlist the default asset folder is used.
                        String audioFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackTitle = item.title;
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is looked up by url.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(taskListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.url);
                return;
            }
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls and the list, restores the track info and refresh state, then chooses the
     * playlist source. That source is a manager load for expandable playlists, a direct build from
     * the resource arrays otherwise, or, while the manager is busy, its pending broadcast. Colors
     * are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio539889_activity_title);
        // The stub is replaced by the controls layout. With NO_ID the inflated view keeps the id
        // from its own layout, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView: refreshList, playTrack and several handlers
        // call it without checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = ColorUtils.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A pending lookup counts as restoring track info too, so the load below passes 0
            // instead of one day as the maximum age.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text goes through setTrackTitle so that the view shows it before any
            // service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. The value is acted on in refreshList or onServiceConnected,
            // whichever first sees both the playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is not already working on this playlist, the source is decided now.
        // Otherwise the screen waits for the manager's broadcast and only restores the refresh
        // item and spinner.
        if (!Audio539889_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539889_track_types, R.array.Audio539889_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // cached playlist may be up to one day old unless track info is pending
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio539889/playlist_981490_495624_539889";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracksFromResources(this, R.array.Audio539889_track_files,
                        R.array.Audio539889_track_titles, R.array.Audio539889_track_descriptions,
                        R.array.Audio539889_track_types);
                resourceBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                // A resource-built playlist is complete at once, so the list is shown without
                // involving the manager.
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the saved
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio539889_track_types, R.array.Audio539889_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio539889_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Saves the track info fields, the lookup state and the refresh flags under the keys onCreate
     * reads back. The scroll offset is read from the live dialog view only while dialog 2 is
     * showing; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressOnActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as being retained across a configuration change. onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Binds the player service with a START intent unless it is bound or a bind is pending, binds
     * the cache service, registers the three receivers and refreshes the controls. onStop undoes
     * each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.belletix.ringtonemobilelegend.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player; the flag also covers a bind still pending.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.ringtonemobilelegend.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.ringtonemobilelegend.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the sync, unbinds both services and unregisters the receivers. It then drops the cached
     * title and seek bar views, which are looked up again on next use, and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio539889_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The unbind follows serviceBinding, so a bind requested in onStart or playTrack is
        // released even if it has not connected yet.
        if (serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Coming back to an expandable playlist: an EXPANDED status expands again, a SAVED one reloads
     * the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio539889_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Codes 1, 2 and 3 match the ringtone, notification and alarm requests and use the remembered
     * track position. An empty result array counts as not granted. The pending pair is cleared in
     * every case, so a denial ends the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // If writing is now allowed and a request is pending, the flow continues to the
            // storage permission step; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    requestRingtonePermissionAndSet(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Requests a load of the saved playlist file; cacheTime is the maximum age passed to the
     * manager. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long cacheTime) {
        Intent loadIntent = new Intent("com.belletix.ringtonemobilelegend.Audio539889.PlaylistManager.action.LOAD", null,
                                        this, Audio539889_PlaylistManager.class);
        loadIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", "Audio539889_playlist.json");
        loadIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
        startService(loadIntent);
    }

    /**
     * Sets this playlist's current index, takes the item from the adapter at the same position,
     * hands the playlist to the service and sends a play intent with the index. If the service is
     * not bound yet, it binds with the same intent and leaves the UI refresh to
     * onServiceConnected. With no adapter item or no service, only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.currentTrackIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Negative positions, such as a row no longer in the list, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position, so onContextItemSelected knows the track; the
     * group id names the action. The ringtone entry appears only on a device with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            // menu group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Entries with id -1 and unknown groups go to the base class. Each handled group returns true
     * even when it does nothing, for example without a playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        selectedItem.source.isLiveStream();
                        // onPrepareDialog(3) reads this item and starts the lookup that ends in
                        // dialog 2.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                if (ringtoneEnabled) {
                    // Where writing settings is not allowed, the user is first sent to grant that.
                    // onActivityResult then continues to the storage permission step with the same
                    // code and track.
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String message = getListeningToText(selectedItem);
                            // When the built text is empty, a fallback message naming the default
                            // color is shared instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLiveStream()) {
                        // The two PendingIntents get different request codes, so the system keeps
                        // them apart instead of treating one as an update of the other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.belletix.ringtonemobilelegend.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio539889_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TITLE", title);
                        }
                        // The play intent carries a pending playlist load, so the service can load
                        // this playlist file itself when the download finishes.
                        Intent loadIntent = Audio539889_PlaylistManager.createLoadIntent(this, "Audio539889_playlist.json");
                        playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads and then fires the play intent.
                            // Unbound, the same request goes as a DOWNLOAD intent with the
                            // autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12: // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    // Only remote, non-live tracks can be downloaded. Other tracks fall through
                    // and the menu event is still consumed.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", selectedItem.url);
                        downloadIntent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13: // cancel download
                // Cancelling works only through a bound cache service; there is no intent fallback
                // as there is for download and delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                        return true;
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both play the track at the row's position.
            case 15: // play
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act only when the row is the service's current track of this
                // playlist. Other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.currentTrackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.currentTrackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18: // rewind to start
                // The current track seeks to 0 and has its saved cache progress reset. Any other
                // track only has its saved progress reset, which needs the cache service. The list
                // is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.currentTrackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        // Deletes through the bound cache service when available, otherwise sends
                        // a DELETE intent with the url.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", selectedItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Shows share as an action, or removes it. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries from the stored modes. Any shuffle mode other than SEQUENTIAL
     * checks "on", and the repeat entry defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539889_activity_title);
    }

    /**
     * Reuses one Toast, so quick toggles replace its text instead of queueing several toasts. Null
     * or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Play gives the service this playlist and its current index. Prev and next go to the service
     * when it is playing this playlist; otherwise they only move the local current index and
     * redraw, without starting playback. Shuffle toggles and repeat cycles through OFF, ONE_TRACK
     * and ALL_TRACKS with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.currentTrackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * Handles the menu entries. The repeat entries count as handled only with a playlist. The
     * shuffle entries set the mode but leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before refreshing, so the rebuilt list scrolls back
                // to it in refreshList.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text plus the current item's shareable url,
                // skipping the "no track" text. Without a service track it uses this playlist's
                // current item, and if the text is still empty, the default-color fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTrackTitle = audioService.getNowPlayingText();
                    if ((serviceTrackTitle != null) && (serviceTrackTitle.length() > 0)
                            && !serviceTrackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, serviceTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Cancels any running metadata lookup so its callback does not open dialogs, and drops the
     * service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
}
