/*
 * Shows one playlist of audio tracks in a list and drives playback through a bound AudioService,
 * using its methods directly and play, pause, stop, previous and next intents. The playlist is
 * built straight from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * the Audio539898_PlaylistManager service, whose results come back as local broadcasts. A bound
 * AudioCacheService handles downloads, and a CacheSyncTask reconciles its cache flags and states
 * with the list. Context menu items set a track as ringtone, notification or alarm sound through
 * SetRingtoneService after the write-settings and storage permission steps, and can also share a
 * track or show its info in a dialog. onStart binds both services and registers the receivers, and
 * onStop undoes each of them, so anything that depends on the service or on broadcasts works only
 * between those two calls.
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

import java.io.File;
import java.io.IOException;

/**
 * Also serves as the adapter's click and context-menu listener, so list rows call back into
 * onItemClick and onCreateTrackContextMenu here.
 */
public class Audio539898 extends AndromoActivity 
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener { 

  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog: 2 is the
   * finished info sheet, 3 is the progress dialog that starts the metadata fetch.
   */
  private static final int MODAL_TRACK_INFO_DIALOG = 2;
  private static final int MODAL_GETTING_TRACK_INFO_DIALOG = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * pending sound request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * These three request codes equal the context menu group ids for ringtone, notification and
   * alarm, so onContextItemSelected passes its group number straight through as the request type
   * and onRequestPermissionsResult maps it back to a RingtoneManager type.
   */
  private static final int MY_PERMISSIONS_REQUEST_STORAGE_FOR_RINGTONE = 1;
  private static final int MY_PERMISSIONS_REQUEST_STORAGE_FOR_NOTIFICATION = 2;
  private static final int MY_PERMISSIONS_REQUEST_STORAGE_FOR_ALARM = 3;
        
  private static boolean configFlag = true;
  /**
   * Sound request waiting on a permission dialog, as a request type from 1 to 3 and a track
   * position; -1 in both means nothing is pending, and every dialog outcome resets them to -1.
   */
  private int pendingRequestType = -1;
  private int pendingRequestTrack = -1;
  /**
   * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
   */
  private PlayerType  playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and then reused, so a new status message replaces the text
   * of the visible toast instead of stacking a second one.
   */
  private Toast       toast = null;  
  /**
   * themeColor of -1 means not yet resolved; onCreate fills it from ColorUtils. textColor and
   * accentColor are replaced by applyToolbarColors before the control icons are tinted.
   */
  private int         themeColor = -1, accentColor = -536870913, textColor = -536870913;
  private int         toolbarColor;
  /**
   * Set when bindService is called for the cache service and cleared in onStop after unbinding;
   * together with cacheServiceBound it keeps onStart from binding twice.
   */
  private boolean     cacheBindRequested;
  /**
   * serviceBindRequested stays true from bindService until onStop unbinds. The four menu flags
   * gate both building and handling of the matching context menu items. titleVisible is the blink
   * phase, playlistExpandable says the playlist comes from the playlist manager, and
   * retainingConfig is true only between onRetainCustomNonConfigurationInstance and the next
   * onPause.
   */
  private boolean     serviceBound = false, cacheServiceBound, serviceBindRequested = false,
                      ringtoneMenuEnabled = true, notificationMenuEnabled = true,
	                    alarmMenuEnabled = true, shareMenuEnabled = true, shareActionVisible = true,
	                    titleVisible = false, playlistExpandable, autoPlayPending,
	                    retainingConfig;
  protected RecyclerView      recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem              refreshMenuItem;
  private AudioService          audioService;
  private AudioCacheService     audioCacheService;
  private AudioServiceReceiver  audioServiceReceiver;
  private SetRingtoneReceiver   setRingtoneReceiver;
  private PlaylistManagerReceiver   playlistManagerReceiver;
  private CacheSyncTask         cacheSyncTask;

  private LocalBroadcastManager    localBroadcasts;
  private Playlist                  playlist;
  private SeekBar               seekBar;
  private TextView              currentTimeView, totalTimeView, trackTitleView;
  private ImageButton           playButton, pauseButton;
  private View      trackInfoView;
  private AudioCacheControl     cacheControl;
  /**
   * Track position requested by the launching intent's AutoPlayTrack extra, -1 for none;
   * refreshAdapter or onServiceConnected plays it once and then resets it to -1.
   */
  private int       autoPlayTrack = -1;
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int       lastRotation = -1;
  /**
   * Created with the activity on the main thread; dialog removal and the info sheet are posted
   * through it so they run on that thread after the current callback returns.
   */
  private final Handler handler = new Handler();
  /**
   * Contents of the info sheet: showTrackInfo fills them, onPrepareDialog shows them, and
   * onSaveInstanceState and onCreate carry them across recreation. trackInfoScrollY is the sheet's
   * vertical scroll offset.
   */
  int         trackInfoScrollY;
  String      trackInfoTitle, trackInfoAlbum, trackInfoArtist,
              trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null means the progress dialog is pending or open, and
   * it is saved as a parcelable so a recreated activity can resume the lookup.
   */
  AudioItem   pendingTrackItem;
  /**
   * Current metadata task; listeners compare the finishing task against this field and ignore any
   * task that has since been replaced or cleared.
   */
  InfoTask    trackInfoTask;
  boolean     showingTrackInfo;
  /**
   * URL of the last track whose info sheet was shown; isNewTrackHtml compares against it so a
   * second request for the same live stream skips the network fetch.
   */
  volatile String lastInfoHtml;
  /**
   * startProgressWhenReady defers the refresh spinner until onCreateOptionsMenu has a refresh item
   * to expand; needRefreshAction decides whether that item is kept in the menu at all.
   */
  private boolean startProgressWhenReady, needRefreshAction;
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Last text set on the track title view, kept even when the view is missing so it can be saved
   * and restored, and compared against the no-track placeholder.
   */
  private String statusText;
    
  /**
   * Builds the share line "title (details) url" inside the listening_to string. Details are
   * artist, album and year joined by ", ", skipping empty parts: artist "A", no album, year "2001"
   * gives "Song (A, 2001)"; album "B" with year gives "Song (B, 2001)"; only a year gives "Song
   * (2001)". With no title the item's URL is used alone.
   */
  private String describeTrack(AudioItem item) {  
    String trackTitle = "";
    String track;
    String trackArtist, trackAlbum, trackYear;
    boolean hasArtist, hasAlbum, hasYear;
    
    // A null item leaves trackTitle empty, so the result is listening_to formatted with an empty
    // string.
    if (item != null) {
      track = item.title;
      if (track != null && track.length() > 0) {
        trackArtist = item.artist;
        trackAlbum = item.album;
        trackYear = item.year;

        hasArtist = trackArtist != null && trackArtist.length() > 0;
        hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        hasYear = trackYear != null && trackYear.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = track + " (";
          if (hasArtist) {
            details += trackArtist;
            if (hasAlbum) {
              details += ", " + trackAlbum;
            }
            if (hasYear) {
              details += ", " + trackYear;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details += trackYear;
            }
          } else {
            details += trackAlbum;
            if (hasYear) {
              details += ", " + trackYear;
            }
          }
          track = details + ")";
        }
        // A shareable URL is appended after one space, or alone if the title part is empty.
        trackTitle = item.hasShareableUrl()
          ? (track.length() > 0 ? track + " " : track) + item.url
          : track;
      } else {
        // Without a title the URL stands in; a null or empty URL leaves trackTitle empty.
        track = item.url;
        if (track != null && track.length() > 0) {
          trackTitle = item.url;
        }
      }
    }
    
    return getString(R.string.listening_to, trackTitle); 
  }

  /**
   * Records the request first, since the permission result arrives later in
   * onRequestPermissionsResult, which reads pendingRequestTrack. If storage permission is missing
   * it shows a rationale dialog or asks directly, using the type as request code; if it is already
   * granted it sets the sound at once and clears the pending request.
   */
  private void requestStoragePermission(final int type, final int track) {
    
    pendingRequestType = type;
    pendingRequestTrack = track;
    
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) { // Permission has not been granted.
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch(which) {
                case DialogInterface.BUTTON_POSITIVE: // Ok
                  // Uses the type stored in the field as request code, so
                  // onRequestPermissionsResult dispatches on it.
                  ActivityCompat.requestPermissions(Audio539898.this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE: // Cancel
                default:
                  // Any button other than OK, and cancelling the dialog below, drops the pending
                  // request.
                  pendingRequestType = pendingRequestTrack = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestType = pendingRequestTrack = -1;
            }
          });
      } else { // No explanation needed; Request the permission.
        ActivityCompat.requestPermissions(this, 
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    } else { // Permission obtained previously
      // Type values outside 1 to 3 do nothing here but still clear the pending request.
      switch(type) {
        case MY_PERMISSIONS_REQUEST_STORAGE_FOR_RINGTONE:
          setAsSound(track, RingtoneManager.TYPE_RINGTONE);
          break;
        case MY_PERMISSIONS_REQUEST_STORAGE_FOR_NOTIFICATION:
          setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MY_PERMISSIONS_REQUEST_STORAGE_FOR_ALARM:
          setAsSound(track, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestType = pendingRequestTrack = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to load the saved playlist JSON, passing the file name and a
   * maximum age; onCreate passes 0 when track info was showing and one day otherwise, and
   * onRestart passes one day. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast handled by PlaylistManagerReceiver.
   */
  private void loadPlaylistFile(long maxAgeMillisecs) {

    final Intent intent =
    new Intent("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.action.LOAD",
               null /*uri*/,
               this,
               Audio539898_PlaylistManager.class);  
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME",
      "Audio539898_playlist.json");
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillisecs);
    startService(intent);
    
  }

    /**
     * Wires the controls and the list, restores saved state, then obtains a playlist either by
     * building it from resources at once or by asking the playlist manager, whose answer arrives
     * later as a broadcast once onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showingInfo = false;

        // The local broadcast manager must be set before onStart registers receivers and onStop
        // unregisters them.
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio539898_activity_title);
        
        // Inflates the music controls into the stub's place; NO_ID leaves the inflated root with
        // the id from its own layout instead of the stub's id.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
          stub.setLayoutResource(R.layout.music_controls);
          stub.setInflatedId(View.NO_ID);
          final View inflated = stub.inflate();
          if (inflated == null) {
            stub.setVisibility(View.GONE);
          }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseVisibility
        // switches between them; the other buttons only need listeners.
        if (playButton == null) {
          playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
          playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
          pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
          pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
          prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
          nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
          shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
          repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the list its size does not change with adapter contents, letting it skip relayout
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
          themeColor = ColorUtils.getDefaultColor(this);
        }
        // Restores the info sheet and progress state saved by onSaveInstanceState; all keys read
        // here match the ones written there.
        if (savedInstanceState != null) {
          showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
          lastInfoHtml = savedInstanceState.getString("LastBad7Html");
          pendingTrackItem = (AudioItem)
                     savedInstanceState.getParcelable("GettingTrackInfo");
          // A saved pending item means an info lookup was in progress, which counts as showing
          // info and makes the playlist load below use a maximum age of 0.
          if (pendingTrackItem != null) {
            showingInfo = true;
          }
          trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          trackInfoYear = savedInstanceState.getString("TrackInfoYear");
          trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
          trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);            
          // Puts the saved status text back on the title view right away, before any service
          // connects.
          statusText = savedInstanceState.getString("StatusText");
          if (statusText != null) {
            setTrackTitleText(statusText);
          }
          startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
              
        // The auto-play position is read from the intent on every creation, including recreation,
        // and is used once a playlist and a service are both present.
        final Intent intent = getIntent();
        if (intent != null) {
          autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        
        // When the manager is idle, an expandable playlist is requested from the saved file and
        // the refresh menu item is kept; a plain playlist is built here from the track file,
        // title, description and type arrays and shown at once.
        if (!Audio539898_PlaylistManager.isLoadingOrExpanding(this)) {
          playlistExpandable = 
            Playlist.isExpandable(this, 
                                  R.array.Audio539898_track_types,
                                  R.array.Audio539898_track_files);
          if (playlistExpandable) {
            needRefreshAction = true;
            loadPlaylistFile((showingInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
          } else {
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.key = "Audio539898/playlist_981490_495624_539898";
            final Playlist.PlaylistBuilder resourceBuilder =
              builder.addTracksFromResources(this,
                                             R.array.Audio539898_track_files,
                                             R.array.Audio539898_track_titles,
                                             R.array.Audio539898_track_descriptions,
                                             R.array.Audio539898_track_types);
            // The builder carries the stored shuffle and repeat modes, and its id is this
            // activity's class name.
            resourceBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();
            refreshAdapter();
          }
        } else {
          // While the manager is already loading or expanding, only a fresh start recomputes
          // expandability, since a restored state already carries it; an expansion in progress
          // shows the refresh spinner, deferred until the menu exists.
          if (savedInstanceState == null) {
            needRefreshAction = playlistExpandable = 
                           Playlist.isExpandable(this,
                                  R.array.Audio539898_track_types,
                                           R.array.Audio539898_track_files);
          }
          if (Audio539898_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
          }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);    
        
        // Will display contentAdLayout when ad loads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display =
          ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
        if (display != null) {
          lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }
    
   /*
    * Called right before the activity is destroyed
    */
    @Override
    protected void onDestroy() {
        // Cancels a running metadata task so its listener does not show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
        }
        // The pending item has already been written out by onSaveInstanceState, which runs before
        // destruction when state is kept.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * MenuItem selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
            
        // Item ids are list positions, set by onCreateTrackContextMenu through menu.add(group,
        // position, ...), and group ids select the action; an id of -1 is passed on unchanged.
        if (item.getItemId() == -1) {
          return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
          // Groups 1 to 3 go through write-settings first: without it the settings screen is
          // opened and onActivityResult resumes with the stored type and track; with it the
          // storage permission step follows. The group number doubles as the request type.
          case 1: // Set ringtone
            if (ringtoneMenuEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(1, item.getItemId());
              } else {
                requestWriteSettingsPermission(1, item.getItemId());
              }
            }
            // Returns true even when the item is disabled, so the menu is treated as handled.
            return true;
          case 2: // Set notification sound
            if (notificationMenuEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(2, item.getItemId());
              } else {
                requestWriteSettingsPermission(2, item.getItemId());
              }
            }
            return true;
          case 3: // Set alarm sound
            if (alarmMenuEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(3, item.getItemId());
              } else {
                requestWriteSettingsPermission(3, item.getItemId());
              }
            }
            return true;
          // Builds plain-text share content from describeTrack; a missing playlist or item shows
          // an error toast and nothing is shared.
          case 4: // Share
            if (shareMenuEnabled) {
              String title;
              Intent intent = null;
              int trackIndex = item.getItemId();
              AudioItem trackItem;

              // Example: position 3 with title "Song" and artist "A" yields the listening_to text
              // for "Song (A)", plus the URL if it is shareable.
              if (playlist != null) {
                trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                  title = describeTrack(trackItem);
                  if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                                      ColorUtils.getColorName(this, themeColor));                 
                  }
                
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, title);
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
            return true;
          // Stores the item and shows the progress dialog; onPrepareDialog for that dialog starts
          // the actual metadata fetch.
          case 6: // Show track info
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(item.getItemId());
              if (trackItem != null) {
                trackItem.source.isLiveStream();
                pendingTrackItem = trackItem;
                showDialog(MODAL_GETTING_TRACK_INFO_DIALOG);
              }
            }
            return true;
          // For a remote, non-live item, builds a PLAY intent for this track and playlist and
          // hands it, wrapped in a PendingIntent, to the cache service to fire once the download
          // ends. The play intent also carries a PendingIntent that reloads the playlist file.
          case 11: // Download and play
            {
              AudioItem trackItem = null;
              final int trackIndex = item.getItemId();
              if (playlist != null) {
                trackItem = playlist.getItem(trackIndex);
                if (trackItem !=null && trackItem.isRemote() && !trackItem.source.isLiveStream()) {
                  // Fresh request codes from IdGenerator keep each PendingIntent distinct, since
                  // the system matches PendingIntents by request code and intent, not extras, and
                  // would otherwise reuse an earlier one with its old extras.
                  final int requestCode = IdGenerator.next();
                  final Playlist currentPlaylist = playlist;
                  final String title = trackItem.title;
                  final Intent playIntent = 
                    new Intent("com.belletix.ringtonemobilelegend.audio.action.PLAY",
                      null, this, AudioService.class);
                  playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist !=null) {
                    playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                  }
                  playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
                                      Audio539898_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TITLE", title);
                  }
                
                  final Intent loadIntent = Audio539898_PlaylistManager.createLoadIntent(this,
                                                              "Audio539898_playlist.json");          
                  playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, 
                                             IdGenerator.next(),
                                             loadIntent,
                                             0));
                  // Flags 0 means an existing PendingIntent with the same request code and intent
                  // is returned as is.
                  final PendingIntent playPendingIntent =
                    PendingIntent.getService(this, 
                                             requestCode,
                                             playIntent,
                                             0);
                  // A bound cache service is called directly; otherwise a DOWNLOAD intent starts
                  // the service with the same URL and the auto-play intent.
                  if (playPendingIntent != null) {
                    if (audioCacheService != null) {
                      audioCacheService.download(trackItem.url, false, true, playPendingIntent);
                    } else {
                      final Intent downloadIntent = 
                        new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DOWNLOAD",
                                   null /*uri*/,
                                   this.getApplicationContext(),
                                   AudioCacheService.class);
                      downloadIntent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", trackItem.url);
                      downloadIntent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY_INTENT", playPendingIntent);
                      startService(downloadIntent);
                    }
                    // Leaves the switch so the analytics calls after it run; every other exit in
                    // this case returns.
                    break;
                  } else {
                    Toast.makeText(this, 
                                   R.string.error_unable_to_start_audio_service,
                                   Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
              }
            }
            return true;
          // Queues a download without auto-play, for remote non-live items only, directly or
          // through a DOWNLOAD intent when the cache service is not bound.
          case 12: // Download
            {
              AudioItem trackItem = null;
              if (playlist != null) {
                trackItem = playlist.getItem(item.getItemId());                
                if (trackItem !=null && trackItem.isRemote() && !trackItem.source.isLiveStream()) {
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(trackItem.url);
                  } else {
                    final Intent downloadIntent = 
                      new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DOWNLOAD",
                                 null /*uri*/,
                                 this.getApplicationContext(),
                                 AudioCacheService.class);
                    downloadIntent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", trackItem.url);
                    downloadIntent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                  }
                }
              }
            }
            return true;
          // Cancelling needs the bound cache service; with no service bound the item is silently
          // ignored.
          case 13: // Cancel download
            if (playlist != null && audioCacheService != null) {
              AudioItem trackItem = playlist.getItem(item.getItemId());                
              if (trackItem != null) {
                audioCacheService.cancelDownload(trackItem.url);
              }
            }
            return true;
          // Both group ids play the chosen position, then break out to the analytics calls.
          case 14:
          case 15: // Play
            playTrack(item.getItemId());
            break;
          // Acts only when the service holds this same playlist and the chosen position is its
          // current track, so pausing a row that is not playing does nothing.
          case 16: // Pause (does nothing if not same playlist and track)
            if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(item.getItemId())) {
              audioService.currentTrackIndex = 0;
              audioService.setAutoStart(false);
              startService(new Intent(audioService.getPauseAction(),
                null /*uri*/, this, audioService.getClass()));
            }
            return true;
          case 17: // Stop
            if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(item.getItemId())) {
              audioService.currentTrackIndex = 0;
              audioService.setAutoStart(false);
              startService(new Intent(audioService.getStopAction(),
                null /*uri*/, this, audioService.getClass()));
            }
            return true;
          // For the current track of this playlist the service seeks to 0 and the cached progress
          // is reset; for any other track only the cached progress is reset, which needs the cache
          // service. The list is redrawn when anything changed.
          case 18: // Reset position
            {
              boolean changed = false;
              if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(item.getItemId())) {
                  audioService.currentTrackIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                    audioCacheService.setItemProgress(
                      playlist.getItemUrl(item.getItemId()), 0);
                  }
                  changed = true;
                } else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(
                    playlist.getItemUrl(item.getItemId()), 0);
                  changed = true;
                }
                if (changed) {
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                }
              }
            }
            return true;
          // Deletes the cached file through the bound service, or through a DELETE intent carrying
          // the URL when no service is bound.
          case 19: // Delete downloaded file
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(item.getItemId());
              if (trackItem != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteFile(trackItem.url);
                } else {
                  final Intent intent = 
                      new Intent("com.belletix.ringtonemobilelegend.AudioCache.action.DELETE",
                                 null /*uri*/,
                                 this.getApplicationContext(),
                                 AudioCacheService.class);
                  intent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI", trackItem.url);
                  startService(intent);                  
                }                
              }
            }
            return true;
          default:
            return super.onContextItemSelected(item);
        }
        // Reached only from a break: the play cases and a download-and-play that started; every
        // other case returns inside the switch.
        buildEventName();
        getActivityTitleForAnalytics();
        
        return true;
    }
    
  /**
   * Each action is added with the row position as item id and a group id that
   * onContextItemSelected dispatches on. The info item is added only for an existing item, the
   * ringtone item only on devices with a phone radio.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasCellularPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Plays the tapped row; negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public void onItemClick(int position) {
            
    if (position < 0) {
      return;
    }
    
    this.playTrack(position);
      
    buildEventName();
    getActivityTitleForAnalytics();
            
  }

  /**
   * Dispatches the music control buttons by view id. Play, pause and stop need a bound service;
   * previous and next send service intents only while the service plays this playlist, and
   * otherwise move the playlist's own cursor and redraw the list.
   */
  @Override
  public void onClick(View v) {
    
    if (v != null) {
      final int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Hands this playlist to the service before playing, starting at its current index, or 0
          // when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.currentTrackIndex = 0;
          final Intent intent = new Intent(audioService.getPlayAction(),
            null /*uri*/, this, audioService.getClass());
          intent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX",
        	playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
          startService(intent);
          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
        
          startService(new Intent(audioService.getPauseAction(),
            null /*uri*/, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
            null /*uri*/, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPrevAction(),
            null /*uri*/, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();            
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(),
            null /*uri*/, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();            
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
        final Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          default:
            break;
        }
      }
    }
  }
    
  /*
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause() {
    // Saves the list scroll position and playlist state on every pause, so refreshAdapter can
    // scroll back later.
    super.onPause();
    
    // Cleared here so retainingConfig is true only for a configuration change in progress.
    savePlaylistPosition();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    // The info sheet is refilled each time it is shown, from the trackInfo fields. Each optional
    // section, with its heading, divider line and text, is visible only when its value is
    // non-empty.
    if (id == MODAL_TRACK_INFO_DIALOG) {
      // Nothing is filled while no sheet is meant to be showing or its view has not been inflated
      // yet.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }
      final TextView titleText = 
        (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // An empty or missing title shows the track_has_no_title string instead.
        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
          ? trackInfoTitle
          : getString(R.string.track_has_no_title));
      }
      final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      final View artistLine = trackInfoView.findViewById(R.id.artist_line);
      final TextView artistText =
        (TextView)trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      final View albumLine = trackInfoView.findViewById(R.id.album_line);
      final TextView albumText =
        (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
         albumText.setText(trackInfoAlbum);
         albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      final View yearLine = trackInfoView.findViewById(R.id.year_line);
      final TextView yearText =
        (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
         yearText.setText(trackInfoYear);
         yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      final TextView shoutcastText =
        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      final TextView descriptionText =
        (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The scroll is posted so it runs after the new text has been laid out; scrolling before
          // layout would clamp the saved offset to the old content height.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == MODAL_GETTING_TRACK_INFO_DIALOG) {
      // Starts the metadata fetch for the pending item. Non-live items use a task that ignores its
      // result and shows the sheet with an empty status; a live stream whose URL differs from the
      // last one shown is fetched with MetadataLoader; the same live URL again shows the sheet at
      // once.
      final AudioItem trackItem = pendingTrackItem;
      
      if (trackItem != null) {
        boolean live = trackItem.source.isLiveStream();

        if (!live) {
          pendingTrackItem = trackItem;
          final InfoTaskListener listener = new InfoTaskListener() {

            @Override
            public void onPostExecute(InfoTask task, Object result) {
              // Shows the sheet only when this task is still the current one, ignoring one that
              // was replaced or cleared.
              if (task == trackInfoTask) {
                showTrackInfo(trackItem, ShoutcastStatus.empty());
              }
            }
              
            @Override
            public void onCancelled(InfoTask task) {
              if (task == trackInfoTask) {
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(MODAL_GETTING_TRACK_INFO_DIALOG);
              }
            }
          };
          // Assets are read through a file descriptor at folder + "/" + url: folder "sounds" and
          // url "a.mp3" give "sounds/a.mp3"; an empty or null folder uses the url alone. Without a
          // playlist the default asset folder is used.
          if (trackItem.isAsset()) {
            trackInfoTask = new AssetMetadataTask(listener);
            try {
              final String trackPath = trackItem.url;
              final String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
              final String path =
                (folder != null && !"".equals(folder))
                  ? folder + "/" + trackPath
                  : trackPath;
              final AssetFileDescriptor fd =
                getAssets().openFd(path);
              ((AssetMetadataTask)trackInfoTask).execute(fd);
            } catch (IOException e) {
              // Opening the asset failed: the lookup state is cleared, and the dialog removal and
              // error toast are posted so they run after this preparation call returns.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                
                @Override
                public void run() {
                  removeDialog(MODAL_GETTING_TRACK_INFO_DIALOG);
                  Toast.makeText(Audio539898.this,
                    R.string.error_retrieving_track_info,
                    Toast.LENGTH_LONG).show();                    
                  }
                });
              }
            }
          } else {
            // Remote non-live tracks are read from their URL in the background.
            trackInfoTask = new RemoteMetadataTask(listener);
            ((RemoteMetadataTask)trackInfoTask).execute(trackItem.url);
          }
        } else if (isNewTrackHtml(trackItem.url)) {
          // The result for a live stream is the stream status and is passed to showTrackInfo as a
          // ShoutcastStatus.
          pendingTrackItem = trackItem;
          final InfoTaskListener listener = new InfoTaskListener() {

            @Override
            public void onPostExecute(InfoTask task, Object result) {
              if (task == trackInfoTask) {
                showTrackInfo(trackItem, (ShoutcastStatus) result);
              }
            }
              
            @Override
            public void onCancelled(InfoTask task) {
              if (task == trackInfoTask) {
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(MODAL_GETTING_TRACK_INFO_DIALOG);
              }
            }
          };
          trackInfoTask = new MetadataLoader(listener);
          ((MetadataLoader)trackInfoTask).execute(trackItem.url);
        } else {
          // Same live stream as the sheet shown last: no fetch, the sheet is shown with an empty
          // status.
          showTrackInfo(trackItem, ShoutcastStatus.empty());          
        }
        
      } else {
        // No pending item, for example after the lookup was cleared: the dialog is removed and an
        // error toast shown, posted to run after this call.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(MODAL_GETTING_TRACK_INFO_DIALOG);
              Toast.makeText(Audio539898.this,
                R.string.error_getting_track_info,
                Toast.LENGTH_LONG).show();
            }                    
          });
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Checks the submenu entry matching each stored mode; the same variable is reused for the
    // shuffle and repeat lookups.
    int menuActionId = 0;
    
    final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      final SubMenu child = shuffleMenu.getSubMenu();

      if (child != null) {
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        switch(getShuffleMode()) {
          case SEQUENTIAL:
            menuActionId = R.id.shuffle_mode_off;
            break;
          case SHUFFLE:
          default:
            menuActionId = R.id.shuffle_mode_on;
            break;
        }
        final MenuItem actionItem = child.findItem(menuActionId);
        if (actionItem != null) {
          actionItem.setChecked(true);
        }
      }
    }
    
    final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      final SubMenu child = repeatMenu.getSubMenu();

      if (child != null) {
        switch(getRepeatMode()) {
          case ONE_TRACK:
            menuActionId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuActionId = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            menuActionId = R.id.repeat_mode_off;
            break;
        }
        final MenuItem actionItem = child.findItem(menuActionId);
        if (actionItem != null) {
          actionItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu); 
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Stays false for the shuffle items and for repeat items without a playlist, so those also
    // reach the superclass.
    boolean handled = false;
    
    switch (item.getItemId()) {
      case R.id.share:
        // The share text prefers what the service is playing, but never the no-track placeholder,
        // plus a shareable URL; next the playlist's current item; and if both give nothing,
        // listening_to with the theme color's name.
        String title = "";
          
        if (audioService != null && audioService.hasTrack()) {
          final String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              trackTitle.equals(getString(R.string.no_track)) == false) {
            title = getString(R.string.listening_to, trackTitle);
          }
          final AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null && trackItem.hasShareableUrl()) {
            title += ((title.length() > 0) ? " " : "") + trackItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Used only when the service has no track and the playlist has a current index.
          title = describeTrack(playlist.getCurrentItem());
        }
        if (title.length() == 0) {
          title = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));                 
        }
          
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
            null /*uri*/, this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // Always answers with the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Saves the scroll position and asks the manager to rebuild the playlist; the spinner stops
      // on PLAYLIST_EXPANDED or an expansion error.
      case R.id.refresh:
        savePlaylistPosition();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * Shared, private preference file holding the PLAYLIST_MODE and REPEAT_MODE names, separate from
   * the per-activity preferences used for the list position.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.belletix.ringtonemobilelegend.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Reads the stored mode name, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException
   * for a stored name that matches no constant. The fallback to the playlist, the service or
   * SEQUENTIAL is reached only when no preferences object comes back.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    final SharedPreferences prefs = getAppPreferences();
    Playlist.ShuffleMode mode = null;
    
    if (prefs != null) {
      String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(text);
    }
    
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    
    return mode;
  }
  
  /**
   * Applies the mode to the local playlist and the service's playlist, updates the icon, saves the
   * name and shows the optional status toast. Switching to SHUFFLE reshuffles the local list.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's copy is reshuffled only when there is no local playlist or its order
      // differs, so a service list already matching the freshly shuffled local one keeps that
      // order.
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.hasSameOrderAs(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the mode is on disk before the toast appears.
        editor.commit();
      }
    }
    if (statusText != null && statusText.length() > 0) {
      showToast(statusText);
    }
  }
  
  /**
   * Same scheme as getShuffleMode, with OFF as the default name and final fallback.
   */
  private Playlist.RepeatMode getRepeatMode() {
    final SharedPreferences prefs = getAppPreferences();
    Playlist.RepeatMode mode = null;
    
    if (prefs != null) {
      String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(text);
    }
    
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    
    return mode;
  }
  
  /**
   * Pushes the mode to the service and the local playlist, updates the icon, stores the name and
   * shows the optional status toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (statusText != null && statusText.length() > 0) {
      showToast(statusText);
    }
  }
  
  /**
   * Inflates the list menu and trims it: share is forced into the toolbar or removed, and the
   * refresh item is kept and remembered only when needRefreshAction is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    MenuItem item;
    
    if (shareActionVisible) {
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    final int refreshActionId = R.id.refresh;
    
    // Without a refresh action the remembered item is cleared, so startRefreshProgress defers
    // instead of expanding a removed item.
    if (!needRefreshAction) {
      refreshMenuItem = null;
      menu.removeItem(refreshActionId);
    } else {
      refreshMenuItem = menu.findItem(refreshActionId);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    }
    // A spinner requested before the menu existed is started above, once its item is known.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Analytics title is the activity title string; the type below is the fixed "Audio".
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio539898_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  /**
   * Parent navigation availability is delegated to the shared helper with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * On return from the background, an expandable playlist is brought up to date: an EXPANDED
   * status triggers a new expansion, a SAVED status reloads the file with a one-day maximum age,
   * and other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // The ad refresh happens here only for expandable playlists.
    if (playlistExpandable) {
      AdManager.refresh();
      final PlaylistStatus status =
         Audio539898_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  /*
   * @see android.app.Activity#onResume()
   */
  @Override
  protected void onResume() {
    super.onResume();
  }
    
  /*
   * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
   */
  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /*
   * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Writes every key that onCreate restores. The scroll offset is read from the live sheet and
    // saved only while the sheet is showing; otherwise it is left out and restores as 0.
    super.onSaveInstanceState(outState);
    
    // A pending lookup is saved so the recreated activity can restart it through the progress
    // dialog.
    final AudioItem trackItem = pendingTrackItem;
    if (trackItem != null) {
      outState.putParcelable("GettingTrackInfo", trackItem);
    }
    outState.putString("LastBad7Html", lastInfoHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // Save dialog state here
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);          
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
    
  /**
   * Called when retaining non-configuration data
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is keeping the instance data; onPause clears the flag
    // again.
    retainingConfig = true;
        
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /*
   * Activity stopped
   */
  @Override
  protected void onStop() {
    // Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
    // or expanding, cancels the cache sync, unbinds both services and unregisters all three
    // receivers.
    super.onStop();
    
    if (playlistExpandable && 
        !Audio539898_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistState();
    }
    // Cancelling with interruption stops the per-track loop, which checks isCancelled, and keeps
    // onPostExecute from redrawing.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding is guarded by the request flag because unbindService rejects a connection that was
    // never bound.
    if (serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBindRequested) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
    }
    // Receivers are nulled after unregistering so onStart registers fresh ones next time.
    if (audioServiceReceiver != null) {
      localBroadcasts.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcasts.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcasts.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so later updates look them up again; nulling seekBar also stops the
    // progress updater's work, since it checks seekBar.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * -1 for the background keeps the current color; the title color, or -1 for the theme default,
   * goes on to applyToolbarColors.
   */
  @Override
  protected void onToolbarSwatchReady(int actionBg, int titleText) {
    LinearLayout musicControls;
    
    if (actionBg != -1) {
      toolbarColor = actionBg;
      musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    
    applyToolbarColors(titleText);
  }
  
  /**
   * Override activity lifecycle event
   */ 
  @Override
  protected void onUserLeaveHint() {
  }
  
  /**
   * Resolves the control colors: -1 takes the text color from the toolbar theme, otherwise the
   * given color is used. The accent starts equal to the text color and is replaced by the theme's
   * secondary text color when a toolbar theme resolves.
   */
  private void applyToolbarColors(int titleText) {
    if (titleText == -1) {
      final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      textColor = titleText;
    }
    accentColor = textColor;
    final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
    }
    // Play, pause, previous, next and the time and title texts use the text color; shuffle and
    // repeat start in the accent color until their icons are updated for the current mode.
    final ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView viewText = (TextView)findViewById(R.id.track_title);
    if (viewText != null) {
      viewText.setTextColor(textColor);
    }
    final TextView currentViewText = (TextView)findViewById(R.id.time_current);
    if (currentViewText != null) {
      currentViewText.setTextColor(textColor);
    }
    final ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalViewText = (TextView)findViewById(R.id.time_total);
    if (totalViewText != null) {
      totalViewText.setTextColor(textColor);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
   * and a phone radio for ringtones; each failure shows a toast. The item, the playlist folder and
   * the RingtoneManager type then go to SetRingtoneService.
   */
  private void setAsSound(int position, int type) {
    // Every type is called with one of the three RingtoneManager constants, so soundTypeLabel can
    // format the toasts.
    final String state = Environment.getExternalStorageState();  
    if (Environment.MEDIA_MOUNTED.equals(state) == false) {
      Toast.makeText(this,
        (getString(R.string.unable_to_set_no_external_storage,
                   soundTypeLabel(type))),
        Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else {
      final AudioItem item = 
        (playlist.isValidIndex(position))
          ? playlist.getItem(position)
          : null;
      if (item != null) {
        if (item.source.isLiveStream()) {
          Toast.makeText(this, 
            (getString(R.string.unable_to_set_live_stream,
              soundTypeLabel(type))),
          Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, 
                         R.string.unable_to_set_ringtone_on_wifi,
                         Toast.LENGTH_LONG).show();
          return;
        }
        final Intent intent = 
          new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      }
    }
  }
  
  /**
   * Maps the three RingtoneManager types to their label strings; any other value throws
   * IllegalArgumentException.
   */
  private String soundTypeLabel(int type) {
    int resId;
    
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    return getString(resId);
  }

  /**
   * Returns "audio_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * True for a non-null URL that differs from the last one shown in the info sheet.
   */
  private boolean isNewTrackHtml(String url) {
    return url != null && !url.equals(lastInfoHtml);
  }

  /**
   * The same listener serves OK and Cancel; it tells them apart by the button constant in which.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
  
  /**
   * True only when a service is bound, there is a playlist, and the service holds the same
   * playlist.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null &&
           playlist.isSameAs(audioService.getPlaylist());
  }
  
  /**
   * Expands the refresh item's action view when it exists; otherwise records the request so
   * onCreateOptionsMenu starts it once the item is created.
   */
  private void startRefreshProgress() {
    boolean deferred;
    
    if (refreshMenuItem != null) {
      deferred = false;
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);      
    } else {
      deferred = true;
    }
    startProgressWhenReady = deferred;
  }
  
  /**
   * Collapses the action view if present and drops any deferred start.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }
  

  /**
   * Creates the list adapter on first use or swaps in the current playlist, scrolls back to the
   * position saved by savePlaylistPosition, then handles a pending auto-play if the service is
   * already bound; without a service, onServiceConnected does that instead.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    
    // The adapter receives this activity three times, as context, click listener and context-menu
    // listener.
    if (recyclerView.getAdapter() == null) {
      final AudioListAdapter adapter = 
        new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539898);
      recyclerView.setAdapter(adapter);
    } else {
      final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    // Get back the previously displayed page.
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);  
    // listIndex is the first fully visible row saved on pause, 0 when nothing was saved.
    if (prefs != null) {
      final int firstVisiblePosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisiblePosition);
      }
    }
    
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean currentSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // The requested track is started only while the service is stopped, or paused on another
        // playlist. It does not interrupt a track that is already playing. The request is consumed
        // either way.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !currentSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        // The requested track is consumed even when it was not played, so later refreshes do not
        // retry it.
        autoPlayTrack = -1;
      } else {
        // Without an auto-play request there is nothing more to do, and the pending flag is left
        // as is.
        if (!autoPlayPending) {
          return;
        }
        final boolean currentSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !currentSamePlaylist)) {
          playTrack(0);
        }
      }
      // Reached after handling either kind of auto-play request while a service is bound.
      autoPlayPending = false;
    }
  }

  
    
  /*
   * Plays the specified track
   */
  private void playTrack(final int track) {
    
    // Moves the playlist cursor first so the list highlights the chosen row even when no service
    // is bound yet.
    if (playlist != null) {
        playlist.setCurrentIndex(track);
    }
    
    // The adapter lookup confirms the position has a row; without a row or a service nothing is
    // sent.
    final AudioListAdapter adapter = 
      (AudioListAdapter)recyclerView.getAdapter();
    final AudioItem listItem = 
        (adapter != null) ? adapter.getItem(track) : null;
    
    // Hands the playlist to the service and starts PLAY for this track.
    if (listItem != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.currentTrackIndex = 0;
        audioService.setAutoStart(false);
        final Intent intent = new Intent(audioService.getPlayAction(),
                                         null /*uri*/,
                                         this /*context*/,
                                         audioService.getClass());
        intent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX",
                        track);
        startService(intent);
        // Nulling the title view makes refreshPlayerUi replace the title with the service's
        // now-playing text, since it treats a missing view like the placeholder.
        trackTitleView = null;
        // When not yet bound, the same intent is used to bind, and onServiceConnected refreshes
        // the UI; when bound, the UI is refreshed right away.
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else {
          refreshPlayerUi();
        }
    }
  }
    
  /**
   * Stores the current play position in the list view
   */
  private void savePlaylistPosition() {

    // Stores the first fully visible row in this activity's own preferences, 0 when none is fully
    // visible, together with the playlist's playback state name and current index.
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);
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
   * Publishes the playlist through the manager's static current-playlist slot and then starts a
   * SAVE, so the manager saves the playlist set here; the playlist must be set before the service
   * starts.
   */
  private void savePlaylistState() {
    final Intent intent =
        new Intent("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.action.SAVE",
                   null /*uri*/,
                   this,
                   Audio539898_PlaylistManager.class);
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME",
        "Audio539898_playlist.json");
    Audio539898_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(intent);
  }
  
  /**
   * A missing telephony service counts as having a phone; only a phone type of NONE disables
   * ringtone options.
   */
  private boolean hasCellularPhone() {
    TelephonyManager tm =
        (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // If the device has no phone radio, ringtones can not be set
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
    
  /**
   * Looks the view up once and caches it; a missing view makes the call a no-op.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text); 
    }
  }
  
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text); 
    }
  }
  
  /**
   * Records the text before touching the view, so it is saved and restored even while no title
   * view exists.
   */
  private void setTrackTitleText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text); 
    }
  }

  /**
   * Moves the seek bar and current-time text back to the start.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * Always looks the seek bar up again, since onStop clears it. With no service, or a service
   * playing another playlist, everything is disabled and set to zero with the no-track
   * placeholder; otherwise the bar follows the service's duration and position.
   */
  private void refreshPlayerUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The list is redrawn so rows drop any playing state.
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseVisibility(false);
        setCurrentTimeText("0:00"); 
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        resetTitleBlink();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        // A service without a track leaves the bar enabled at 0.
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when there is no cached title view, no status text, or only
          // the placeholder, so error or custom text stays visible.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          String currentTime;
          final int trackPosition = audioService.getPosition();
          // A position of -1 means unknown and shows 0:00.
          if (trackPosition != -1) {
            seekBar.setProgress(trackPosition);
            currentTime = TimeFormatter.format(trackPosition);
          }
          else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTimeText(currentTime);
          final int duration = audioService.getDuration();
          setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
          // Starts the once-per-second updater only while playing; it stops rescheduling itself
          // when playback stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are handled; the service seeks only while it still plays this
            // playlist, but the time text follows the drag either way.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // Shows pause while playing this playlist, play otherwise.
        this.updatePlayPauseVisibility(audioService.isPlaying());
      }
    }    
  }
  
  /**
   * Stops the blink and leaves the current-time view visible, so a stop never leaves it hidden
   * mid-blink.
   */
  private void resetTitleBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Blinking is used while playback is paused.
   */
  private void startTitleBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }
  
  /**
   * Refreshes the seek bar and current time from the service, then reschedules itself one second
   * later while the service is playing; a missing service or seek bar ends the chain.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        final int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          // A position of -1 is passed to the bar as is, and the text shows 0:00.
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");          
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
  /**
   * Each tick flips the current-time view between visible and invisible and then inverts
   * titleVisible, so consecutive ticks alternate.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility((titleVisible) ? View.VISIBLE : View.INVISIBLE);
          titleVisible = !titleVisible;
        }
      }});
  
   /*
   * Shows the pause button while the current playlist is playing, otherwise the play button
   */
  private void updatePlayPauseVisibility(boolean isPlaying) {
    // Exactly one of the two buttons is visible at any time.
    final boolean showPause = isPlaying && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
    }
  }
     
  /**
   * SEQUENTIAL and any other mode show the plain shuffle icon in the accent color; SHUFFLE keeps
   * the drawable and switches to the brighter text color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * OFF uses the plain icon in the accent color, ONE_TRACK the repeat-one icon and ALL_TRACKS the
   * plain icon in the text color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The following setColorFilter call replaces this filter, so the icon ends up in the
          // text color.
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /*
   * Hands the given playlist to the player service, keeping the service's current track
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist. When the service holds a playlist, its
    // current track is carried over to the new one and its playback state copied, unless the
    // service's playlist is a different one.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's list is not equal to the activity's playlist, it must at least be the
        // same playlist, or the service is left untouched.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is kept when it still points at the item the service is playing;
          // otherwise the playing item is looked up in the new list, first as an item and then by
          // URL, and -1 means not found.
          int currentTrack = servicePlaylist.getCurrentIndex();
          if (currentTrack == -1 ||
              !AudioItem.sameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
            final AudioItem currentTrackItem = audioService.getCurrentItem();
            if (currentTrackItem != null) {
              currentTrack = newPlaylist.indexOf(currentTrackItem);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUrl(currentTrackItem.url);
              }
            } else {
              currentTrack = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Reached also when the service had no playlist at all; then the new list is handed over
      // without index mapping.
      audioService.setPlaylist(newPlaylist);
      audioService.currentTrackIndex = 0;
    }
  }
  
  /**
   * Connection for the player service: on connect it refreshes the UI, shares one playlist object
   * with the service, and runs any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
      
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
    	
      // The service comes from the binder's stored reference; a null result leaves the service
      // unset, which refreshPlayerUi handles as no service.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlayerUi();
      // A service that is paused on this playlist starts the blink right after connecting.
      if (audioService != null &&
          isPlayingPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTitleBlink();
      }
     
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already holds this playlist, its object replaces the local one, so
          // both see the same cursor and modes.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.currentTrackIndex = 0;
            audioService.setAutoStart(false);
            final AudioListAdapter adapter = 
              (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // A service with no playlist, or an empty one, receives the activity's.
          audioService.setPlaylist(playlist);
          audioService.currentTrackIndex = 0;
          audioService.setAutoStart(false);
        }
        // A requested track wins over the generic auto-play flag, and both are cleared after use.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      
      // Icons are updated from stored preferences, which take precedence over the service's modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
      
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the service reference stays until the next connection.
      serviceBound = false;
    }
  };
  
  /**
   * Connection for the cache service: selects the shared cache file, merges this activity's own
   * cache file into it, then starts a background pass that reconciles the playlist with the cache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
    	
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // The shared cache is selected before merging, so the merge goes into it.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeCache("Audio539898_cache.dat");
      // The sync task checks the playlist's entries against the cache.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.audio = Audio539898.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clears only the bound flag and the cache control, leaving audioCacheService as it is.
      cacheServiceBound = false;
      cacheControl = null;
    }
  };
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Updates the player controls from the service's broadcasts; every broadcast is ignored while
   * the service is not playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
            
      if (!isPlayingPlaylist()) {
        return;
      }
      
      // The state name is parsed with valueOf, so a missing or unknown state name throws.
      if ("com.belletix.ringtonemobilelegend.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName =
          intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.STATE");
        intent.getIntExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the new title and the pause button and resets position and blink.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseVisibility(true);
            resetTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped resets the bar and the blink and clears a real title to empty, leaving the
          // placeholder as is.
          case Stopped:
            resetSeekBar();
            updatePlayPauseVisibility(false);
            resetTitleBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          // Playing reloads duration and position, which also restarts the progress updater.
          case Playing:
            refreshPlayerUi();
            updatePlayPauseVisibility(true);
            resetTitleBlink();
            break;
          // Paused shows the play button and starts blinking the current time.
          case Paused:
            updatePlayPauseVisibility(false);
            startTitleBlink();
            break;
          default:
            break;
        }
        // Every state change redraws the list so the row indicators follow the player.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.belletix.ringtonemobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are applied only while a seek bar is cached; the extra defaults to 0.
        if (seekBar != null) {
          final int seekPosition =
            intent.getIntExtra("com.belletix.ringtonemobilelegend.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.belletix.ringtonemobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes the placeholder; after a stop, new text blanks a real title instead
        // of showing it.
        String title = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.NOW_PLAYING_TEXT");
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
            title = "";
          }
        }
        setTrackTitleText(title);
      } else if ("com.belletix.ringtonemobilelegend.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.belletix.ringtonemobilelegend.broadcast.ERROR".equals(action)) {
        // A null message leaves the title unchanged.
        final String message = intent.getStringExtra("com.belletix.ringtonemobilelegend.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitleText(message);
        }
      }
    }
  }
    
  /*
   * Registers the receiver for player service broadcasts
   */
  private void registerReceivers() {

    // Covers the five player broadcast actions; the default category is added to match the
    // service's broadcasts.
    IntentFilter intentFilter = new IntentFilter("com.belletix.ringtonemobilelegend.broadcast.STATE_CHANGED");

    intentFilter.addAction("com.belletix.ringtonemobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
    intentFilter.addAction("com.belletix.ringtonemobilelegend.broadcast.POSITION_CHANGED");
    intentFilter.addAction("com.belletix.ringtonemobilelegend.broadcast.TRACK_CHANGED");
    intentFilter.addAction("com.belletix.ringtonemobilelegend.broadcast.ERROR");
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    audioServiceReceiver  = new AudioServiceReceiver();
     
    if (audioServiceReceiver != null) {
      localBroadcasts.registerReceiver(audioServiceReceiver  , intentFilter);
    }
  }
    
  /**
   * Binds the player service with a START intent and the cache service, each guarded by its bound
   * and requested flags, registers the three local receivers that onStop removed, and refreshes
   * the controls.
   */
  @Override
  protected void onStart() {
    super.onStart();
    
    // The player type is reread every time the activity becomes visible.
    playerType = PodcastPreferences.getPlayerType(this);
    // Both flags are checked so a bind still in progress is not repeated.
    if (!serviceBound && !serviceBindRequested) {
      // bind to Player service
      serviceBindRequested = true;
      Intent intent = new Intent("com.belletix.ringtonemobilelegend.audio.action.START",
                                 null /*uri*/,
                                 this,
                                 AudioService.class);
      intent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound beside the player, with the same guard.
    if (!cacheServiceBound && !cacheBindRequested) {
      // The flag is set before binding so onStop unbinds even if the connection has not arrived
      // yet.
      cacheBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    
    // A non-null receiver means it is still registered, so it is not registered twice.
    if (audioServiceReceiver == null) {
      registerReceivers();
    }

    // Ringtone results are listened for on both the success and error actions.
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_SET");
      
      intentFilter.addAction("com.belletix.ringtonemobilelegend.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver  = new SetRingtoneReceiver();
       
      if (setRingtoneReceiver != null) {
        localBroadcasts.registerReceiver(setRingtoneReceiver  , intentFilter);
      }
    }

    // The manager's load, not-loaded, saved, expanded and error broadcasts all arrive here.
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      intentFilter.addAction("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver  = new PlaylistManagerReceiver();
       
      if (playlistManagerReceiver != null) {
        localBroadcasts.registerReceiver(playlistManagerReceiver  , intentFilter);
      }
    }
    
    // Shows the current state even before the service connection comes back.
    refreshPlayerUi();
  }
  
  /*
   * Processes notifications from the playlist manager about loading,
   * expanding and saving the playlist
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Adopts playlists produced by the manager, starts an expansion when no saved file could be
     * loaded, and stops the refresh spinner when expanding finishes or fails.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Computed before the local playlist is replaced, so it compares the service's list with the
      // old playlist; a service with no playlist counts as the same.
      boolean playerSamePlaylist = audioService != null &&
                                   (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSameAs(playlist));

      // A loaded file becomes the active playlist with the stored modes, is synced to the service,
      // shown, and saved again; a paused service on this playlist restarts the blink.
      if ("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager publishes its result through its static current-playlist slot, not in the
        // intent.
        final Playlist managerPlaylist = Audio539898_PlaylistManager.getCurrentPlaylist();
        
        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Saves the loaded playlist back through the manager.
          savePlaylistState();
          // The service gets the new object when it was playing the old one or had none.
          if (playerSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.currentTrackIndex = 0;
          }
          refreshPlayerUi();
          if (audioService != null &&
              isPlayingPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
      } else if ("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file: the playlist is rebuilt from resources by the manager.
        expandPlaylist();
      } else if ("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as after a load, without the extra save, since expandPlaylist asks the
        // manager to save after expanding; the spinner stops whether or not a playlist arrived.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist managerPlaylist = Audio539898_PlaylistManager.getCurrentPlaylist();
        
        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playerSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.currentTrackIndex = 0;
          }
        }
        
        stopRefreshProgress();
      } else if ("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an expansion error needs handling here, to stop the spinner; load and save errors
        // are ignored.
        final String stateName = 
          intent.getStringExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS");
        if (stateName != null) {
          final PlaylistStatus playlistStatus =
            PlaylistStatus.valueOf(stateName);
         
          switch (playlistStatus) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            // A missing status extra skips this; an unknown status name makes valueOf throw.
            case ERROR_EXPANDING:
              stopRefreshProgress();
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
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.belletix.ringtonemobilelegend.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
  /**
   * Reconciles the cache entries of every playlist item with the files and the player, off the
   * main thread; returns whether any entry changed so onPostExecute redraws the list.
   */
  final class CacheSyncTask extends AsyncTask<Boolean, Integer, Boolean> {
    
    /**
     * Set by the cache connection before execute; every field access goes through this reference.
     */
    Audio539898 audio;
    
    @Override
    protected Boolean doInBackground(Boolean... params) {
      boolean updated = false;
      
      // Without a playlist or a cache service, nothing is checked and false is returned.
      if (audio.playlist != null && audio.audioCacheService != null) {
        boolean cacheAllowed = ConnectionSettings.isCacheAllowed();
        boolean downloadAllowed = ConnectionSettings.isDownloadAllowed();
        // With a player service, play states are also synced; without one only the file flags are
        // checked.
        if (audio.audioService != null) {
          final boolean currentValid = audio.playlist.isSameAs(audio.audioService.getPlaylist());
          // When the service plays another playlist, an empty item is the comparison target, and
          // currentValid also keeps the status update below from running.
          AudioItem nowPlayingItem = (currentValid) ? audio.audioService.getCurrentItem() : AudioItem.empty();
          final int playlistSize = audio.playlist.size();
          
          // The loop stops early once the task is cancelled, for example by onStop.
          for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
            AudioItem trackItem = audio.playlist.getItem(index);
          
            if (trackItem != null) {
              String url = trackItem.url;
              // Whether this row is the one the service is playing decides its play state below.
              boolean isNowPlayingItem = trackItem.matches(nowPlayingItem);

              // Items without a cache entry skip the file checks but can still receive a play
              // state.
              if (audio.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
              
                // A pinned entry keeps its flag only while caching is allowed and its file name is
                // non-empty and exists on disk; otherwise the flag is cleared.
                if (cacheItem.pinned) {
                  boolean cacheValid = cacheAllowed && audio.audioCacheService != null &&
                                       cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                       (new File(audio.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                  if (!cacheValid) {
                    audio.audioCacheService.setItemFlag(url, false);
                    updated = true;
                  }
                } else {
                  // A downloaded, unpinned entry is pinned when its file is present and allowed,
                  // and reset to NONE otherwise.
                  if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                    boolean cacheValid = cacheAllowed && audio.audioCacheService != null &&
                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                            (new File(audio.audioCacheService.getItemPath(cacheItem.fileName)).exists());              
              
                    if (cacheValid) {
                      audio.audioCacheService.setItemFlag(url, true);
                    } else {
                      audio.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                    }
                    updated = true;
                  }
                }
              
                // The state is read from the entry fetched before the changes above, not re-read.
                CacheItem.CacheItemState itemState = cacheItem.state;
                
                // Queued entries start downloading when downloads are allowed, only for remote,
                // non-live tracks.
                if (downloadAllowed && itemState == CacheItem.CacheItemState.QUEUED) {
                  if (trackItem.isRemote() && !trackItem.source.isLiveStream()) {
                    audio.audioCacheService.startDownload(trackItem.url);
                  }
                } else if (itemState == CacheItem.CacheItemState.PLAYING ||
                           itemState == CacheItem.CacheItemState.STREAMING) {
                  // A PLAYING or STREAMING entry that is not what the service plays is set to
                  // STOPPED.
                  if (!currentValid || !isNowPlayingItem) {
                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);
                    updated = true;
                  }
                }
              }
              // The playing item gets STREAMING or PLAYING while the service plays, PAUSED when
              // paused, and no change otherwise.
              if (currentValid && isNowPlayingItem) {
                CacheItem.CacheItemState playingState;
                if (audio.audioService.isPlaying()) {
                  if (audio.audioService.isStreaming()) {
                    playingState = CacheItem.CacheItemState.STREAMING;
                  } else {
                    playingState = CacheItem.CacheItemState.PLAYING;
                  }
                } else {
                  // Neither playing nor paused: the item is skipped without touching updated.
                  if (!audio.audioService.isPaused()) {
                    continue;
                  }
                  playingState = CacheItem.CacheItemState.PAUSED;
                }
                audio.audioCacheService.setItemStatus(url, playingState);
                updated = true;
              }
            }
          }
        } else {
          // Without a player service only the file flags are reconciled, as in the branch above.
          final int playlistSize = audio.playlist.size();
          for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
            final AudioItem trackItem = audio.playlist.getItem(index);
            if (trackItem != null) {
              String url = trackItem.url;
              if (audio.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
              
                if (cacheItem.pinned) {
                  boolean cacheValid = cacheAllowed && audio.audioCacheService != null &&
                                       cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                       (new File(audio.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                  if (!cacheValid) {
                    audio.audioCacheService.setItemFlag(url, false);
                  } else {
                    // A valid pinned entry needs no change and does not count as an update.
                    continue;
                  }
                } else {
                  // Unpinned entries in any state other than DOWNLOADED are skipped.
                  if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                    continue;
                  }
                  boolean cacheValid = cacheAllowed && audio.audioCacheService != null &&
                          cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                          (new File(audio.audioCacheService.getItemPath(cacheItem.fileName)).exists());              
              
                  if (cacheValid) {
                    audio.audioCacheService.setItemFlag(url, true);
                  } else {
                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                  }
                }
                // Reached for every entry that was changed, so any change makes the list redraw.
                updated = true;
              }
            }
          }
        }
      }
      
      // Runs on the background thread; the list is redrawn in onPostExecute on the main thread.
      return updated;
    }
    
    @Override
    protected void onCancelled() {
    }
        
    /**
     * A cancelled task, or one with no changes, leaves the list as is.
     */
    @Override
    protected void onPostExecute(Boolean updated) {
      if (!isCancelled() && updated) {
        if (audio.recyclerView != null) {
          final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays and save it after
   * expanding. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh
   * spinner runs until then.
   */
  private void expandPlaylist() {
    final Intent intent =
        new Intent("com.belletix.ringtonemobilelegend.Audio539898.PlaylistManager.action.EXPAND",
                   null /*uri*/,
                   this.getApplicationContext(),
                   Audio539898_PlaylistManager.class);
      
    // The builder uses the same key, id and stored modes as the playlist built directly in
    // onCreate, but adds no tracks.
    final Playlist.PlaylistBuilder builder =
      new Playlist.PlaylistBuilder(this);
    
    builder.key = "Audio539898/playlist_981490_495624_539898";
    builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();    
    builder.id = this.getClass().getName();
      
    final Playlist tempPlaylist = builder.build();
        
    // The empty playlist is placed in the manager's static slot before the service starts, since
    // the manager takes its current playlist from there.
    Audio539898_PlaylistManager.setCurrentPlaylist(tempPlaylist);
    
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio539898_track_files);
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio539898_track_titles);
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio539898_track_descriptions);
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio539898_track_types);
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME",
                    "Audio539898_playlist.json");
    // Saving after expanding is why PLAYLIST_EXPANDED is not followed by another save in the
    // receiver.
    intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      
    this.startService(intent);
    // Spins the refresh action now, or once the menu exists.
    startRefreshProgress();    
  }
    
  /**
   * Show a status toast
   */
  private void showToast(String message) {
    // Empty or null messages are dropped.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /*
   * Creates the desired dialog
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    // Dialog 2 inflates the info sheet and keeps its view in trackInfoView for onPrepareDialog; OK
    // and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
    // cancel stops the metadata task.
    switch(id) {
    case MODAL_TRACK_INFO_DIALOG:
      final LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        
      return new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // Clearing the flag keeps the sheet from being refilled or saved as showing.
              showingTrackInfo = false;
            }
          })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
        })
        .create();
    case MODAL_GETTING_TRACK_INFO_DIALOG:
      ProgressDialog progress = new ProgressDialog(this);

      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          
          @Override
          public void onCancel(DialogInterface dialog) {
            // Removing the dialog discards the cached instance, so the next lookup creates a fresh
            // one; if no task is running, cancelling only closes the dialog.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(MODAL_GETTING_TRACK_INFO_DIALOG);
            }
          }
      });
      return progress;
    default:
      return super.onCreateDialog(id);
    }
  }
    
  /*
   * Called when returning from the write settings screen
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Resumes a stored sound request after the write-settings screen, but only if the permission
    // is now granted; otherwise the request is dropped.
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          // Both parts must still be set, since a dialog outcome in between may have cleared them.
          if (pendingRequestType != -1 && pendingRequestTrack != -1) {
            requestStoragePermission(pendingRequestType, pendingRequestTrack);
          }
        }
        else {
          pendingRequestType = pendingRequestTrack =
            -1;
        }
        break;
      default:
        break;
    }
    
    super.onActivityResult(requestCode, resultCode, intent);
  }
  
  /**
   * Before Android 6.0 writing system settings needs no runtime grant, so this is true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }
  
  /**
   * Stores the request and asks the user to open the system screen that grants write-settings
   * permission to this package; onActivityResult picks up from there with the stored type and
   * position.
   */
  private void requestWriteSettingsPermission(final int type, final int position) {
    
    pendingRequestType = type;
    pendingRequestTrack = position;
      
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch(which) {
            // The screen is started for a result so onActivityResult runs when the user returns.
            case DialogInterface.BUTTON_POSITIVE: // Open the write settings screen
                final Intent intent =
                    new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.belletix.ringtonemobilelegend"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);                
              break;
            case DialogInterface.BUTTON_NEGATIVE: // Cancel
            default:
              pendingRequestType = pendingRequestTrack = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestType = pendingRequestTrack = -1;
        }
      });
  }
  
  /*
   * User response to permission request
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // Request codes 1 to 3 set the stored track as ringtone, notification or alarm sound when the
    // first result is a grant; other codes go to the superclass.
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_STORAGE_FOR_RINGTONE:
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case MY_PERMISSIONS_REQUEST_STORAGE_FOR_NOTIFICATION:
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case MY_PERMISSIONS_REQUEST_STORAGE_FOR_ALARM:
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
        }
        break;   
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    // The pending request is cleared after every result, granted or not.
    pendingRequestType = pendingRequestTrack = -1;
  }
  
  /*
   * Receives the results of a track info task
   */
  static class InfoTaskListener implements InfoCallback {
    /**
     * Empty default callbacks; the listeners built in onPrepareDialog override both methods.
     */
    public void onPostExecute(InfoTask task, Object result) {
    }
    
    public void onCancelled(InfoTask task) {
    }
  }

  /**
   * Forgets the running track-info task and its item (used by the TrackInfoCallback and ShowItemInfo).
   */
  void dismissLoadingState() {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /**
   * The next track-info dialog opens scrolled to the top.
   */
  void resetTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * Hook run by the TrackInfoCallback and ShowItemInfo; dialog 2 is filled by onPrepareDialog.
   */
  void refreshTrackInfoUi() {
  }

  /**
   * Clears the lookup state, then on the main thread closes the progress dialog, fills the sheet
   * fields from the item and optional stream status, and shows the info dialog. Artist, album and
   * year are always blanked, so those sections stay hidden.
   */
  void showTrackInfo(final AudioItem trackItem, final ShoutcastStatus status) {
    
    // Clearing the task first means a later cancel callback from it no longer matches and is
    // ignored.
    trackInfoTask = null;
    pendingTrackItem = null;
    
    // With no handler nothing is shown, but the lookup state is still cleared.
    if (handler == null) {
      return;
    }
    handler.post(new Runnable() {
    
      @Override
      public void run() {
        removeDialog(MODAL_GETTING_TRACK_INFO_DIALOG);
        
        // A status that is not the empty() value adds the stream title under the track title,
        // separated by a blank line, and a block listing online state, listeners, peak, maximum
        // and bitrate, one per line.
        if (status != null && status != ShoutcastStatus.empty()) {
          final String EOL = System.getProperty("line.separator");
          final String statusLabel;

          if (status.getStreamTitle().length() > 0) {
            trackInfoTitle = trackItem.title + EOL + EOL + status.getStreamTitle();
          } else {
            trackInfoTitle = trackItem.title;
          }
          // A non-zero online status selects the online label.
          statusLabel = getString(status.onlineStatus != 0
                             ? R.string.metadata_status_online
                             : R.string.metadata_status_offline);
          trackInfoShoutcast = statusLabel + EOL +
            getString(R.string.metadata_current_listeners,
                      status.currentListeners,
                      status.uniqueListeners) + EOL +
            getString(R.string.metadata_peak_listeners,
                      status.peakListeners) + EOL +
            getString(R.string.metadata_max_listeners,
                      status.maxListeners) + EOL +
            getString(R.string.metadata_bitrate,
                      status.bitrate);
        } 
        else {
          trackInfoTitle = trackItem.title;
          trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item, and the scroll offset restarts at the top for each
        // new sheet.
        trackInfoDescription = trackItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(MODAL_TRACK_INFO_DIALOG);
        // Recorded last so a repeat request for the same live URL shows the sheet without fetching
        // again.
        lastInfoHtml = trackItem.url;
      }
    });
  }
    
    // Called after ad is loaded & displayed
    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into its layout after the delayed ad has loaded.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
