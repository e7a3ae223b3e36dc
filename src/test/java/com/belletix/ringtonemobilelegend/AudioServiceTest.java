/*
 * Runs AudioService directly, with ShadowMediaPlayer given a duration for two asset tones and one
 * remote url. Every local broadcast of the listed kinds is written into heard as a short line made
 * of the action's suffix and its extras, so a test can compare the whole sequence. One test plays,
 * seeks, pauses, skips, repeats and stops through a two-track playlist. The other has the service
 * fetch a saved playlist through Audio539889_PlaylistManager before it plays.
 */
package com.belletix.ringtonemobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.belletix.ringtonemobilelegend.";
    private static final String REMOTE = "https://tones.invalid/e4.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    private AudioService service;

    /** The host's decoder is announced: each asset by its range in the package, the remote track by its url. */
    @Before
    public void setUp() throws Exception {
        // Data sources built from a file descriptor are named "asset@" plus the start offset. Each
        // asset packed in the APK therefore gets its own key, which matches the keys registered
        // below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[]{"tones/c4.ogg", "tones/e4.ogg"}) {
            AssetFileDescriptor fd = app.getAssets().openFd(asset);
            // Each asset lasts 1500 ms and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()), new MediaInfo(1500, 0));
            fd.close();
        }
        // The remote track lasts 2000 ms, which later tells the two tracks apart by duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removes P and "broadcast." (10 characters), so the line starts with the bare
                // action, such as STATE_CHANGED.
                String line = intent.getAction().substring(P.length() + 10);
                for (String key : intent.getExtras() == null ? new String[0] : intent.getExtras().keySet().toArray(new String[0])) {
                    // Extra names lose P and "extra." (6 characters), and keys ending in
                    // PLAYER_TYPE are skipped. For example, a state extra with the value Playing
                    // adds " STATE=Playing".
                    if (!key.endsWith("PLAYER_TYPE")) line += " " + key.substring(P.length() + 6) + "=" + intent.getExtras().get(key);
                }
                heard.add(line);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private void start(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Idling runs the work the command posted, such as preparation and the local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSkipsAndSeeksATwoTrackList() {
        Playlist list = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"c4.ogg", REMOTE},
                new String[]{"C4", "E4"}, null, new String[]{"asset", "remote"}).build();
        service.setPlaylist(list);
        start(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0));
        assertTrue(service.isPlaying() && service.hasTrack());
        assertEquals(1500, service.getDuration());
        service.seekTo(700);
        // The seek is posted, so the looper is idled before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(700, service.getPosition());
        start(new Intent(service.getPauseAction()));
        start(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0));
        // Next moves to the remote track, which reports streaming and the 2000 ms duration.
        start(new Intent(service.getNextAction()));
        assertTrue(service.isStreaming());
        assertEquals(2000, service.getDuration());
        // At the end of the last track the list repeats from its first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Advancing the clock by 2000 ms plays the remote track to its end. With ALL_TRACKS set,
        // the list returns to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, list.getCurrentIndex());
        start(new Intent(service.getStopAction()));

        // Each track start sends its now-playing text, TRACK_CHANGED, Preparing and Playing, in
        // that order. Stop sends the no_track text and then Stopped.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED NOW_PLAYING_TEXT=C4", "TRACK_CHANGED",
                "STATE_CHANGED STATE=Preparing", "STATE_CHANGED STATE=Playing", "POSITION_CHANGED SEEK_POSITION=700",
                "STATE_CHANGED STATE=Paused", "STATE_CHANGED STATE=Playing",
                "NOW_PLAYING_TEXT_CHANGED NOW_PLAYING_TEXT=E4", "TRACK_CHANGED",
                "STATE_CHANGED STATE=Preparing", "STATE_CHANGED STATE=Playing",
                "NOW_PLAYING_TEXT_CHANGED NOW_PLAYING_TEXT=C4", "TRACK_CHANGED",
                "STATE_CHANGED STATE=Preparing", "STATE_CHANGED STATE=Playing",
                "NOW_PLAYING_TEXT_CHANGED NOW_PLAYING_TEXT=" + app.getString(R.string.no_track), "STATE_CHANGED STATE=Stopped"), heard);
        assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);
    }

    @Test
    public void downloadThenPlayLoadsTheListThroughItsManager() throws Exception {
        // The list is saved as a JSON file, and the manager's load intent names that file.
        Playlist saved = new Playlist.PlaylistBuilder(P + "Audio539889", "name").addTracks(new String[]{"c4.ogg", "e4.ogg"},
                new String[]{"C4", "E4"}, null, new String[]{"asset", "asset"}).build();
        new Playlist.PlaylistFile(saved).save(app, "Audio539889_playlist.json");
        Intent load = Audio539889_PlaylistManager.createLoadIntent(app, "Audio539889_playlist.json");
        // The play intent carries only the list id, the manager's action prefix and a
        // PendingIntent wrapping the load intent, so the service must have the list loaded before
        // it plays track 1.
        start(new Intent("com.belletix.ringtonemobilelegend.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio539889_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));

        // The host runs the manager with the intent the service sent.
        Intent sent = shadowOf(app).getNextStartedService();
        Audio539889_PlaylistManager manager = Robolectric.buildService(Audio539889_PlaylistManager.class).create().get();
        // onHandleIntent is called directly on the test thread, so the load finishes before the
        // looper is idled.
        manager.onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        // Track index 1 of the saved list is E4.
        assertEquals("E4", service.getNowPlayingText());
        assertTrue(saved.isEqualTo(service.getPlaylist()));
    }
}
