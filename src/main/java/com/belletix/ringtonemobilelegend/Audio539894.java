/*
 * Shows a list of audio tracks with a player bar, and lets the user play them through a bound
 * AudioService, manage downloads through AudioCacheService, and set a track as ringtone,
 * notification or alarm sound. The playlist is either built in place from resource arrays or, when
 * it is expandable, loaded, expanded and saved by Audio539894_PlaylistManager, which reports back
 * through local broadcasts handled by PlaylistManagerReceiver. Player state reaches the UI through
 * AudioServiceReceiver, while progressRunnable polls the position once a second during playback.
 * Both services and the three receivers are bound or registered in onStart and released in onStop,
 * so every path that touches audioService or cacheService checks them for null first. Shuffle and
 * repeat modes live in shared preferences, which are the source the getters read, and are pushed
 * to both the local and the service playlist.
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
import android.content.res.AssetFileDescriptor;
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

import com.belletix.ringtonemobilelegend.AudioService.PlaybackState;
import com.belletix.ringtonemobilelegend.CacheItem.CacheItemState;
import com.belletix.ringtonemobilelegend.Playlist.PlaylistCreateMode;
import com.belletix.ringtonemobilelegend.Playlist.RepeatMode;
import com.belletix.ringtonemobilelegend.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player bar, and its own item click and context
 * menu listener for AudioListAdapter, so taps and long presses on rows come back to onItemClick
 * and onCreateTrackContextMenu here.
 */
@SuppressWarnings("Convert2Diamond")
public class Audio539894 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Static, so every instance shares one helper; it is only used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;

    /**
     * -1 means no accent chosen yet; onCreate replaces it with ColorUtils' default. The colour's
     * name becomes the fallback share text when no track description can be built.
     */
    int accentColor = -1;

    /**
     * Set only from a real palette in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Both colours start at the same built-in value until applyToolbarTheme runs at the end of
     * onCreate. activeColor tints the transport buttons and time texts, and inactiveColor tints
     * the shuffle and repeat indicators while those modes are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing, and is
     * saved in the instance state. Several branches compare it with the no_track string to decide
     * whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and list position waiting on a
     * permission answer. Both are -1 when nothing is pending and are always set or cleared
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the refresh animation is asked for before the menu's refresh item exists;
     * onCreateOptionsMenu starts the animation when it finds this true.
     */
    private boolean progressPending;

    /**
     * The views are looked up lazily with findViewById. onStop nulls seekBar and trackTitleView,
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created when the cache service connects and cancelled in onStop, so a pass never outlives
     * the binding it reads from.
     */
    private CacheSyncTask cacheTask;

    /**
     * Each receiver is non-null exactly while it is registered: onStart registers only when the
     * field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference after unbinding; code that needs the service on this list checks
     * isPlayingCurrentPlaylist as well.
     */
    private AudioService audioService;
    /**
     * True only after the connection arrives. serviceBindRequested tracks the bind call itself, so
     * onStop also unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    /**
     * Holds bindService's return value, so it is already true while the connection is pending, and
     * onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    private boolean configRetained;

    /**
     * The playlist shown in the list. When it isSameAs the service's list, onServiceConnected
     * replaces it with the service's instance, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Set to false in onCreate; onServiceConnected and refreshAdapter play track 0 when it is true
     * and clear it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * True when the resource arrays say the playlist has to be expanded by the playlist manager;
     * it is saved across recreation and decides whether onStop and onRestart involve the manager.
     */
    private boolean playlistExpandable;

    private AudioCacheService cacheService;
    private AudioCacheControl cacheHandle;

    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The texts shown by the track info dialog. showTrackInfo fills them, and they are saved and
     * restored with the instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should show its content; the dialog's OK button and cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is running; non-null means a lookup is in progress. It is saved as
     * GettingTrackInfo, and onPrepareDialog for dialog 3 reads it to start the lookup.
     */
    AudioItem trackInfoItem;
    InfoTask trackInfoTask;
    /**
     * URL of the last item whose info dialog was shown. isNewHtml compares against it, so asking
     * again for the same live stream skips the network lookup and shows the dialog without stream
     * statistics. As a volatile field, its writes are visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Read from PodcastPreferences in each onStart; STREAM is used until then.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the current text instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * The refresh menu item whose action view is expanded while the manager expands the playlist;
     * it is null when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean refreshNeeded;

    private boolean serviceBindRequested = false;

    /**
     * Switches for the entries onCreateTrackContextMenu adds. onContextItemSelected checks them
     * again before acting.
     */
    private boolean contextMenuRingtone = true;
    private boolean contextMenuNotification = true;
    private boolean contextMenuAlarm = true;
    private boolean contextMenuShare = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility phase for the blinking time label; each blinker tick applies it and then flips
     * it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. It is used to
     * dismiss dialogs and show results from background callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It is consumed once by
     * whichever of onServiceConnected and refreshAdapter first sees both a playlist and the
     * service, and it takes precedence over autoPlayFirst.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it brings the UI up to date, reconciles the local
     * playlist with the service's, runs any pending auto-play and refreshes the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder must be this app's ServiceBinder; serviceRef.get() can yield null, which
            // is why every use below checks audioService.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Runs before the playlist is reconciled, so the seek bar and title reflect whatever
            // the service was already doing.
            refreshPlaybackUi();

            // A paused service on this list restarts the blink, because the blinker does not run
            // while the activity is away.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlaybackState() == PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks is given this list without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.currentTrackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // Same list: the service's instance is adopted so that index and state changes
                    // made by either side are seen by both, and the adapter is rebound to that
                    // instance.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.currentTrackIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over autoPlayFirst. Both flags
                // are cleared, so auto-play happens at most once per creation.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons come from the saved preferences, not from the service, so they match what the
            // menus show.
            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, and
            // onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache file and starts a
     * CacheSyncTask pass; on disconnect it drops the cache handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            // The shared cache file is selected first, then the records in this activity's own
            // cache file are merged into it.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio539894_cache.dat");
            // The cache records are then reconciled with the files and the playback state.
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads everything through
            // it.
            cacheTask.owner = Audio539894.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Turns AudioService broadcasts into UI updates. Every action is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.belletix.ringtonemobilelegend.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.STATE");
                intent.getIntExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name; the sender is expected to put
                // a PlaybackState name in this extra.
                PlaybackState playbackState = PlaybackState.valueOf(stateName);

                switch (playbackState)
                {
                    case Stopped:
                        // The field is null after onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only if it is not already the no_track placeholder,
                        // which is left in place.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing counts as playing for the buttons, so pause shows while the stream
                    // loads, and the position is reset to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi reads duration and position from the service and
                        // restarts the one-second progress polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track playback state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belletix.ringtonemobilelegend.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The extra is in the same unit as the seek bar's maximum, which
                    // refreshPlaybackUi sets from getDuration.
                    int seekPosition = intent.getIntExtra("com.belletix.ringtonemobilelegend.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.belletix.ringtonemobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text while stopped
                // is blanked only when the title is not already that placeholder.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == PlaybackState.Stopped)
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.belletix.ringtonemobilelegend.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belletix.ringtonemobilelegend.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.belletix.ringtonemobilelegend.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is synced to the service, a missing saved list triggers expansion, and errors end the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the list is pushed only if the service
                // exists and either has no list or holds the current local one. A service busy
                // with another list is left alone.
                boolean pushToService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    pushToService = false;
                }

                // The modes are read from preferences before the swap, so the incoming list takes
                // the user's current modes rather than any saved with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static getter, not in the intent.
                Playlist loadedPlaylist = Audio539894_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already have handed the list to the service; the
                    // pushToService branch below then sets it again and resets currentTrackIndex.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    // Only a freshly loaded list is saved from here; an expanded list is saved by
                    // the manager itself, as asked by SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.currentTrackIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, it is built again from the resources.
                expandPlaylist();
            }
            else if ("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, without the save, and the refresh animation stops
                // whether or not a playlist came back.
                boolean pushToService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    pushToService = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio539894_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.currentTrackIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error changes the UI, by stopping the refresh animation; load
                // and save errors are ignored here.
                String statusStr = intent.getStringExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static String getEventKey()
    {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Inflates the player bar, wires its buttons, restores saved state, and then chooses the
     * playlist source: a load through the manager when expandable, a direct build from resources
     * otherwise, or waiting for a load already in progress.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539894_activity_title);

        ViewStub musicToolbarViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicToolbarViewStub != null)
        {
            musicToolbarViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            musicToolbarViewStub.setInflatedId(View.NO_ID);
            View inflated = musicToolbarViewStub.inflate();
            if (inflated == null)
            {
                musicToolbarViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields, because updatePlayPauseButtons toggles their
        // visibility on every state change.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and
        // throughout the class.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;

        // The keys must match the ones written in onSaveInstanceState, including the
        // "LastBad7Html" key.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a lookup was running when the state was saved; that changes
            // the max age used for the playlist load below.
            gettingTrackInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the saved status text back before any playback broadcast arrives.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // -1 when the extra is absent, which disables auto-play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio539894_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539894_track_types, R.array.Audio539894_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // The max age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) on a normal start, and 0
                // when the track info dialog was showing or being fetched.
                loadPlaylist(((showingTrackInfo == false) && (gettingTrackInfo == false)) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A plain playlist is built here from the files, titles, descriptions and types
                // arrays, with the current modes, and is shown immediately without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio539894/playlist_981490_495624_539894";

                builder = builder.addTracksFromResources(this, R.array.Audio539894_track_files, R.array.Audio539894_track_titles, R.array.Audio539894_track_descriptions, R.array.Audio539894_track_types);

                builder.createMode = PlaylistCreateMode.AUTOMATIC;

                ShuffleMode shuffleMode = getShuffleMode();
                RepeatMode repeatMode = getRepeatMode();

                builder.shuffleMode = shuffleMode;
                builder.repeatMode = repeatMode;

                // The id is this class's fully qualified name.
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start expandability is computed here, and the refresh item is kept only
            // for an expandable list. On recreation the restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio539894_track_types, R.array.Audio539894_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Audio539894_PlaylistManager.isExpanding(this))
            {
                // If the menu is not built yet, startRefreshAnimation only sets progressPending.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // GettingTrackInfo is written only while a lookup is running, so its absence on restore
        // means none was.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is shown; otherwise the key is
        // missing and onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, then refreshes the player bar from
     * whatever the service already holds.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep a second onStart from binding again while a bind is pending or
        // connected.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // Player type 0 is sent with the bind, as with the play intents below.
            Intent playerIntent = new Intent("com.belletix.ringtonemobilelegend.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the player; the flag also covers a bind still pending.
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach these receivers.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belletix.ringtonemobilelegend.broadcast.STATE_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.POSITION_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.TRACK_CHANGED");
            filter.addAction("com.belletix.ringtonemobilelegend.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belletix.ringtonemobilelegend.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position and playlist state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        configRetained = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache pass, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio539894_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // cancel(true) also interrupts the worker thread; the loops in doInBackground check
            // isCancelled on every track.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Keyed on serviceBindRequested rather than serviceBound, so a bind that never connected
        // is still released. unbindService throws for a connection that is not bound, which is why
        // the flags are cleared right after.
        if (serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces fresh lookups after restart; the seek bar's null check also ends any
        // progressRunnable chain at its next tick.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) makes the task end through onCancelled, and trackInfoTask is nulled so
        // onPostExecute callbacks do nothing.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // configRetained is set here and cleared in onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Prev and next drive the service only when it plays this
     * list; otherwise they just move the local selection.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands the local list to the service first, replacing whatever it
                    // held, and starts at the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.currentTrackIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on another list, only the highlighted row moves and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio539894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio539894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Two-state toggle: any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and commits it to
     * preferences, which getRepeatMode reads back, so every later read agrees. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the icon and tint for the repeat indicator: the single-track icon for ONE_TRACK, and
     * activeColor for both repeating modes. The colour filter set inside the ALL_TRACKS case is
     * replaced by the SRC_IN tint applied after the switch.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        int iconId = R.drawable.ic_repeat_black_24dp;
        int tintColor = inactiveColor;

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    iconId = R.drawable.ic_repeat_one_black_24dp;
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(iconId));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                default:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    tintColor = inactiveColor;
                    break;
            }

            repeatIndicator.setImageDrawable(getResources().getDrawable(iconId));
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings()
    {
        // Below Android 6.0 no runtime grant exists for system settings, so the answer is always
        // true there.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the pending kind and position, then asks the user to open the system screen for
     * modifying settings. Confirming starts it with request code 50, and any other button or a
     * cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.belletix.ringtonemobilelegend"));
                        Audio539894.this.startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), permissionListener, dialogCancelListener);
    }

    /**
     * On returning from the settings screen with the grant, resumes the pending request through
     * setRingtoneWithPermission, which still checks the storage permission; without the grant the
     * pending pair is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the system write settings screen
        if (requestCode == 50)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds passed by setRingtoneWithPermission. A grant for
     * code 2, for example, calls setRingtone(pendingItemIndex, TYPE_NOTIFICATION). The pending
     * pair is cleared afterwards for every code, even one handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0)
                {
                    // Only one permission is ever requested, so only the first result is checked.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back-press
     * or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * ringtoneType here is the kind 1 to 3, not a RingtoneManager constant. The pair is stored
     * first so the permission callbacks can find it. With storage access granted, the kind is
     * mapped to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; otherwise a rationale dialog or a
     * direct request follows.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex)
    {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode equals ringtoneType at this point, so
                                // onRequestPermissionsResult receives the kind back as its request
                                // code.
                                ActivityCompat.requestPermissions(Audio539894.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), permissionListener, dialogCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else
        {
            // A kind outside 1 to 3 sets nothing but still clears the pending pair.
            switch (ringtoneType)
            {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onItemClick(int position)
    {
        // RecyclerView reports NO_POSITION as -1 for rows being removed, and such taps are
        // ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects trackIndex locally, then plays it only if the adapter has an item there and the
     * service is known. The local list replaces the service's and the index goes in the play
     * intent. If the connection was lost, the play intent is also used to bind again.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.currentTrackIndex = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Nulled so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The group id encodes the action and the item id carries the list position, which
     * onContextItemSelected reads back as the track index. Group 6 is track info, and 1 to 4 are
     * ringtone, notification, alarm and share.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered only when the position yields an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio.
            if (contextMenuRingtone && isPhoneCapable())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (contextMenuNotification)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (contextMenuAlarm)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (contextMenuShare)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Every entry added here uses the position as its item id, so -1 is treated as none of
        // this class's entries.
        int menuItemId = item.getItemId();
        if (menuItemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 are the ones built in onCreateTrackContextMenu. The others handle
        // cache and playback actions using the same id-as-position scheme.
        int contextGroup = item.getGroupId();

        switch (contextGroup)
        {
            // Ringtone, notification and alarm first need the system settings grant, then storage
            // access; each step may defer to a dialog or a permission callback.
            case 1:
                if (contextMenuRingtone)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, menuItemId);
                    }
                }
                return true;
            case 2:
                if (contextMenuNotification)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, menuItemId);
                    }
                }
                return true;
            case 3:
                if (contextMenuAlarm)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, menuItemId);
                    }
                }
                return true;
            // Shares a text describing the long-pressed track through the system chooser for SEND;
            // when no text comes out, the accent colour's name is used instead.
            case 4:
                if (contextMenuShare)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null)
                        {
                            String trackDescription = formatTrackDescription(audioItem);

                            if (trackDescription.length() == 0)
                            {
                                trackDescription = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }

                return true;
            // Deletes the cached file, directly through the bound service or by starting it with
            // the DELETE action.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(audioItem.url);
                        }
                        else
                        {
                            Intent svcIntent = new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", audioItem.url);
                            startService(svcIntent);
                        }
                    }
                }

                return true;
            // Downloads a remote, non-live item, directly or through the DOWNLOAD action with
            // AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.startDownload(audioItem.url);
                        }
                        else
                        {
                            Intent svcIntent = new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", audioItem.url);
                            svcIntent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                    }
                }

                return true;
            // Download then play: a PendingIntent for AudioService's PLAY action carries the track
            // index, playlist id, manager prefix and title, plus a nested PendingIntent that
            // reloads the playlist from its JSON file, and the cache service is given it to fire
            // later.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Extras do
                        // not make PendingIntents distinct, so with flags 0 a repeated code would
                        // return an earlier one still carrying its old extras.
                        int requestCode = IdGenerator.next();

                        String trackTitle = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.belletix.ringtonemobilelegend.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX", menuItemId);
                        autoPlayIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            autoPlayIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_ID", playlist.id);
                        }

                        autoPlayIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_MANAGER_PREFIX", Audio539894_PlaylistManager.getActionPrefix());

                        if ((trackTitle != null) && !trackTitle.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TITLE", trackTitle);
                        }

                        Intent playlistLoadIntent = Audio539894_PlaylistManager.createLoadIntent(this, "Audio539894_playlist.json");

                        autoPlayIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent autoPlayServiceIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                        if (autoPlayServiceIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url, false, true, autoPlayServiceIntent);
                            }
                            else
                            {
                                Intent svcIntent = new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", audioItem.url);
                                svcIntent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY_INTENT", autoPlayServiceIntent);

                                startService(svcIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the lookup for it.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            // Groups 14 and 15 both play the track at that position.
            case 14:
                playTrack(menuItemId);

                getEventKey();
                getActivityTitleForAnalytics();

                return true;
            case 15:
                playTrack(menuItemId);

                getEventKey();
                getActivityTitleForAnalytics();

                return true;
            // Pause and stop act only when that row is the current track of the list the service
            // is playing.
            case 16:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                    {
                        audioService.currentTrackIndex = 0;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                return true;
            case 17:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                    {
                        audioService.currentTrackIndex = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                return true;
            // Restarts a track from zero: the current track is sought to 0 and its stored progress
            // reset, while any other track only has its cache progress reset, which needs the
            // cache service. The list is redrawn only if something changed.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean needRefresh = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                    {
                        audioService.currentTrackIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUrl(menuItemId), 0);
                        }

                        needRefresh = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUrl(menuItemId), 0);
                            needRefresh = true;
                        }
                    }

                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text. For title "Song", artist "A" and album "B" the description is "Song
     * (A, B)", and a shareable URL is appended after a space. With no title it is the URL alone,
     * or "" when that is empty too. The result is always passed through the listening_to format.
     */
    private String formatTrackDescription(AudioItem audioItem)
    {
        String trackDescription = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    trackDescription = title + " (";

                    if (haveArtist)
                    {
                        trackDescription += artist;
                        if (haveAlbum)
                        {
                            trackDescription += (", " + album);
                        }
                        if (haveYear)
                        {
                            trackDescription += (", " + year);
                        }
                    }
                    else if (haveAlbum)
                    {
                        trackDescription += album;
                        if (haveYear)
                        {
                            trackDescription += (", " + year);
                        }
                    }
                    else if (haveYear)
                    {
                        trackDescription += year;
                    }

                    trackDescription += ")";
                }
                else
                {
                    trackDescription = title;
                }

                if (audioItem.hasShareableUrl())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }

                    trackDescription += audioItem.url;
                }
            }
            else
            {
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0))
                {
                    trackDescription = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Pins share to the bar or removes it, keeps refresh only when refreshNeeded, and stores the
     * refresh item so the animation helpers can reach it; a refresh requested before this point is
     * started here.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }            

        boolean result;

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
            result = super.onCreateOptionsMenu(menuInflater, menu, false);
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
            result = super.onCreateOptionsMenu(menuInflater, menu, false);
        }

        return result;
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio539894_activity_title);
    }

    /**
     * Handles the options menu; items left unhandled fall through to super.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.share:
                String trackDescription = "";

                // A service with a track supplies the text, even when it is playing another
                // activity's list; otherwise the local current item is described.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUrl()))
                    {
                        if (trackDescription.length() > 0)
                        {
                            trackDescription += " ";
                        }

                        trackDescription += audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    trackDescription = formatTrackDescription(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0)
                {
                    trackDescription = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // to it when the new list arrives.
                savePlaybackState();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The shuffle items return unhandled after applying the mode, so super also processes
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items are applied only when a playlist exists; otherwise they go to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Sets the mode on the local and service lists, shuffling each on SHUFFLE, then updates the
     * icon and commits PLAYLIST_MODE, which getShuffleMode reads back. A null or empty message
     * shows no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The local list is reordered immediately, so the rows show the new order.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // A service list in the same order as the local one, which has just been shuffled, is
                // not shuffled a second time.
                if ((playlist == null) || !servicePlaylist.hasSameOrderAs(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onRestart()
    {
        // For an expandable list, refreshes the ad and catches up with the manager: an EXPANDED
        // status expands again and a SAVED status reloads with a one-day max age; any other status
        // does nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio539894_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Creates the adapter on first use, with this activity as the item and context menu listener,
     * or rebinds it to the current playlist. It then restores the saved scroll position and runs
     * any pending auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539894));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The position comes from this activity's own preferences, written by savePlaybackState.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // Auto-play starts only when the service is stopped, or paused on another list, so
                // it never interrupts other playback. The flags are cleared either way: with
                // AutoPlayTrack 3 and the service playing another list, nothing plays and the
                // request is dropped.
                if (autoPlayTrack >= 0)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(0);
                    }

                    autoPlayFirst = false;
                }
            }
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // Holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the per-activity preferences
        // used for the list position.
        return getSharedPreferences("com.belletix.ringtonemobilelegend.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved mode, defaulting to OFF when the key is missing; valueOf throws on an
     * unknown stored name. The playlist, service and OFF fallbacks are used only when no
     * preferences object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: the saved PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * fallbacks reached only without preferences.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row and the playlist's state and current index. If row 7 is
     * the first fully visible, listIndex becomes 7 and refreshAdapter later scrolls there.
     * NO_POSITION, as in an empty list, is stored as 0.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // The central guard: true only when both sides exist and the service holds this activity's
        // list, as decided by isSameAs.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A device is treated as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE,
     * including when no TelephonyManager is returned.
     */
    private boolean isPhoneCapable()
    {
        boolean phoneCapable = true;
        
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                phoneCapable = false;
            }
        }
        
        return phoneCapable;
    }

    /**
     * Re-reads the seek bar and syncs the player bar with the service. On this list it sets the
     * maximum, position, times and title, wires seeking, and starts polling while playing;
     * otherwise it disables seeking and resets everything to the no_track state.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                String trackTitle = null;

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet, so a title
                    // set by a broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getPosition();
                    String timeStr;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as "0:00".
                    timeStr = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeStr);

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second chain in progressRunnable, which keeps re-posting
                        // itself while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. The programmatic setProgress calls in this class
                        // report fromUser as false, so they never feed back into seekTo.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tints the shuffle indicator by mode. SHUFFLE keeps the current drawable and changes only the
     * colour to activeColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int tintColor;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
            }

            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Managed dialogs: 2 shows the track info, 3 is the indeterminate spinner while the info
     * loads. Each is created once, until removeDialog discards it, and onPrepareDialog fills it
     * each time it is shown.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner cancels the lookup and removes the dialog, so the
                        // next showDialog(3) creates it afresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio539894.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, copies the stored texts into the view. For dialog 3, starts the right lookup
     * for trackInfoItem, or removes the spinner when there is nothing to look up.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = null;
                View textLine = null;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                textLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, separator line and text only when the
                // value is non-empty; otherwise all three are GONE.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = null;
                textLine = null;

                headingView = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = null;
                textLine = null;

                headingView = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = null;
                textLine = null;

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = null;
                textLine = null;

                headingView = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Posted so the scroll runs after layout, when the restored
                                    // offset fits within the content height.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (textLine != null)
                    {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams query stream metadata through MetadataLoader unless this URL's
                // dialog was just shown (isNewHtml false), in which case the dialog opens at once
                // without statistics.
                if (item.source.isLiveStream())
                {
                    if (isNewHtml(item.url))
                    {
                        trackInfoItem = item;

                        final InfoCallback infoReceiver = new InfoCallback()
                        {
                            @Override
                            public void onPreExecute()
                            {
                            }

                            @Override
                            public void onProgressUpdate(Object progress)
                            {
                            }

                            @Override
                            public void onPostExecute(InfoTask task, Object result)
                            {
                                // trackInfoTask is null once the lookup is cancelled or shown, so
                                // late results are ignored.
                                if (trackInfoTask != null)
                                {
                                    if (result instanceof ShoutcastStatus)
                                    {
                                        showTrackInfo(item, (ShoutcastStatus) result);
                                    }
                                    else
                                    {
                                        showTrackInfo(item, ShoutcastStatus.empty());
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(InfoTask task)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                Audio539894.this.removeDialog(3);
                            }
                        };

                        MetadataLoader task = new MetadataLoader(infoReceiver);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
                    
                    return;
                }

                trackInfoItem = item;

                final InfoCallback infoReceiver = new InfoCallback()
                {
                    @Override
                    public void onPreExecute()
                    {
                    }

                    @Override
                    public void onProgressUpdate(Object progress)
                    {
                    }

                    @Override
                    public void onPostExecute(InfoTask task, Object result)
                    {
                        if (trackInfoTask != null)
                        {
                            if (result instanceof ShoutcastStatus)
                            {
                                showTrackInfo(item, (ShoutcastStatus) result);
                            }
                            else
                            {
                                showTrackInfo(item, ShoutcastStatus.empty());
                            }
                        }
                    }

                    @Override
                    public void onCancelled(InfoTask task)
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        Audio539894.this.removeDialog(3);
                    }
                };

                // Assets are read through a file descriptor, and other sources are fetched by URL
                // with RemoteMetadataTask.
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(infoReceiver);
                    trackInfoTask = task;

                    String trackUrl;

                    try
                    {
                        trackUrl = item.url;
                        // The asset path is folder/url, with playlist.folder or ASSET_FOLDER when
                        // there is no playlist. Folder "audio" and url "a.mp3" give "audio/a.mp3";
                        // an empty folder leaves the url alone.
                        String trackFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        if ((trackFolder != null) && !"".equals(trackFolder))
                        {
                            trackUrl = trackFolder + "/" + trackUrl;
                        }

                        // openFd throws IOException for a missing asset and for one stored
                        // compressed; the catch below clears the lookup and removes the spinner.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUrl)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        // The removal is posted, so it runs after onPrepareDialog for this same
                        // dialog has returned.
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio539894.this.removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else
                {
                    RemoteMetadataTask task = new RemoteMetadataTask(infoReceiver);
                    trackInfoTask = task;
                    task.execute(new String[]{item.url});
                }
            }
            else
            {
                // No item to look up: the spinner is removed on the next main loop pass.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Audio539894.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread swaps the spinner for dialog 2. A
     * non-empty stream status appends the stream title after a blank line and fills five
     * statistics lines. Artist, album and year are always cleared, and the URL is recorded so
     * isNewHtml skips the next lookup for it.
     */
    void showTrackInfo(AudioItem item, ShoutcastStatus shoutcastStatus)
    {
        trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio539894.this.removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    String shoutcastText;

                    if ((shoutcastStatus != null) && (shoutcastStatus != ShoutcastStatus.empty()))
                    {
                        String shoutcastDescription = shoutcastStatus.getStreamTitle();
                        trackInfoTitle = (shoutcastDescription.length() > 0) ? (item.title + lineSeparator + lineSeparator + shoutcastDescription) : item.title;

                        // A non-zero onlineStatus selects the online text.
                        shoutcastText = getString(shoutcastStatus.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, shoutcastStatus.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, shoutcastStatus.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, shoutcastStatus.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Set on every display, whatever the source, so only an immediate repeat for
                    // the same URL skips the lookup.
                    lastBadHtml = item.url;
                }
            });
        }
    }

    private boolean isNewHtml(String url)
    {
        // A null URL is never new, so its live stream is shown without a lookup.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Clears the running lookup and its item; the TrackInfoCallback and ShowItemInfo call it.
     */
    void dismissLoadingState()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The info dialog opens scrolled to the top; the TrackInfoCallback and ShowItemInfo call it.
     */
    void resetTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the TrackInfoCallback and ShowItemInfo; dialog 2 is filled by onPrepareDialog, so there is nothing to refresh here.
     */
    void refreshTrackInfoUi()
    {
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service holds a different version of this list, its current track is
                // carried into newPlaylist. Its own index is kept if it still points at the
                // playing item; otherwise newPlaylist is searched by item, then by URL. If service
                // index 4 no longer holds the playing item and that item is at 6 in newPlaylist,
                // newPlaylist's current becomes 6.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        // A service playing some other list is left untouched, and newPlaylist is
                        // not handed over.
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            trackIndex = newPlaylist.indexOf(nowPlaying);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUrl(nowPlaying.url);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // A track that is not found leaves -1, so newPlaylist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied so the rows of newPlaylist match what the service
                // is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list at all, which then simply receives
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.currentTrackIndex = 0;
        }
    }

    private void savePlaylist()
    {
        Intent playlistManagerIntent = new Intent("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.action.SAVE", null, this, Audio539894_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", "Audio539894_playlist.json");
        // The manager takes the list from this static slot rather than from the intent, so it is
        // set before the service starts.
        Audio539894_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    private void stopBlinking()
    {
        // Ends the blink with the label visible, so it never stays hidden mid-phase; with no label
        // known yet, nothing is stopped.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the key, modes and id, passes the resource
     * ids of the four arrays, and asks it to save when done. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, which end the animation started here.
     */
    private void expandPlaylist()
    {
        // The application context is used for the intent, as the expansion may outlive this
        // activity.
        Intent playlistManagerIntent = new Intent("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539894_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio539894/playlist_981490_495624_539894";

        builder.createMode = PlaylistCreateMode.AUTOMATIC;

        ShuffleMode shuffleMode = getShuffleMode();
        RepeatMode repeatMode = getRepeatMode();

        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;

        builder.id = getClass().getName();

        Audio539894_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistManagerIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539894_track_files);

        playlistManagerIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539894_track_titles);

        playlistManagerIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539894_track_descriptions);

        playlistManagerIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539894_track_types);

        playlistManagerIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", "Audio539894_playlist.json");

        playlistManagerIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManagerIntent);

        startRefreshAnimation();
    }

    /**
     * Accepts only the three RingtoneManager types used by setRingtone and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String label;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when no title view exists, so it can be saved and restored.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * type is a RingtoneManager constant here. It requires mounted external storage, a playlist
     * and a valid index, rejects live streams, and refuses the ringtone type on devices without
     * telephony, with a toast in each case. Otherwise SetRingtoneService gets the item, its folder
     * and the type.
     */
    private void setRingtone(int trackIndex, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use; until it exists the text is dropped, without error.
     */
    private void setCurrentTimeText(String timeStr)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeStr);
        }
    }

    private void showToast(String toastMessage)
    {
        // Null or empty messages show nothing; otherwise the shared toast takes the new text and
        // is shown again.
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the list instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent playlistManagerIntent = new Intent("com.belletix.ringtonemobilelegend.Audio539894.PlaylistManager.action.LOAD", null, this, Audio539894_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME", "Audio539894_playlist.json");
        playlistManagerIntent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistManagerIntent);
    }

    private void startRefreshAnimation()
    {
        // Expanding the action view shows the animation; without the item yet, progressPending
        // defers it to onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in every case, so no deferred animation starts after a stop.
        progressPending = false;
    }

    /**
     * -1 means derive activeColor from the toolbar theme's text colour; if the theme attribute is
     * missing, activeColor keeps its current value. inactiveColor is the theme's secondary text
     * colour for that active colour, or equal to it without the theme. The mode indicators are
     * later retinted by updateShuffleIcon and updateRepeatIcon.
     */
    private void applyToolbarTheme(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrId));
                activeColor = primaryColor;
            }
        }
        else
        {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;

        int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttrId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int primaryColor)
    {
        // -1 means no palette colour, so only the foreground colours are reapplied.
        if (palette != -1)
        {
            toolbarColor = palette;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(primaryColor);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when the service plays this list; exactly one of the two buttons is
        // visible afterwards.
        playing = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Moves the seek bar and time label once a second, re-posting itself only while the service
     * reports playing, so the chain ends on the first tick after playback stops or after onStop
     * nulls the seek bar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    String timeStr;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        // A -1 position is clamped by the seek bar to its minimum, and the label
                        // shows "0:00".
                        seekBar.setProgress(position);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles each playlist entry with its cache record off the main thread and reports whether
     * the list must be redrawn. Files that vanished or a disallowed cache unpin or reset entries,
     * queued items are started, and play states follow the service's current track.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; every field access goes through it.
         */
        Audio539894 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean needRefresh = false;

            if ((owner.playlist != null) && (owner.cacheService != null))
            {
                // Read once per pass, so a settings change takes effect on the next pass.
                boolean cacheAllowed = ConnectionSettings.isCacheAllowed();
                boolean downloadAllowed = ConnectionSettings.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    boolean inPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When the service plays another list, the empty item from AudioItem.empty()
                    // is compared instead of a real current item.
                    AudioItem nowPlaying = inPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = owner.playlist.size();
                    // isCancelled is checked on every track, so onStop's cancel ends the pass
                    // promptly.
                    for (int trackIndex = 0; (trackIndex < numTracks) && !isCancelled() ; trackIndex++)
                    {
                        AudioItem playlistItem = owner.playlist.getItem(trackIndex);
                        if (playlistItem != null)
                        {
                            String id = playlistItem.url;
                            boolean isCurrentTrack = playlistItem.matches(nowPlaying);

                            if (owner.cacheService.hasItem(id))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(id);
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = false;
                                    if ((owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File file = new File(owner.cacheService.getItemPath(cacheItem.fileName));
                                        if (file.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }

                                    // A pinned entry is unpinned when its file is gone or the
                                    // cache is not allowed.
                                    if (!fileExists || !cacheAllowed)
                                    {
                                        owner.cacheService.setItemFlag(id, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItemState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File file = new File(owner.cacheService.getItemPath(cacheItem.fileName));
                                        if (file.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }

                                    // A downloaded entry whose file is gone, or with the cache not
                                    // allowed, is reset to NONE. Otherwise it is pinned, so from the
                                    // next pass it takes the pinned branch.
                                    if (!fileExists || !cacheAllowed)
                                    {
                                        owner.cacheService.setItemStatus(id, CacheItemState.NONE);
                                        needRefresh = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemFlag(id, true);
                                        needRefresh = true;
                                    }
                                }

                                CacheItemState state = cacheItem.state;

                                // Queued remote items start downloading only when downloading is
                                // allowed, and never for live streams.
                                if (downloadAllowed && (state == CacheItemState.QUEUED))
                                {
                                    if (playlistItem.isRemote())
                                    {
                                        if (!playlistItem.source.isLiveStream())
                                        {
                                            owner.cacheService.startDownload(playlistItem.url);
                                        }
                                    }
                                }
                                else if ((state == CacheItemState.PLAYING) || (state == CacheItemState.STREAMING))
                                {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this list is set to STOPPED. An entry still
                                    // marked PLAYING while the service plays another list, for
                                    // example, becomes STOPPED.
                                    if (!inPlaylist || !isCurrentTrack)
                                    {
                                        owner.cacheService.setItemStatus(id, CacheItemState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged when stopped.
                            if (inPlaylist && isCurrentTrack)
                            {
                                CacheItemState state = null;

                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        state = CacheItemState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItemState.PLAYING;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    state = CacheItemState.PAUSED;
                                }

                                if (state != null)
                                {
                                    owner.cacheService.setItemStatus(id, state);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the pinned and downloaded checks run; play states
                    // are left as they are.
                    int numTracks = owner.playlist.size();
                    for (int trackIndex = 0; (trackIndex < numTracks) && !isCancelled() ; trackIndex++)
                    {
                        AudioItem playlistItem = owner.playlist.getItem(trackIndex);
                        if (playlistItem != null)
                        {
                            String id = playlistItem.url;
                            if (owner.cacheService.hasItem(id))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(id);
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = false;
                                    if ((owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File file = new File(owner.cacheService.getItemPath(cacheItem.fileName));
                                        if (file.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists || !cacheAllowed)
                                    {
                                        owner.cacheService.setItemFlag(id, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItemState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File file = new File(owner.cacheService.getItemPath(cacheItem.fileName));
                                        if (file.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists || !cacheAllowed)
                                    {
                                        owner.cacheService.setItemStatus(id, CacheItemState.NONE);
                                        needRefresh = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemFlag(id, true);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }

            // Autoboxed to Boolean and unboxed in onPostExecute.
            return needRefresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is always the Boolean from doInBackground; a cancelled pass or one with
            // no change leaves the list as it is.
            Boolean needsRefresh = (Boolean) result;

            if (!isCancelled())
            {
                if (needsRefresh)
                {
                    if (owner.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
