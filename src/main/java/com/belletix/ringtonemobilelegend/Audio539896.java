/*
 * Shows a playlist of audio tracks in a RecyclerView with a bar of play, pause, previous, next,
 * shuffle and repeat controls, and hands playback to a bound AudioService and downloads to a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Audio539896_PlaylistManager, which reports back
 * through local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers three receivers, and onStop unbinds and unregisters them. Player state reaches the UI
 * through AudioServiceReceiver broadcasts and the once-a-second progressUpdater loop. A per-track
 * context menu offers track info in managed dialogs, setting the track as ringtone, notification
 * or alarm sound after permission checks, sharing, and cache actions; shuffle and repeat modes are
 * kept in shared preferences and read back on each query.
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
import android.content.res.Resources;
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
 * Lists the tracks of the playlist and controls their playback; tracks can
 * also be set as ringtone, notification sound or alarm sound.
 */
public class Audio539896 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean debug = true;

	// Overridden activity methods ---------------------------------- start
	@Override
	protected String getActivityTitleForAnalytics() {
		// Reads the title from resources on every call, so a configuration change picks up the
		// current locale.
		final Resources activityResources = getResources();
		return activityResources
				.getString(R.string.Audio539896_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label; getEventAction builds its lowercase "audio_event" string from the same
		// word.
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Returns the class names listed in the activity_000_classes string array; how they are
		// used is up to the parent activity class.
		final Resources activityResources = getResources();
		final String[] classNames = activityResources
				.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static ActivityHelper, keyed by "material", whether the parent screen
		// can be reached.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Only request 50 is handled here: it is the code requestWriteSettingsPermission uses to
		// open the system write-settings screen. The result code is not consulted, because
		// canWriteSettings reads the real permission state after the user returns. Example: the
		// user chose the alarm entry on track 4, so pendingRequestCode is 3 and pendingTrackIndex
		// is 4; if the permission is now granted, setRingtoneWithPermission(3, 4) continues with
		// the storage check, otherwise both fields go back to -1.
		switch (requestCode) {
		case ActivityCodes.REQUEST_CANCEL_CONFIG_WRITE_SETTINGS_PERMISSION:
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1
						&& this.pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRequestCode,
							this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
			break;
		default:
			// do nothing
			break;
		}
		// The parent class still receives every result so it can handle request codes of its own.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		// The listener is only installed on views found in onCreate, but a null view is ignored
		// rather than dereferenced.
		if (view == null) {
			return;
		}

		Intent intent;
		final int id = view.getId();

		// Play hands the activity's playlist to the service and starts it at the playlist's
		// current index, not at track 0; with no playlist the index extra is 0. While the service
		// is not yet bound, the tap does nothing.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				// The service's currentTrackIndex is set to 0 together with setPlaylist, the same
				// pairing used at the other places this class gives the service a playlist.
				this.audioService.currentTrackIndex = 0;
				intent = new Intent(this.audioService.getPlayAction(), null,
						this, this.audioService.getClass());
				intent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
				this.startService(intent);

				this.getEventAction();
				this.getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass()));
			}

		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass()));
			}

		} else if (id == R.id.prev) {
			// isPlayingCurrentPlaylist is true only with a bound service, so audioService is
			// non-null in this branch. When the service plays this playlist it moves to the
			// previous track itself; otherwise only the local playlist cursor moves and the list
			// is redrawn so the highlighted row follows it. With no playlist at all a toast is
			// shown.
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getPrevAction(),
						null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();

		} else if (id == R.id.next) {
			// Same three-way choice as previous: the service advances when it plays this playlist,
			// else the local cursor advances with reason MANUAL and the list is redrawn, else a
			// toast.
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(),
						null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();

		} else if (id == R.id.indicator_shuffle) {
			// The current mode is read from preferences, not from the playlist, so the toggle
			// always agrees with the stored setting and the indicator drawn from it.
			if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						this.getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode each time.
			switch (this.getRepeatModeSetting()) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF,
						this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Menus built in onCreateTrackContextMenu use the track index as the item id and the
		// action as the group id, so both are decoded here; an id of -1 cannot be a track and goes
		// to the parent class.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		AudioItem audioItem;
		Intent intent;

		// The ringtone groups pass request codes 1, 2 and 3; setRingtoneWithPermission and
		// onRequestPermissionsResult map these to the ringtone, notification and alarm types of
		// RingtoneManager.
		switch (groupId) {
		case FirstGroupIndexes.TRACK_INFO:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.source.isLiveStream();
					// The item is stored before showDialog because onPrepareDialog for the
					// progress dialog reads it to start the lookup; it is also saved in
					// onSaveInstanceState, so a recreation restarts the lookup.
					this.pendingTrackInfoItem = audioItem;
					this.showDialog(DialogIds.DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;

		case FirstGroupIndexes.PLAY_AS_RINGTONE:
			// Write-settings access is checked first. Without it the user is asked to grant it in
			// system settings and onActivityResult resumes; with it, setRingtoneWithPermission
			// goes on to the storage permission check.
			if (this.allowRingtone) {
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(1, trackIndex);
				} else {
					this.requestWriteSettingsPermission(1, trackIndex);
				}
			}
			return true;

		case FirstGroupIndexes.PLAY_AS_NOTIFICATION_SOUND:
			if (this.allowNotification) {
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(2, trackIndex);
				} else {
					this.requestWriteSettingsPermission(2, trackIndex);
				}
			}
			return true;

		case FirstGroupIndexes.PLAY_AS_ALARM:
			if (this.allowAlarm) {
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(3, trackIndex);
				} else {
					this.requestWriteSettingsPermission(3, trackIndex);
				}
			}
			return true;

		case FirstGroupIndexes.SHARE:
			if (this.allowShare) {
				intent = null;
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Shared text comes from the selected row's item, not from what the
						// service is playing.
						String nowPlaying = this.buildNowPlayingText(audioItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = this.getString(R.string.listening_to,
									ColorUtils.getColorName(this, this.defaultTitleIndex));
						}
						// A plain-text ACTION_SEND is started directly, without a chooser.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
				}
			}
			return true;

		// groups 11 to 19: cache and playback actions
		case 11:
			// Download-and-play for a remote, non-live track. The play request is wrapped in a
			// PendingIntent and given to the cache service together with the URL: through the
			// bound service's download call, or, when it is not bound, as the AUTOPLAY_INTENT
			// extra of a DOWNLOAD intent with AUTOPLAY set.
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote()
						&& !audioItem.source.isLiveStream()) {
					// The load and play PendingIntents get separate IdGenerator request codes. This
					// keeps the system from treating them as one PendingIntent, which it does when
					// request code and intent match.
					final int requestCode = IdGenerator.next();
					// The playlist field is copied into a local so the id put into the play intent
					// comes from one read.
					final Playlist currentPlaylist = this.playlist;
					final String title = audioItem.title;

					final Intent playIntent = new Intent(
							"com.belletix.ringtonemobilelegend.audio.action.PLAY",
							null, this, AudioService.class);
					// The play intent names the track by its index in this playlist and, when
					// there is one, the playlist id, so the service can check which list the index
					// belongs to.
					playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
							Audio539896_PlaylistManager.getActionPrefix());
					// An empty or null title is left out of the intent rather than sent as an
					// empty extra.
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.TITLE", title);
					}
					// A second PendingIntent, for the playlist manager's load action on the same
					// JSON file, travels inside the play intent; it takes its own IdGenerator
					// request code, so it stays apart from the play PendingIntent.
					final Intent loadIntent = Audio539896_PlaylistManager
							.createLoadIntent(this, "Audio539896_playlist.json");
					playIntent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					final PendingIntent service = PendingIntent.getService(this,
							requestCode, playIntent, 0);
					// A null PendingIntent ends the action with a toast, and no download is
					// started.
					if (service == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}

					if (this.audioCacheService != null) {
						this.audioCacheService.download(audioItem.url, false,
								true, service);
					} else {
						// Unbound fallback: the DOWNLOAD intent uses the application context, so
						// the request does not depend on this activity's lifetime.
						intent = new Intent(
								"com.belletix.ringtonemobilelegend.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI",
								audioItem.url);
						intent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY", true);
						intent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY_INTENT",
								service);
						this.startService(intent);
					}

					this.getEventAction();
					this.getActivityTitleForAnalytics();
				}
			}
			return true;

		case 12:
			// Download only: the same remote, non-live filter as above, but AUTOPLAY is false and
			// no play intent is built. The bound path calls startDownload and returns early.
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote()
						&& !audioItem.source.isLiveStream()) {
					if (this.audioCacheService != null) {
						this.audioCacheService.startDownload(audioItem.url);
						return true;
					}
					intent = new Intent(
							"com.belletix.ringtonemobilelegend.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI",
							audioItem.url);
					intent.putExtra("com.belletix.ringtonemobilelegend.extra.AUTOPLAY", false);
					this.startService(intent);
				}
			}
			return true;

		case 13:
			// Cancelling works only through the bound cache service; while it is not bound the
			// entry does nothing.
			if (this.playlist != null && this.audioCacheService != null) {
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					this.audioCacheService.cancelDownload(audioItem.url);
				}
			}
			return true;

		case 14:
		case 15:
			// Groups 14 and 15 both start the selected track the same way a row tap does.
			this.playTrack(trackIndex);
			this.getEventAction();
			this.getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause applies only when the service plays this same playlist and the selected track
			// is its current one; for any other row the entry does nothing. Autostart is turned
			// off before the pause is sent.
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(trackIndex)) {
				this.audioService.currentTrackIndex = 0;
				this.audioService.setAutoStart(false);
				this.startService(new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass()));
			}
			return true;

		case 17:
			// Stop has the same rule as pause: only the current track of the playlist the service
			// is playing can be stopped from its row.
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(trackIndex)) {
				this.audioService.currentTrackIndex = 0;
				this.audioService.setAutoStart(false);
				this.startService(new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass()));
			}
			return true;

		case 18:
			// Rewind: for the playing current track the player seeks to 0 and its cached progress
			// is zeroed; for any other track only the cached progress is zeroed, which needs the
			// bound cache service. The list is redrawn only when one of these changed something.
			if (this.audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.currentTrackIndex = 0;
					this.audioService.setAutoStart(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(
								this.playlist.getItemUrl(trackIndex), 0);
					}
					changed = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setItemProgress(
							this.playlist.getItemUrl(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					final RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case 19:
			// Delete the cached file for the track, through the bound service when it exists,
			// otherwise with a DELETE intent to AudioCacheService.
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (this.audioCacheService != null) {
						this.audioCacheService.deleteFile(audioItem.url);
						return true;
					}
					intent = new Intent(
							"com.belletix.ringtonemobilelegend.AudioCache.action.DELETE",
							null, this.getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.belletix.ringtonemobilelegend.extra.FROM_URI",
							audioItem.url);
					this.startService(intent);
				}
			}
			return true;

		default:
			// Groups not handled here, such as menus added by the parent class, fall through to
			// it.
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart, which registers all receivers with it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		ImageButton button;
		Intent intent;
		this.setToolbarTitle(R.string.Audio539896_activity_title);

		// The music controls are inflated into the stub. An inflated id of View.NO_ID keeps
		// the id given in the inflated layout.
		final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			// If the stub inflates nothing the control area is hidden instead of taking space.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Every control button is routed to onClick, which tells them apart by view id; missing
		// buttons are skipped so a layout without some controls still works.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler is required: later code calls methods on recyclerView without a null check.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// -1 marks the index as unset; ColorUtils fills it once, and the share fallbacks later
		// turn it into a name with ColorUtils.getColorName.
		if (this.defaultTitleIndex == -1) {
			this.defaultTitleIndex = ColorUtils.getDefaultColor(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the dialog, title and refresh state written by onSaveInstanceState; the keys
		// must match the ones used there. A pending track-info item means a lookup was running,
		// and that later forces an age limit of 0 for the playlist load.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.lastMetadataHtml = savedInstanceState
					.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// The restored status text is shown again at once, before any service broadcast
				// arrives.
				this.setTrackTitle(this.statusText);
			}
			this.refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		intent = this.getIntent();
		if (intent != null) {
			// The track to autoplay, -1 when the starting intent has none; refreshAdapter or
			// onServiceConnected consumes it, whichever first has both a playlist and a service.
			this.autoPlayTrackIndex = intent
					.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// When the playlist manager is not already busy, this activity starts the work: an
		// expandable playlist is loaded asynchronously from storage, a normal one is built here at
		// once. When it is busy, its pending broadcast will deliver the playlist to
		// PlaylistManagerReceiver.
		if (Audio539896_PlaylistManager.isLoadingOrExpanding(this) == false) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio539896_track_types,
					R.array.Audio539896_track_files);
			if (this.playlistExpandable) {
				// we have an expandable playlist
				this.needRefreshAction = true;

				// load the stored playlist while we display the activity
				long maxAge;
				// The age limit is 0 while track info is shown or being fetched, otherwise one
				// day: 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before it
				// is widened to long.
				if (this.showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				} else {
					maxAge = 1000 * 60 * 60 * 24;
				}
				this.refreshPlaylistFromStorage(maxAge);

			} else {
				// this is a normal playlist

				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The key and the id (the class name) are the same values expandPlaylist uses, so
				// both builders describe the same playlist; shuffle and repeat come from the
				// stored settings.
				builder.key = "Audio539896/playlist_981490_495624_539896";
				final Playlist.PlaylistBuilder resourceBuilder = builder.addTracksFromResources(this,
						R.array.Audio539896_track_files,
						R.array.Audio539896_track_titles,
						R.array.Audio539896_track_descriptions,
						R.array.Audio539896_track_types);
				resourceBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleModeSetting();
				resourceBuilder.repeatMode = this.getRepeatModeSetting();
				resourceBuilder.id = this.getClass().getName();

				this.playlist = resourceBuilder.build();
				// Creates the adapter on first use, scrolls to the saved row and may start
				// autoplay.
				this.refreshAdapter();
			}

		} else {
			// playlist already loaded

			if (savedInstanceState == null) {
				// On a fresh start the flags are recomputed from the resource arrays; after
				// recreation the saved values read above are kept.
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio539896_track_types,
						R.array.Audio539896_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// An expansion already running gets the spinning refresh action back, or
			// refreshSpinning is set so onCreateOptionsMenu starts it.
			if (Audio539896_PlaylistManager.isExpanding(this)) {
				// the expand task is already running, so show the refresh
				// action state again
				this.updateRefreshMenu();
			}
		}

		// allow user to control receiver volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) this
				.findViewById(R.id.contentAdLayout);
		// The content ad is requested here and again in onDelayedAdLoad.
		AdManager.loadContentAd(this, adLayout);

		final WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// The screen rotation at creation is recorded in initialRotation.
			this.initialRotation = display.getRotation();
		}

		// -1 means no palette colour yet, so the control colours come from the toolbar theme
		// attribute.
		this.applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final ProgressDialog progress;
		android.support.v7.app.AlertDialog.Builder builder;

		// These are managed dialogs: showDialog creates them once through this method,
		// onPrepareDialog refills them on each show, and removeDialog discards them so the next
		// show builds them afresh.
		switch (id) {
		case DialogIds.DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView because onPrepareDialog fills its fields
			// and onSaveInstanceState reads its scroll position.
			this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			builder = new android.support.v7.app.AlertDialog.Builder(this);
			return builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									// Both OK and cancel clear showingTrackInfo, so a later save
									// no longer records the dialog as open.
									Audio539896.this.showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							Audio539896.this.showingTrackInfo = false;
						}
					}).create();

		case DialogIds.DIALOG_GETTING_TRACK_INFO:
			progress = new ProgressDialog(this);
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					// Cancelling the progress dialog aborts the running lookup, forgets its item
					// so it is not restored, and removes the dialog; with no task running nothing
					// is done.
					if (Audio539896.this.pendingTrackInfoTask != null) {

						Audio539896.this.pendingTrackInfoTask.cancel(true);
						Audio539896.this.pendingTrackInfoTask = null;
						Audio539896.this.pendingTrackInfoItem = null;
						Audio539896.this
								.removeDialog(DialogIds.DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progress;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is shown permanently in the toolbar with its icon when enabled,
		// otherwise removed from the menu.
		if (this.showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {

			// physically remove from the menu, rather than just hiding
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. refreshSpinning is true when
		// updateRefreshMenu ran before the menu existed, so the spin starts now that the item is
		// available.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				this.updateRefreshMenu();
			}
		} else {

			// physically remove from the menu, rather than just hiding
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// The parent class handles its delayed ad first; then the content ad in this layout is
		// requested again.
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) this
				.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// The track-info lookup is cancelled and its item dropped, so nothing remains pending once
		// the activity is gone.
		if (this.pendingTrackInfoTask != null) {
			this.pendingTrackInfoTask.cancel(true);
			this.pendingTrackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

		// The service reference is dropped here; unbinding already happened in onStop.
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id;
		Intent intent;
		// Set for each entry handled here; entries left unhandled are passed to the parent class,
		// whose answer is returned.
		boolean handledMenuItem = false;

		id = item.getItemId();

		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handledMenuItem = true;
			break;

		case R.id.refresh:

			// save the list position before the playlist is expanded again
			this.savePlaybackState();
			this.expandPlaylist();

			this.getEventAction();
			this.getActivityTitleForAnalytics();

			handledMenuItem = true;
			break;

		case R.id.share:
			intent = null;
			String nowPlaying = "";

			// The service's now-playing text wins when it has a track; text equal to no_track is
			// skipped. A shareable URL is appended after a space, so a track with title and URL
			// gives listening_to formatted with the title, then a space and the URL.
			if (this.audioService != null && this.audioService.hasTrack()) {

				final String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(this.getString(R.string.no_track))) {

					nowPlaying = this.getString(R.string.listening_to, title);
				}

				final AudioItem nowPlayingItem = this.audioService
						.getCurrentItem();

				if (nowPlayingItem != null && nowPlayingItem.hasShareableUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + nowPlayingItem.url;
				}

			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {

				final AudioItem nowPlayingItem = this.playlist
						.getCurrentItem();

				nowPlaying = this.buildNowPlayingText(nowPlayingItem);
			}

			// With no text at all, the share message names ColorUtils' colour for
			// defaultTitleIndex instead.
			if (nowPlaying.length() == 0) {
				nowPlaying = this.getString(R.string.listening_to,
						ColorUtils.getColorName(this, this.defaultTitleIndex));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

			if (intent != null) {
				this.startActivity(intent);
			}
			handledMenuItem = true;
			break;

		case R.id.stop:

			if (this.audioService != null) {
				intent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			}
			handledMenuItem = true;
			break;

		case R.id.shuffle_mode_off:
			// Menu choices change shuffle without a toast, since the checked submenu entry already
			// shows the state.
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// The repeat entries change the mode only when a playlist exists; otherwise they fall
			// through to the parent class.
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handledMenuItem = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handledMenuItem = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handledMenuItem = true;
			}
			break;
		}

		if (handledMenuItem == false) {
			final boolean result = super.onOptionsItemSelected(item);
			if (result) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the visible row and the playback state whenever the activity leaves the
		// foreground.
		this.savePlaybackState();

		// retainingInstance is set only in onRetainCustomNonConfigurationInstance and cleared here
		// on each pause.
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		CharSequence contentText;

		// Runs before every show of a managed dialog, so the track-info view always reflects the
		// current trackInfo fields, including after recreation.
		switch (id) {
		case DialogIds.DIALOG_TRACK_INFO:
			if (this.showingTrackInfo && this.trackInfoView != null) {
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {

					// A missing or empty title is replaced by the track_has_no_title text rather
					// than left blank.
					contentText = this.trackInfoTitle;

					if (contentText == null || contentText.length() == 0) {

						contentText = this.getString(R.string.track_has_no_title);
					}

					textView.setText(contentText);
				}

				View heading;
				View line;

				heading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) follows
				// one rule: a null or empty value hides its heading, divider line and text;
				// otherwise all three are shown and the text is set.
				if (this.trackInfoArtist == null
						|| this.trackInfoArtist.length() == 0) {

					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				} else {

					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null
						|| this.trackInfoAlbum.length() == 0) {

					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				} else {

					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if (this.trackInfoYear == null
						|| this.trackInfoYear.length() == 0) {

					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				} else {

					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView
						.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null
						|| this.trackInfoDescription.length() == 0) {

					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				} else {

					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; before layout the content has no height and ScrollView would
							// clamp the position to 0.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0,
											Audio539896.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;

		case DialogIds.DIALOG_GETTING_TRACK_INFO:
			// Preparing the progress dialog is what starts the lookup, so a progress dialog
			// restored after recreation restarts it for the saved item.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {

				// For a live stream, metadata is fetched only when its URL differs from
				// lastMetadataHtml; asking again for the same stream shows the dialog with the
				// empty status, so only the title and description appear.
				if (item.source.isLiveStream()) {

					if (this.isNewMetadata(item.url)) {

						this.pendingTrackInfoItem = item;

						final InfoCallback listener = new InfoCallback() {
							@Override
							public void onLoaded(
									final ShoutcastStatus status) {
								// The URL is recorded before the dialog is shown so the next
								// request for the same stream counts as already loaded.
								Audio539896.this.lastMetadataHtml = item.url;
								Audio539896.this.showTrackInfoDialog(item,
										status);
							}
						};
						final MetadataLoader loader = new MetadataLoader(
								listener);
						this.pendingTrackInfoTask = loader;
						loader.execute(item.url);

					} else {

						this.showTrackInfoDialog(item,
								ShoutcastStatus.empty());
					}

				} else {

					this.pendingTrackInfoItem = item;

					// Results for files are handed to the handler, created on the main thread with
					// the activity, so the dialogs are changed on the UI thread whatever thread
					// delivers the callback.
					final InfoCallback listener = new InfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo result) {
							Audio539896.this.pendingTrackInfoTask = null;
							Audio539896.this.pendingTrackInfoItem = null;

							if (Audio539896.this.handler != null) {
								Audio539896.this.handler
										.post(new Runnable() {
											@Override
											public void run() {
												Audio539896.this
														.removeDialog(DialogIds.DIALOG_GETTING_TRACK_INFO);

												// A null result falls back to the item's own title
												// with empty artist, album and year; the stream
												// section is always empty for files.
												if (result != null) {
													Audio539896.this.trackInfoTitle = result.title;
													Audio539896.this.trackInfoAlbum = result.album;
													Audio539896.this.trackInfoArtist = result.artist;
													Audio539896.this.trackInfoYear = result.year;
												} else {
													Audio539896.this.trackInfoTitle = item.title;
													Audio539896.this.trackInfoAlbum = "";
													Audio539896.this.trackInfoArtist = "";
													Audio539896.this.trackInfoYear = "";
												}
												Audio539896.this.trackInfoShoutcast = "";
												Audio539896.this.trackInfoDescription = item.description;
												Audio539896.this.trackInfoScrollY = 0;
												Audio539896.this.showingTrackInfo = true;
												Audio539896.this.showDialog(DialogIds.DIALOG_TRACK_INFO);
											}
										});
							}
						}
					};

					// Asset tracks are read through a file descriptor; any other track is looked
					// up by URL with RemoteMetadataTask.
					if (item.isAsset()) {

						final AssetMetadataTask task = new AssetMetadataTask(
								listener);
						this.pendingTrackInfoTask = task;
						try {
							String filename = item.url;
							// The asset path is the folder plus the file name, for example folder
							// "audio" and url "a.mp3" give "audio/a.mp3"; a null or empty folder
							// leaves the url as is. Without a playlist Playlist.ASSET_FOLDER is
							// used.
							final String folder = this.playlist != null ? this.playlist.folder
									: Playlist.ASSET_FOLDER;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							final AssetFileDescriptor afd = this.getAssets()
									.openFd(filename);
							task.execute(afd);
						} catch (final IOException e) {
							e.printStackTrace();
							this.pendingTrackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio539896.this.removeDialog(DialogIds.DIALOG_GETTING_TRACK_INFO);
										Audio539896.this.trackInfoTitle = item.title;
										Audio539896.this.trackInfoAlbum = null;
										Audio539896.this.trackInfoArtist = null;
										Audio539896.this.trackInfoYear = null;
										Audio539896.this.trackInfoShoutcast = null;
										Audio539896.this.trackInfoDescription = item.description;
										Audio539896.this.showingTrackInfo = true;
										Audio539896.this.showDialog(DialogIds.DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {

						final RemoteMetadataTask task = new RemoteMetadataTask(
								listener);
						this.pendingTrackInfoTask = task;
						task.execute(item.url);
					}
				}

			} else {

				// Without an item there is nothing to look up, so the progress dialog is only
				// removed.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							Audio539896.this
									.removeDialog(DialogIds.DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem;
		MenuItem subItem;
		SubMenu subMenu;

		// Each time the menu is shown, the submenu entry matching the stored shuffle mode is
		// checked.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				subItem = subMenu
						.findItem(this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatModeSetting();
				int menuItemId;
				// The default label sits with OFF, so any other value checks the repeat-off entry.
				switch (repeatMode) {
				default:
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				}
				subItem = subMenu.findItem(menuItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults) {
		// Codes 1 to 3 come from setRingtoneWithPermission's storage-permission request and choose
		// the ringtone, notification or alarm type; the track is the one stored before asking.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.startSetRingtoneService(this.pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.startSetRingtoneService(this.pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.startSetRingtoneService(this.pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending action is cleared whatever the answer, so a denied request leaves no stale
		// track behind.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here: an EXPANDED status triggers a new
		// expansion, a SAVED status a reload with a one-day age limit, any other status nothing.
		if (this.playlistExpandable) {

			AdManager.refresh();

			final PlaylistStatus status = Audio539896_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload the saved playlist if it is older than a day
				final long maxAge = 1000 * 60 * 60 * 24;
				this.refreshPlaylistFromStorage(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item is written only while a lookup is pending; onCreate uses its presence to
		// restart the lookup.
		if (this.pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					this.pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html",
				this.lastMetadataHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				this.showingTrackInfo);
		// The scroll position is read live from the open dialog. When no dialog is shown the key
		// is not written, so onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scroll = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
				this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
				this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				this.refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction",
				this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences each time the activity starts.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// The two flags keep a second onStart from binding twice; onStop clears bindRequested
		// after unbinding. The START action goes with a fixed player type of 0.
		if (this.serviceBound == false && this.bindRequested == false) {
			this.bindRequested = true;

			final Intent intent = new Intent(
					"com.belletix.ringtonemobilelegend.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the player, with the same guard.
		if (this.cacheServiceBound == false && this.cacheBindRequested == false) {
			this.cacheBindRequested = true;
			this.bindService(new Intent(this, AudioCacheService.class),
					this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when absent; onStop unregisters them and sets
		// them to null so the next start registers fresh ones. Registration goes through
		// LocalBroadcastManager, so only broadcasts sent inside this process reach them.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					"com.belletix.ringtonemobilelegend.broadcast.STATE_CHANGED");
			filter.addAction("com.belletix.ringtonemobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belletix.ringtonemobilelegend.broadcast.POSITION_CHANGED");
			filter.addAction("com.belletix.ringtonemobilelegend.broadcast.TRACK_CHANGED");
			filter.addAction("com.belletix.ringtonemobilelegend.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Audio539896.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					"com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belletix.ringtonemobilelegend.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new Audio539896.SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					"com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Audio539896.PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Until the service connects this shows the no_track state; onServiceConnected refreshes
		// the controls again.
		this.refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only when the manager is neither saving nor expanding, so
		// the two writes do not overlap.
		if (this.playlistExpandable
				&& Audio539896_PlaylistManager.isSavingOrExpanding(this) == false) {

			this.savePlaylist();
		}

		// Cancelling lets CacheSyncTask's loop stop at its next isCancelled check and skips its
		// redraw.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinding is guarded by the request flags, since unbindService on a connection that was
		// never bound throws IllegalArgumentException.
		if (this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBindRequested) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The cached views are cleared so setTrackTitle and refreshPlayerControls look them up
		// again; a null seekBar also ends progressUpdater at its next tick.
		this.trackTitleView = null;
		this.seekBar = null;

		// Stops any refresh spin and clears refreshSpinning, so it does not restart when the menu
		// is next created.
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor,
			final int toolbarTitleColor) {
		// -1 means the palette gave no background colour; otherwise the control bar takes the
		// toolbar colour.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;

			final LinearLayout view = (LinearLayout) Audio539896.this
					.findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(this.toolbarColor);
			}
		}

		// The title colour may also be -1, in which case applyToolbarTheme falls back to the
		// theme's text colour.
		this.applyToolbarTheme(toolbarTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Sets the audio_main layout as the activity's content.
		this.setContentView(R.layout.audio_main);
	}

	// Overridden activity methods ---------------------------------- end

	// ItemClickListener methods ---------------------------------- start
	@Override
	public final void onItemClick(final int trackIndex) {
		// A negative index, such as RecyclerView.NO_POSITION (-1), cannot be played and is
		// ignored.
		if (trackIndex < 0) {
			return;
		}

		this.playTrack(trackIndex);

		this.getEventAction();
		this.getActivityTitleForAnalytics();
	}

	// ItemClickListener methods ---------------------------------- end

	// ContextMenuListener methods ---------------------------------- start
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu,
			final int trackIndex) {

		// No menu is built for an invalid index, so onContextItemSelected only sees indexes that
		// were valid when the menu was created.
		if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
			return;
		}

		// All entries share order 0, so they appear in the order they are added.
		final int order = 0;
		final AudioItem item = this.playlist.getItem(trackIndex);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(FirstGroupIndexes.TRACK_INFO, trackIndex, order,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs telephony as well; startSetRingtoneService checks this again
		// before setting a ringtone.
		if (this.allowRingtone && this.hasTelephony()) {
			menu.add(FirstGroupIndexes.PLAY_AS_RINGTONE, trackIndex,
					order, R.string.audio_context_menu_ringtone);
		}

		if (this.allowNotification) {
			menu.add(FirstGroupIndexes.PLAY_AS_NOTIFICATION_SOUND, trackIndex,
					order, R.string.audio_context_menu_notification_sound);
		}

		if (this.allowAlarm) {
			menu.add(FirstGroupIndexes.PLAY_AS_ALARM, trackIndex, order,
					R.string.audio_context_menu_alarm_sound);
		}

		if (this.allowShare) {
			menu.add(FirstGroupIndexes.SHARE, trackIndex, order,
					R.string.audio_context_menu_share);
		}
	}

	// ContextMenuListener methods ---------------------------------- end

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action;
			String nowPlayingText;

			// Broadcasts about a playlist other than this one, or arriving before the service is
			// bound, are dropped so this screen does not show another list's state.
			action = intent.getAction();

			if (Audio539896.this.isPlayingCurrentPlaylist() == false) {
				// just ignore the broadcast
				return;
			}

			if ("com.belletix.ringtonemobilelegend.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent
						.getStringExtra("com.belletix.ringtonemobilelegend.extra.STATE");
				intent.getIntExtra("com.belletix.ringtonemobilelegend.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an AudioService.PlaybackState name. valueOf throws on a
				// missing or unknown value.
				final AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);

				switch (state) {
				case Preparing:
					// Preparing shows the service's now-playing text, the pause button and a
					// zeroed position.
					if (Audio539896.this.audioService != null) {
						Audio539896.this.setTrackTitle(Audio539896.this.audioService
								.getNowPlayingText());
					}
					Audio539896.this.updatePlayPauseButtons(true);
					Audio539896.this.stopTitleBlink();
					if (Audio539896.this.seekBar != null) {
						Audio539896.this.seekBar.setProgress(0);
					}
					Audio539896.this.setCurrentTimeText("0:00");
					break;

				case Stopped:
					Audio539896.this.resetSeekBar();

					Audio539896.this.updatePlayPauseButtons(false);
					Audio539896.this.stopTitleBlink();

					// keep an error message that is already shown
					if (Audio539896.this.statusText != null
							&& Audio539896.this.statusText
									.equals(Audio539896.this
											.getString(R.string.no_track)) == false) {

						Audio539896.this.setTrackTitle("");
					}
					break;

				case Playing:
					// Re-reading the controls restarts the progress polling and sets the seek
					// bar's maximum to the new track's duration.
					Audio539896.this.refreshPlayerControls();

					Audio539896.this.updatePlayPauseButtons(true);
					Audio539896.this.stopTitleBlink();

					break;

				case Paused:
					Audio539896.this.updatePlayPauseButtons(false);
					Audio539896.this.startTitleBlink();
					break;

				default:
					break;
				}

				// Every state change redraws the list so row indicators follow the player.
				final RecyclerView.Adapter adapter = Audio539896.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.belletix.ringtonemobilelegend.broadcast.POSITION_CHANGED"
					.equals(action)) {

				if (Audio539896.this.seekBar == null) {
					return;
				}
				// The position is in milliseconds; TimeFormatter turns it into the shown time.
				final int currentPos = intent.getIntExtra(
						"com.belletix.ringtonemobilelegend.extra.SEEK_POSITION", 0);
				Audio539896.this.seekBar.setProgress(currentPos);
				Audio539896.this.setCurrentTimeText(TimeFormatter
						.format(currentPos));

			} else if ("com.belletix.ringtonemobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				nowPlayingText = intent
						.getStringExtra("com.belletix.ringtonemobilelegend.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the player is stopped, a non-empty text is
				// blanked unless no_track is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio539896.this.getString(R.string.no_track);
				} else {
					if (Audio539896.this.audioService != null
							&& Audio539896.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

						if (Audio539896.this.statusText != null
								&& Audio539896.this.statusText
										.equals(Audio539896.this
												.getString(R.string.no_track)) == false) {
							nowPlayingText = "";
						}
					}
				}
				Audio539896.this.setTrackTitle(nowPlayingText);

			} else if ("com.belletix.ringtonemobilelegend.broadcast.TRACK_CHANGED"
					.equals(action)) {

				// nothing to do here

			} else if ("com.belletix.ringtonemobilelegend.broadcast.ERROR".equals(action)) {

				// A null error message leaves the current title unchanged.
				nowPlayingText = intent
						.getStringExtra("com.belletix.ringtonemobilelegend.extra.ERROR_MESSAGE");
				if (nowPlayingText != null) {
					Audio539896.this.setTrackTitle(nowPlayingText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent)

		{
			final String action = intent.getAction();

			if (!"com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.belletix.ringtonemobilelegend.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent)

		{
			final String action = intent.getAction();

			final boolean isPlayingCurrentPlaylist;

			// Whether the service is playing this playlist, or has none, is decided before
			// this.playlist is replaced; afterwards isSameAs would compare against the new object.
			if ("com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				isPlayingCurrentPlaylist = Audio539896.this.audioService != null
						&& (Audio539896.this.audioService.getPlaylist() == null || Audio539896.this.audioService
								.getPlaylist()
								.isSameAs(Audio539896.this.playlist));

				// The stored shuffle and repeat settings are put on the loaded playlist, so they
				// win over whatever the file held.
				final Playlist.RepeatMode savedRepeatMode = Audio539896.this
						.getRepeatModeSetting();
				final Playlist.ShuffleMode savedShuffleMode = Audio539896.this
						.getShuffleModeSetting();

				final Playlist playlist = Audio539896_PlaylistManager
						.getLoadedPlaylist();

				if (playlist != null) {

					Audio539896.this.playlist = playlist;
					Audio539896.this.playlist.repeatMode = savedRepeatMode;
					Audio539896.this.playlist.shuffleMode = savedShuffleMode;
					// Carries the service's current track into the new playlist and gives it to
					// the service before the adapter is rebound.
					Audio539896.this.syncWithServicePlaylist(Audio539896.this.playlist);

					Audio539896.this.refreshAdapter();
					Audio539896.this.updateModeIndicators();
					// The loaded playlist, now with the stored modes, is written back through the
					// manager.
					Audio539896.this.savePlaylist();

					if (isPlayingCurrentPlaylist) {
						Audio539896.this.audioService.setPlaylist(Audio539896.this.playlist);
						Audio539896.this.audioService.currentTrackIndex = 0;
					}

					Audio539896.this.refreshPlayerControls();

					// A paused player gets its blinking time back after the list is replaced.
					if (Audio539896.this.audioService != null
							&& Audio539896.this.isPlayingCurrentPlaylist()
							&& Audio539896.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

						Audio539896.this.startTitleBlink();
					}
				}

			} else if ("com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// no stored playlist could be loaded, so expand it again

				Audio539896.this.expandPlaylist();

			} else if ("com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Handled like a load, except that nothing is saved here (the expand request
				// already asks the manager to save) and the refresh spin stops even when no
				// playlist came back.
				isPlayingCurrentPlaylist = Audio539896.this.audioService != null
						&& (Audio539896.this.audioService.getPlaylist() == null || Audio539896.this.audioService
								.getPlaylist()
								.isSameAs(Audio539896.this.playlist));

				final Playlist.RepeatMode savedRepeatMode = Audio539896.this
						.getRepeatModeSetting();
				final Playlist.ShuffleMode savedShuffleMode = Audio539896.this
						.getShuffleModeSetting();

				final Playlist playlist = Audio539896_PlaylistManager
						.getLoadedPlaylist();

				if (playlist != null) {

					Audio539896.this.playlist = playlist;
					Audio539896.this.playlist.repeatMode = savedRepeatMode;
					Audio539896.this.playlist.shuffleMode = savedShuffleMode;
					Audio539896.this.syncWithServicePlaylist(Audio539896.this.playlist);

					Audio539896.this.refreshAdapter();
					Audio539896.this.updateModeIndicators();

					if (isPlayingCurrentPlaylist) {
						Audio539896.this.audioService.setPlaylist(Audio539896.this.playlist);
						Audio539896.this.audioService.currentTrackIndex = 0;
					}
				}

				Audio539896.this.stopRefreshAnimation();

			} else if ("com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

				// nothing to do here

			} else if ("com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.broadcast.ERROR".equals(action)) {

				final String statusName = intent
						.getStringExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING needs action,
					// to stop the spin.
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);

					switch (status) {
					case ERROR_EXPANDING:
						Audio539896.this.stopRefreshAnimation();
						break;

					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent)

		{
		}
	}

	/**
	 * Reconciles the cache service's entries with the playlist on a background thread and returns,
	 * as a Boolean, whether any entry changed; onPostExecute then redraws the list. The activity
	 * field must be set before execute, as cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio539896 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			final Playlist playlist = this.activity.playlist;
			if (playlist != null && this.activity.audioCacheService != null) {

				// Read once per run: saving decides whether downloaded files stay pinned,
				// downloading whether queued items start.
				final boolean saveEnabled = ConnectionSettings.isCacheAllowed();
				final boolean downloadEnabled = ConnectionSettings.isDownloadAllowed();

				if (this.activity.audioService != null) {

					final boolean playingCurrentPlaylist = this.activity.playlist
							.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty AudioItem stands in as the
					// current item so matches always has an argument.
					final AudioItem current = playingCurrentPlaylist
							? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int trackCount = this.activity.playlist.size();

					// The loop checks isCancelled on each track so onStop's cancel ends it early.
					for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
						final AudioItem track = this.activity.playlist.getItem(index);
						if (track == null) {
							continue;
						}
						final String fromUri = track.url;
						final boolean isCurrent = track.matches(current);

						if (this.activity.audioCacheService.hasItem(fromUri)) {

							final CacheItem item = this.activity.audioCacheService.getCacheItem(fromUri);

							// A pinned entry keeps its pin only while saving is enabled and its
							// file still exists on disk.
							if (item.pinned) {
								// keep the saved file only while saving is
								// enabled and the file still exists
								if (!(saveEnabled && this.activity.isCachedFile(item.fileName))) {
									this.activity.audioCacheService.setItemFlag(fromUri, false);
									changed = true;
								}

							} else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
								// An unpinned downloaded entry is pinned when its file can be
								// kept, otherwise reset to NONE so it no longer counts as
								// downloaded.
								if (saveEnabled && this.activity.isCachedFile(item.fileName)) {
									this.activity.audioCacheService.setItemFlag(fromUri, true);
								} else {
									this.activity.audioCacheService.setItemStatus(fromUri,
											CacheItem.CacheItemState.NONE);
								}
								changed = true;
							}

							// state is the value read before any update earlier in this iteration.
							final CacheItem.CacheItemState state = item.state;

							// Queued entries start downloading only for remote, non-live tracks
							// and only while downloads are allowed.
							if (downloadEnabled && state == CacheItem.CacheItemState.QUEUED) {

								if (track.isRemote() && !track.source.isLiveStream()) {
									this.activity.audioCacheService.startDownload(track.url);
								}

							} else if ((state == CacheItem.CacheItemState.PLAYING
									|| state == CacheItem.CacheItemState.STREAMING)
									&& (!playingCurrentPlaylist || !isCurrent)) {

								// only the current track may be playing or streaming
								this.activity.audioCacheService.setItemStatus(fromUri,
										CacheItem.CacheItemState.STOPPED);
								changed = true;
							}
						}

						// the current track always gets the player's state
						if (playingCurrentPlaylist && isCurrent) {
							// Example: the current track with the player streaming becomes
							// STREAMING, with it playing a local file PLAYING, and with it paused
							// PAUSED; when it is neither playing nor paused its entry is left as
							// it is.
							final CacheItem.CacheItemState overridingState;
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									overridingState = CacheItem.CacheItemState.STREAMING;
								} else {
									overridingState = CacheItem.CacheItemState.PLAYING;
								}
							} else {
								if (!this.activity.audioService.isPaused()) {
									continue;
								}
								overridingState = CacheItem.CacheItemState.PAUSED;
							}
							this.activity.audioCacheService.setItemStatus(fromUri,
									overridingState);
							changed = true;
						}
					}

				} else {

					// Without a bound player only the pin reconciliation runs; any entry not
					// skipped by a continue counts as changed.
					final int trackCount = this.activity.playlist.size();
					for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
						final AudioItem track = this.activity.playlist.getItem(index);
						if (track == null) {
							continue;
						}
						final String fromUri = track.url;

						if (this.activity.audioCacheService.hasItem(fromUri)) {

							final CacheItem item = this.activity.audioCacheService.getCacheItem(fromUri);

							if (item.pinned) {
								if (saveEnabled && this.activity.isCachedFile(item.fileName)) {
									continue;
								}
								this.activity.audioCacheService.setItemFlag(fromUri, false);

							} else {
								if (item.state != CacheItem.CacheItemState.DOWNLOADED) {
									continue;
								}
								if (saveEnabled && this.activity.isCachedFile(item.fileName)) {
									this.activity.audioCacheService.setItemFlag(fromUri, true);
								} else {
									this.activity.audioCacheService.setItemStatus(fromUri,
											CacheItem.CacheItemState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object data) {
			// The raw AsyncTask returns Object, so the boxed Boolean from doInBackground is cast
			// back here.
			final Boolean changed = (Boolean) data;
			if (this.isCancelled() == false && changed
					&& this.activity.recyclerView != null) {

				final RecyclerView.Adapter adapter = this.activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static final class ActivityCodes {

		/**
		 * Request code for the system write-settings screen; the storage permission uses codes 1
		 * to 3, which come back through onRequestPermissionsResult instead.
		 */
		public static final int REQUEST_CANCEL_CONFIG_WRITE_SETTINGS_PERMISSION = 50;
	}

	private static final class DialogIds {
		/**
		 * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
		 */
		public static final int DIALOG_TRACK_INFO = 2;
		public static final int DIALOG_GETTING_TRACK_INFO = 3;

	}

	private static final class FirstGroupIndexes {
		/**
		 * Context menu group ids; groups 1 to 3 match the request codes passed to
		 * setRingtoneWithPermission, and groups 11 to 19 are handled as plain numbers in
		 * onContextItemSelected.
		 */
		public static final int PLAY_AS_RINGTONE = 1;
		public static final int PLAY_AS_NOTIFICATION_SOUND = 2;
		public static final int PLAY_AS_ALARM = 3;
		public static final int SHARE = 4;
		public static final int TRACK_INFO = 6;
	}

	private int toolbarColor;

	/**
	 * The text last given to setTrackTitle; it is compared against no_track to decide whether a
	 * new title may replace it.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when cacheConnection connects; cacheBindRequested keeps onStart from binding the cache
	 * service twice.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;

	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The running reconciliation task, started on each cache connection and cancelled in onStop.
	 */
	private Audio539896.CacheSyncTask cacheTask;

	/**
	 * The inflated track-info layout. The trackInfo* strings are the values onPrepareDialog shows,
	 * and they are saved and restored with the instance state.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item and task of a running track-info lookup; both are cleared once a result or failure
	 * arrives.
	 */
	AudioItem pendingTrackInfoItem;
	InfoTask pendingTrackInfoTask;
	/**
	 * The stream URL whose metadata was last loaded, compared by isNewMetadata.
	 */
	volatile String lastMetadataHtml;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded by the
	 * playlist manager.
	 */
	private boolean playlistExpandable;

	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * A reference to the {@link RecyclerView} in the layout.
	 */
	protected RecyclerView recyclerView;

	/**
	 * The {@link LinearLayoutManager} for this {@link RecyclerView}.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the menu exists or when the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spin was requested before the menu existed.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is open.
	 */
	boolean showingTrackInfo;

	/**
	 * May be replaced by the service's own instance in onServiceConnected or by the manager's
	 * loaded playlist in PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	private AudioCacheControl boundServiceHolder;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate fills it from ColorUtils.
	 */
	int defaultTitleIndex = -1;

	/**
	 * -1 means no ringtone action is waiting; both are set before a permission flow starts and
	 * cleared when it ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both colours are overwritten by applyToolbarTheme in onCreate before any control is tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound follows the connection callbacks; bindRequested records that bindService was
	 * called and must be matched by unbindService in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	/* blink state of the current-time text while paused */
	private boolean titleBlinkState = false;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * One helper shared by all instances, used for the parent-reachability check.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int initialRotation = -1;

	// track to play automatically, taken from the starting intent
	private int autoPlayTrackIndex = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder serviceBinder) {
			// The binder carries a reference to the service; the service is taken from it with
			// get().
			final ServiceBinder binder = (ServiceBinder) serviceBinder;

			Audio539896.this.audioService = (AudioService) binder.serviceRef
					.get();
			Audio539896.this.serviceBound = true;

			// The controls are refreshed first, so the seek bar, time and title show the player's
			// state as soon as it is known.
			Audio539896.this.refreshPlayerControls();

			if (Audio539896.this.audioService != null
					&& Audio539896.this.isPlayingCurrentPlaylist()
					&& Audio539896.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio539896.this.startTitleBlink();
			}

			if (Audio539896.this.playlist != null
					&& Audio539896.this.audioService != null) {

				// If the service has no playlist or an empty one, it takes this one without
				// starting; if it holds the same playlist, this activity adopts the service's
				// instance so both share one current index and state. A different playlist in the
				// service is left alone.
				final Playlist savedPlaylist = Audio539896.this.audioService
						.getPlaylist();
				if (savedPlaylist == null || savedPlaylist.size() == 0) {
					// the service has no playlist yet
					Audio539896.this.audioService
							.setPlaylist(Audio539896.this.playlist);
					Audio539896.this.audioService.currentTrackIndex = 0;
					Audio539896.this.audioService.setAutoStart(false);

				} else if (Audio539896.this.playlist.isSameAs(savedPlaylist)) {
					// use the service's playlist so both show the same state

					Audio539896.this.playlist = savedPlaylist;
					Audio539896.this.audioService.currentTrackIndex = 0;
					Audio539896.this.audioService.setAutoStart(false);

					final AudioListAdapter adapter = (AudioListAdapter) Audio539896.this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(savedPlaylist);
					}
				}

				// Autoplay waits for the service: a track requested by the starting intent plays
				// once, and the index is cleared so a later reconnect does not play it again.
				if (Audio539896.this.autoPlayTrackIndex >= 0) {
					Audio539896.this.playTrack(Audio539896.this.autoPlayTrackIndex);
					Audio539896.this.autoPlayTrackIndex = -1;
					Audio539896.this.autoPlayPending = false;
				} else if (Audio539896.this.autoPlayPending) {
					Audio539896.this.playTrack(0);
					Audio539896.this.autoPlayPending = false;
				}
			}

			// The indicators are redrawn from the stored settings once the service is known.
			Audio539896.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; the service reference is kept until onDestroy.
			Audio539896.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder serviceBinder) {
			final ServiceBinder binder = (ServiceBinder) serviceBinder;

			Audio539896.this.audioCacheService = (AudioCacheService) binder.serviceRef
					.get();
			Audio539896.this.cacheServiceBound = true;

			// The cache file "audio_cache.dat" is selected and "Audio539896_cache.dat" merged
			// before the sync task reads entries.
			Audio539896.this.audioCacheService.selectCache("audio_cache.dat");
			Audio539896.this.audioCacheService.mergeCache("Audio539896_cache.dat");

			// The cache entries are then reconciled with the playlist in the background.
			Audio539896.this.cacheTask = new Audio539896.CacheSyncTask();
			Audio539896.this.cacheTask.activity = Audio539896.this;
			Audio539896.this.cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			Audio539896.this.cacheServiceBound = false;
			Audio539896.this.boundServiceHolder = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; stopTitleBlink stops
	 * the timer and makes the text visible again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {

					if (Audio539896.this.currentTimeView != null) {
						if (Audio539896.this.titleBlinkState) {
							Audio539896.this.currentTimeView
									.setVisibility(View.VISIBLE);
						} else {
							Audio539896.this.currentTimeView
									.setVisibility(View.INVISIBLE);
						}

						Audio539896.this.titleBlinkState = !Audio539896.this.titleBlinkState;
					}
				}
			});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the player position while playing. It reschedules itself every 1000 ms through
			// the seek bar and stops when the player is no longer playing or the seek bar has been
			// cleared, as onStop does.
			if (Audio539896.this.audioService != null) {
				if (Audio539896.this.seekBar == null) {
					return;
				}

				final int currentMilliSecs = Audio539896.this.audioService
						.getPosition();
				// A position of -1 means none is known; the shown time is then 0:00, and
				// ProgressBar clamps the negative progress to its minimum.
				if (currentMilliSecs != -1) {
					Audio539896.this.seekBar.setProgress(currentMilliSecs);
					Audio539896.this.setCurrentTimeText(TimeFormatter
							.format(currentMilliSecs));
				} else {
					Audio539896.this.seekBar.setProgress(currentMilliSecs);
					Audio539896.this.setCurrentTimeText("0:00");
				}
				if (Audio539896.this.audioService.isPlaying()) {
					Audio539896.this.seekBar.postDelayed(
							Audio539896.this.progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text. Example: title "Song", artist "Ann", album "Live" gives "Song (Ann,
	 * Live)", then a space and the URL when the item has a shareable one. Without a title only the
	 * URL is used, and an item with neither leaves an empty string. The result is always formatted
	 * into listening_to, so even an empty string comes back wrapped.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean haveArtist = (artist != null && artist.length() > 0) ? true : false;
				final boolean haveAlbum = (album != null && album.length() > 0) ? true : false;
				final boolean haveYear = (year != null && year.length() > 0) ? true : false;
				if (haveArtist || haveAlbum || haveYear) {

					title = title + " (";

					if (haveArtist) {
						title = title + artist;
						if (haveAlbum) {
							title = title + ", " + album;
						}
						if (haveYear) {
							title = title + ", " + year;
						}
					} else if (haveAlbum) {
						title = title + album;
						if (haveYear) {
							title = title + ", " + year;
						}
					} else if (haveYear) {
						title = title + year;
					}

					title = title + ")";
				}
				nowPlaying = title;

				if (item.hasShareableUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.url;
				}

			} else {
				final String uri = item.url;

				if (uri != null && uri.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		nowPlaying = this.getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 (M) changing system settings needs no runtime grant, so true is returned.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void expandPlaylist() {

		// The manager's EXPAND action; the result comes back as a PLAYLIST_EXPANDED or ERROR
		// broadcast.
		final Intent intent = new Intent(
				"com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio539896_PlaylistManager.class);

		// The playlist to expand is handed over through a static setter before the intent starts,
		// because only resource ids and the file name travel as extras.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio539896/playlist_981490_495624_539896";
		builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleModeSetting();
		builder.repeatMode = this.getRepeatModeSetting();
		builder.id = this.getClass().getName();
		Audio539896_PlaylistManager.setPendingPlaylist(builder
				.build());

		intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio539896_track_files);
		intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio539896_track_titles);
		intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio539896_track_descriptions);
		intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio539896_track_types);
		intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME",
				"Audio539896_playlist.json");
		// Asks the manager to save after expanding, which is why the EXPANDED handler does not
		// save again.
		intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		// Starts the refresh spin, or records it until the menu exists.
		this.updateRefreshMenu();
	}

	private static String getEventAction() {
		// Gives "audio_event".
		final String eventAction = ("Audio".toLowerCase()) + "_event";
		return eventAction;
	}

	private String getTypeLabel(final int ringtoneType) {
		final int labelId;
		// Only the three RingtoneManager types have a label; any other value throws
		// IllegalArgumentException. The callers pass only those three constants.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return this.getString(labelId);
	}

	private SharedPreferences getPrefs() {
		// A preference file of its own for the REPEAT_MODE and PLAYLIST_MODE settings, apart from
		// getPreferences, which holds the list position and playback state.
		return this.getSharedPreferences(
				"com.belletix.ringtonemobilelegend.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatModeSetting() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getPrefs();

		if (prefs != null) {
			// An absent setting defaults to OFF. valueOf throws for an unknown stored name and
			// never returns null, so the fallbacks below apply only when prefs is null.
			final String repeatString = prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatString);
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleModeSetting() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = this.getPrefs();

		if (prefs != null) {
			// Same pattern as repeat: SEQUENTIAL when nothing is stored, the playlist or service
			// mode only when prefs is null.
			final String shuffleModeString = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as having telephony; PHONE_TYPE_NONE,
		// as on a Wi-Fi-only tablet, gives false.
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void applyToolbarTheme(final int toolbarTitleColor) {
		int toolbarTheme;

		// -1 means no palette colour: the active colour is then the text colour of the
		// toolbar_theme attribute, when that attribute resolves.
		if (toolbarTitleColor == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.activeColor = toolbarTitleColor;
		}
		// The inactive colour starts equal to the active one and is replaced by the theme's
		// secondary text colour when the theme resolves.
		this.inactiveColor = this.activeColor;

		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
		}

		ImageView view;

		view = (ImageView) this.findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) this.findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.activeColor);
		}

		view = (ImageView) this.findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) this.findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The mode indicators start in the inactive colour; updateShuffleIndicator and
		// updateRepeatIndicator then tint them according to the mode.
		view = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.activeColor);
		}
	}

	private void refreshAdapter() {

		if (this.recyclerView == null) {
			return;
		}

		// The adapter is created once with the row layout; later calls only swap its playlist,
		// which keeps the recycler's views.
		if (this.recyclerView.getAdapter() == null) {
			final AudioListAdapter adapter = new AudioListAdapter(
					this, this, this, this.playlist,
					R.layout.audio_list_row_audio539896);
			this.recyclerView.setAdapter(adapter);

		} else {
			final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row that savePlaybackState stored, or row 0.
			final int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		Playlist savedPlaylist;

		// Autoplay runs here only when the service is already bound; otherwise onServiceConnected
		// handles it. The track plays when the player is stopped, or paused on another playlist; a
		// player busy with this playlist is left alone.
		if (this.playlist != null && this.audioService != null) {

			if (this.autoPlayTrackIndex >= 0) {

				final int trackIndex = this.autoPlayTrackIndex;

				savedPlaylist = this.audioService.getPlaylist();
				final boolean playingCurrentPlaylist = this.playlist
						.isSameAs(savedPlaylist);
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && playingCurrentPlaylist == false)) {
					this.playTrack(trackIndex);
				}
				// The requested index is cleared even when nothing played, so it is used at most
				// once.
				this.autoPlayTrackIndex = -1;

			} else {

				if (!this.autoPlayPending) {
					return;
				}

				final int trackIndex = 0;

				savedPlaylist = this.audioService.getPlaylist();
				final boolean playingCurrentPlaylist = this.playlist
						.isSameAs(savedPlaylist);
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && playingCurrentPlaylist == false)) {
					this.playTrack(trackIndex);
				}
			}

			this.autoPlayPending = false;
		}
	}

	private void refreshPlayerControls() {

		// The seek bar is looked up again on each call, because onStop clears the cached one.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null
					&& this.isPlayingCurrentPlaylist()) {

				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is taken from the service only when no view is cached yet, no
					// status is set, or no_track is shown, so other text already shown stays.
					if (this.trackTitleView == null || this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track))) {

						this.setTrackTitle(this.audioService
								.getNowPlayingText());
					}

					int millis;
					millis = this.audioService.getPosition();
					if (millis != -1) {
						this.seekBar.setProgress(millis);
						this.setCurrentTimeText(TimeFormatter
								.format(millis));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					millis = this.audioService.getDuration();
					if (millis != -1) {
						this.setTotalTimeText(TimeFormatter.format(millis));
					} else {
						this.setTotalTimeText("0:00");
					}

					// The one-second polling starts only while playing; progressUpdater
					// reschedules itself from there.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(
									final SeekBar seekBar,
									final int progress,
									final boolean fromUser) {
								// Only user drags seek the player. Programmatic setProgress calls
								// from the polling report fromUser false, so they cause no seek
								// back into the service.
								if (fromUser
										&& Audio539896.this.audioService != null) {
									if (Audio539896.this.isPlayingCurrentPlaylist()) {
										Audio539896.this.audioService
												.seekTo(progress);
									}
									Audio539896.this
											.setCurrentTimeText(TimeFormatter
													.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(
									final SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(
									final SeekBar seekBar) {
							}
						});

				// With this playlist active the buttons follow the player; otherwise everything
				// resets to the no_track state.
				this.updatePlayPauseButtons(this.audioService.isPlaying());

			} else {

				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");

				this.setTrackTitle(this.getString(R.string.no_track));

				this.stopTitleBlink();

				final RecyclerView.Adapter adapter = this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void refreshPlaylistFromStorage(final long maxAge) {

		// The manager's LOAD action; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the
		// latter triggers an expansion.
		final Intent intent = new Intent(
				"com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.action.LOAD",
				null, this, Audio539896_PlaylistManager.class);
		intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME",
				"Audio539896_playlist.json");
		intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		this.startService(intent);
	}

	private void updateModeIndicators() {
		// Both indicators are drawn from the stored settings, not from the playlist.
		this.updateShuffleIndicator(this.getShuffleModeSetting());
		this.updateRepeatIndicator(this.getRepeatModeSetting());
	}

	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			// When the service holds a playlist that is not equal to the current local one but is
			// the same as the new one, its current track is carried over. The service index is
			// used if it still points at the playing item; otherwise the new playlist is searched
			// by item, then by URL. Example: the playing item found at position 5 sets index 5;
			// when it is not found, -1 fails isValidIndex and the current index is left as it is.
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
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
				// The new playlist also takes the player's playback state, so rows show playing or
				// paused.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// In every case the service ends up holding the new playlist.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.currentTrackIndex = 0;
		}
	}

	private boolean isCachedFile(final String fileName) {
		// A cached file counts only with a bound cache service, a non-empty name and a file that
		// exists at the service's path for it.
		return this.audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(this.audioCacheService.getItemPath(fileName)).exists();
	}

	private void savePlaybackState() {
		if (this.layoutManager != null) {
			final int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			int newIndex;
			// -1 means no row is fully visible, for example with an empty list, so 0 is stored.
			if (firstVisibleItem == -1) {
				newIndex = 0;
			} else {

				newIndex = firstVisibleItem;
			}

			final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", newIndex);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playbackState.name());
						editor.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {

		final Intent intent = new Intent(
				"com.belletix.ringtonemobilelegend.Audio539896.PlaylistManager.action.SAVE",
				null, this, Audio539896_PlaylistManager.class);
		intent.putExtra("com.belletix.ringtonemobilelegend.PlaylistManager.extra.FILENAME",
				"Audio539896_playlist.json");
		// The playlist is handed to the manager through its static setter, as in expandPlaylist,
		// before the SAVE intent starts.
		Audio539896_PlaylistManager.setPendingPlaylist(this.playlist);
		this.startService(intent);
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		// The time text is reset even when no seek bar exists.
		this.setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			// The view is looked up once and cached; onStop does not clear this one.
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode newMode,
			final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = newMode;
			// Turning shuffle on reshuffles the local playlist at once.
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist savedPlaylist;
		if (this.audioService != null) {
			savedPlaylist = this.audioService.getPlaylist();
		} else {
			savedPlaylist = null;
		}
		// The service's playlist also takes the mode, but is shuffled only when its order differs
		// from the local one. When both are the same instance, as after onServiceConnected adopts
		// it, the shuffle above already applied and a second one is avoided.
		if (savedPlaylist != null) {
			savedPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean samePlaylist;
				if (this.playlist != null) {
					samePlaylist = savedPlaylist.hasSameOrderAs(this.playlist);
				} else {
					samePlaylist = false;
				}
				if (samePlaylist == false) {
					savedPlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(newMode);

		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored by enum name, which getShuffleModeSetting reads back with
				// valueOf.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		final ImageButton imageView = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {

			int tintColor;

			// SEQUENTIAL resets the icon and tints it with the inactive colour; SHUFFLE keeps the
			// current icon and tints it with the active one.
			switch (playlistMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				tintColor = this.inactiveColor;
				break;
			case SHUFFLE:
				tintColor = this.activeColor;
				break;
			default:
				imageView.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
		// The mode goes to the service and the local playlist, then the indicator and preferences.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(newMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = newMode;
		}

		this.updateRepeatIndicator(newMode);

		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (imageView != null) {

			int tintColor;

			// OFF uses the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in
			// the active colour, and ALL_TRACKS the repeat icon in the active colour.
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				tintColor = this.inactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tintColor = this.activeColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				tintColor = this.activeColor;
				break;
			default:
				imageView.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtoneWithPermission(final int requestCode,
			final int trackIndex) {

		// The action is recorded first because the permission answer arrives later, in
		// onRequestPermissionsResult or through the rationale dialog.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		final int permissionState = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final boolean needsPermission = permissionState != PackageManager.PERMISSION_GRANTED;
		// Storage access is needed before setting a sound. When it is missing, either a rationale
		// dialog asks first or the system request starts at once, with codes 1 to 3 as request
		// codes.
		if (needsPermission) {
			String permissionToRequest;
			permissionToRequest = Manifest.permission.WRITE_EXTERNAL_STORAGE;

			final boolean shouldShowRationale = ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							permissionToRequest);
			if (shouldShowRationale) {
				this.showConfirmDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog,
									final int whichButton) {
								switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									// The positive button asks with the stored pendingRequestCode,
									// so the answer is routed by type in
									// onRequestPermissionsResult.
									ActivityCompat
											.requestPermissions(
													Audio539896.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													Audio539896.this.pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio539896.this.pendingRequestCode = -1;
									Audio539896.this.pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									final DialogInterface dialog) {
								Audio539896.this.pendingRequestCode = -1;
								Audio539896.this.pendingTrackIndex = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { permissionToRequest }, requestCode);
			}
		} else {

			// With permission already granted, the code picks the sound type directly and the
			// pending action is cleared afterwards.
			switch (requestCode) {
			case 1:
				this.startSetRingtoneService(this.pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				this.startSetRingtoneService(this.pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				this.startSetRingtoneService(this.pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode,
			final int trackIndex) {

		// Stored so onActivityResult can resume once the user returns from the settings screen.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							final DialogInterface dialog,
							final int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Opens the system screen where the user allows this app to change
							// system settings; the package URI limits it to this app.
							final Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.belletix.ringtonemobilelegend"));
							Audio539896.this.startActivityForResult(intent,
									ActivityCodes.REQUEST_CANCEL_CONFIG_WRITE_SETTINGS_PERMISSION);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio539896.this.pendingRequestCode = -1;
							Audio539896.this.pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							final DialogInterface dialog) {
						Audio539896.this.pendingRequestCode = -1;
						Audio539896.this.pendingTrackIndex = -1;
					}
				});
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so later comparisons still see the
	 * current text.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener buttonClickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button code; cancelling
		// by back or an outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void showTrackInfo(final AudioItem item,
			final ShoutcastStatus status) {
		// With a status, the title gains two line breaks and the stream title, and the stream
		// section lists online state, current and unique listeners, peak, maximum and bitrate on
		// separate lines. Without one, only the item title is shown and the section is empty.
		if (status != null && status != ShoutcastStatus.empty()) {
			final String lineSeparator = System.getProperty("line.separator");

			if (status.getStreamTitle().length() > 0) {
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getStreamTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			String formatted = this.getString(status.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			formatted = formatted + lineSeparator;
			formatted = formatted + this.getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
			formatted = formatted + lineSeparator;
			formatted = formatted + this.getString(R.string.metadata_peak_listeners, status.peakListeners);
			formatted = formatted + lineSeparator;
			formatted = formatted + this.getString(R.string.metadata_max_listeners, status.maxListeners);
			formatted = formatted + lineSeparator;
			formatted = formatted + this.getString(R.string.metadata_bitrate, status.bitrate);
			this.trackInfoShoutcast = formatted;
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Streams carry no artist, album or year here, so those sections are hidden.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private boolean isNewMetadata(final String url) {
		// Only a non-null URL that differs from the last loaded one counts as new; a null URL
		// returns false.
		if (url != null) {
			if (url.equals(this.lastMetadataHtml) == false) {
				return true;
			}
		}
		return false;
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound, a playlist exists, and the service holds the same
		// playlist; most UI updates depend on this.
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Forgets the running track-info task and its item, as the result listeners do.
	 */
	void dismissLoadingState() {
		this.pendingTrackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	/**
	 * A newly filled track-info dialog starts at the top.
	 */
	void resetTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is filled by onPrepareDialog, so there is nothing to refresh here.
	 */
	void refreshTrackInfoUi() {
	}

	void showTrackInfoDialog(final AudioItem item, final ShoutcastStatus result) {
		// The pending state is cleared at once, before the UI work is posted to the main thread.
		this.pendingTrackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (this.handler != null) {

			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, and the
					// scroll starts at the top.
					Audio539896.this.removeDialog(DialogIds.DIALOG_GETTING_TRACK_INFO);

					Audio539896.this.showTrackInfo(item, result);

					Audio539896.this.trackInfoScrollY = 0;
					Audio539896.this.showingTrackInfo = true;
					Audio539896.this.showDialog(DialogIds.DIALOG_TRACK_INFO);
					Audio539896.this.isNewMetadata(item.url);
				}
			});

		}
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick mode changes replace its text instead of queueing
			// several toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void startSetRingtoneService(final int trackIndex,
			final int ringtoneType) {

		Intent intent;

		final String state = Environment.getExternalStorageState();
		// Checks run in order: external storage mounted, a playlist, a valid item, not a live
		// stream, and telephony for the ringtone type. Each failure shows a toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = null;
			if (this.playlist.isValidIndex(trackIndex)) {
				item = this.playlist.getItem(trackIndex);
			}
			if (item == null) {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;

			} else if (item.source.isLiveStream()) {

				Toast.makeText(this,
						this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}

			if (this.hasTelephony() == false
					&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {

				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}

			// The item, its folder and the type go to SetRingtoneService; its RINGTONE_SET or
			// ERROR broadcast reaches SetRingtoneReceiver.
			intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
			intent.putExtra("com.belletix.ringtonemobilelegend.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			this.startService(intent);

		} else {

			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void startTitleBlink() {
		// Starts the timer that makes blinkController flip the current-time text.
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	// shows the refresh progress in the action bar
	private void updateRefreshMenu() {
		boolean pending;
		// Expands the refresh item's action view as the spin; without a menu item, refreshSpinning
		// is set so onCreateOptionsMenu starts it later.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			// the menu is not ready yet, start when it is created
			pending = true;
		}
		this.refreshSpinning = pending;
	}

	private void stopRefreshAnimation() {
		// Collapses the action view when the item exists and clears the pending flag either way.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshSpinning = false;
	}

	private void stopTitleBlink() {
		// Only stops when the time view is known, and leaves it visible so it does not stay hidden
		// mid-blink.
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void playTrack(final int trackIndex) {

		// The local cursor moves even when the service is not bound.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		// The item is taken from the adapter; without it, or without a service, nothing is sent.
		final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView
				.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.currentTrackIndex = 0;
			this.audioService.setAutoStart(false);

			final Intent intent = new Intent(
					this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			// The service receives the playlist and the TRACK_INDEX of the track to start.
			intent.putExtra("com.belletix.ringtonemobilelegend.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);

			// Clearing the cached title view makes the next setTrackTitle look it up again.
			this.trackTitleView = null;

			// If the service is not bound yet, the play intent is also used to bind, and
			// onServiceConnected refreshes the controls; otherwise they are refreshed here.
			if (this.serviceBound == false) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlayerControls();
			}
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The pause button shows only while playing this activity's playlist; exactly one of the
		// two buttons is visible.
		final boolean playing = isPlaying && this.isPlayingCurrentPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
