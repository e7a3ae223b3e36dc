/*
 * Runs each user-facing job of a playlist screen once for each of the six screens, opening every
 * screen through the launcher and driving it with ScreenHost. The covered jobs are the list rows,
 * playback controls and timing, seeking, shuffle and repeat, track info for assets, remote files
 * and live streams, setting ringtones behind permission dialogs, sharing, context-menu groups,
 * cache sync, rotation and auto-play. Each test has a fresh host and screen from open, and close
 * tears them down. Expected text comes from the screen's own resources, looked up by the screen's
 * class name.
 */
package com.belletix.ringtonemobilelegend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of a playlist screen, through the screen as the launcher opens it; ScreenHost plays the host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /** A screen, and whether its track info shows the file's artist, album and year (891, 892, 894, 898 blank them). */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The flag is true only for 539889 and 539896; tests compare tag-driven fields against ""
        // for the rest.
        return Arrays.asList(new Object[][]{
                {Audio539889.class, true},
                {Audio539891.class, false},
                {Audio539892.class, false},
                {Audio539894.class, false},
                {Audio539896.class, true},
                {Audio539898.class, false},
        });
    }

    private final Class<? extends Activity> type;
    private final boolean showsTags;
    /** 896 titles the track info of a file with the file's own title tag. */
    private final boolean titleFromTags;
    private ScreenHost host;
    private Activity screen;
    private Resources res;
    private String[] titles;

    public ScreenJobsTest(Class<? extends Activity> type, boolean showsTags) {
        this.type = type;
        this.showsTags = showsTags;
        // Derived from the class name rather than passed as a parameter, so only the 539896 screen
        // expects the title tag in its track info.
        this.titleFromTags = type.getSimpleName().equals("Audio539896");
    }

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        // The launcher row is the index of the screen's simple name in MainActivity.SCREENS.
        screen = host.open(Arrays.asList(MainActivity.SCREENS).indexOf(type.getSimpleName()));
        res = screen.getResources();
        titles = array("titles");
    }

    @After
    public void close() {
        host.close();
    }

    private int id(String name) {
        // Builds names such as "Audio539891_track_files"; getIdentifier returns 0 when no such
        // array exists.
        return res.getIdentifier(type.getSimpleName() + "_track_" + name, "array", screen.getPackageName());
    }

    private String[] array(String name) {
        return res.getStringArray(id(name));
    }

    private void tap(int row) {
        host.row(row).performClick();
        // Settles after the click so the player service and the screen's updates have run before
        // anything is asserted.
        host.settle();
    }

    private String str(int id, Object... args) {
        return screen.getString(id, args);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listShowsTheScreensTracks() {
        assertEquals(screen.getString(res.getIdentifier(type.getSimpleName() + "_activity_title", "string",
                screen.getPackageName())), ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        // The list shows every title in the resources, and each row's title and description come
        // from the same index.
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ScreenHost.text(host.row(i), R.id.row_title));
            assertEquals(array("descriptions")[i], ScreenHost.text(host.row(i), R.id.row_description));
        }
    }

    @Test
    public void tappedRowPlaysWithTitleAndTimes() {
        tap(1);
        assertEquals(titles[1], host.text(R.id.track_title));
        // Every track lasts DURATION, 5000 ms, so the total reads "0:05".
        assertEquals("0:05", host.text(R.id.time_total));
        host.play(2500);
        // After 2500 ms of play the current time shows "0:02", so the 2.5 seconds are rounded down
        // rather than up.
        assertEquals("0:02", host.text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playAndPauseWithBlinkingTime() {
        // Play with nothing selected starts the first track.
        host.click(R.id.play);
        assertTrue(host.player.isPlaying());
        assertEquals(titles[0], host.text(R.id.track_title));
        host.click(R.id.pause);
        assertTrue(host.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current-time view must change visibility between two 500 ms steps;
        // which state it begins in does not matter.
        host.play(500);
        int shown = time.getVisibility();
        host.play(500);
        assertNotEquals(shown, time.getVisibility());
        host.click(R.id.play);
        assertTrue(host.player.isPlaying());
        host.play(1500);
        // Once playing again, after 1500 ms the time is visible whatever state the blinking left
        // it in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void previousAndNext() {
        tap(0);
        host.click(R.id.next);
        assertEquals(titles[1], host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals(titles[0], host.text(R.id.track_title));
        assertTrue(host.player.isPlaying());
    }

    @Test
    public void stopFromTheMenu() {
        tap(0);
        host.play(1000);
        host.menu(R.id.stop);
        assertTrue(host.player.isStopped());
        // Stopping clears the track title and resets the time to 0:00.
        assertNotEquals(titles[0], host.text(R.id.track_title));
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarDragSeeks() {
        tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // x lies 75% of the way across the bar's track, between its paddings; on a 5000 ms track
        // that is about 3750 ms, and the check only asks for more than 3000.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down, move and up all carry the same timestamps and position, which the bar treats as a
        // single tap-drag to x.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        host.settle();
        assertTrue(bar.getProgress() > 3000);
        assertEquals(bar.getProgress(), host.player.getPosition());
        assertEquals(TimeFormatter.format(bar.getProgress()), host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsToast() {
        host.click(R.id.indicator_shuffle);
        assertEquals(str(R.string.audio_shuffle_is_on), toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getPlaylist().shuffleMode);
        host.click(R.id.indicator_shuffle);
        assertEquals(str(R.string.audio_shuffle_is_off), toast());
        // Toasts in the order the repeat button steps through the modes.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < 3; i++) {
            host.click(R.id.indicator_repeat);
            assertEquals(str(toasts[i]), toast());
            // Click i moves the mode to values()[(i + 1) % 3]: clicks 0, 1 and 2 give values()[1],
            // values()[2] and then values()[0], so the cycle starts and ends at values()[0].
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], host.player.getRepeatMode());
        }
    }

    @Test
    public void shuffleAndRepeatMenuItemsAreChecked() {
        host.menu(R.id.shuffle_mode_on);
        host.menu(R.id.repeat_mode_all);
        assertTrue(host.options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.options().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        // Choosing modes from the menu shows no toast, unlike the indicator buttons.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Opens the row's track info (context group 6): the dialog shows the title and the description. */
    private View info(int row, String title, String description) {
        host.contextItem(row, 6);
        Dialog dialog = ScreenHost.latestDialog();
        assertTrue(dialog.isShowing());
        // Exactly one dialog is showing, so opening the info must not leave a second dialog open.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        View view = dialog.findViewById(R.id.scrollview);
        assertEquals(title, ScreenHost.text(view, R.id.title_text));
        // Compared through shown, so the description must be visible and match.
        assertEquals(description, shown(view, R.id.description_text));
        return view;
    }

    /** The text of a track-info section, "" when the section is hidden. */
    private static String shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE ? ScreenHost.text(root, id) : "";
    }

    @Test
    public void trackInfoOfAnAssetReadsItsTags() throws Exception {
        String file = array("files")[0];
        // Tags are registered against the asset's "asset@offset" source, the same key the screen's
        // tag reader opens.
        host.tag(host.asset(file), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
        host.tag(host.asset(file), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        host.tag(host.asset(file), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        // Only the 539896 screen uses the title tag; the others keep the resource title.
        View view = info(0, titleFromTags ? "Tagged" : titles[0], array("descriptions")[0]);
        assertEquals(showsTags ? "Sine Band" : "", shown(view, R.id.artist_text));
        assertEquals(showsTags ? "2024" : "", shown(view, R.id.year_text));
        // No album tag was registered for the asset, so the album section is hidden on every
        // screen.
        assertEquals("", shown(view, R.id.album_text));
    }

    @Test
    public void trackInfoOfARemoteTrackReadsItsTags() {
        // The host is never contacted; the tag reader is fed by the shadow using the URL as its
        // key.
        String url = "https://tones.invalid/far.ogg";
        host.tag(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
        host.tag(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        View view = info(host.addTrack(url, "Far", AudioItem.Source.REMOTE), titleFromTags ? "Tagged" : "Far", "About Far");
        assertEquals(showsTags ? "Far Away" : "", shown(view, R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The assertions below pair 12 and 30 with current listeners, 40 with peak, 500 with
            // max and 128 with bitrate, and take everything after the sixth comma, "Band - Song,
            // live", as the song, keeping its own comma.
            byte[] page = "<html><body>12,1,40,500,30,128,Band - Song, live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The page is served at /7.html, while the track points at /stream on the same host;
            // the screen is expected to find the page from the stream URL.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            host.contextItem(host.addTrack(url, "Radio", AudioItem.Source.LIVE_STREAM), 6);
            View view = ScreenHost.latestDialog().findViewById(R.id.scrollview);
            // The song goes under the track title, with a blank line between them.
            assertEquals("Radio\n\nBand - Song, live", ScreenHost.text(view, R.id.title_text));
            String status = ScreenHost.text(view, R.id.shoutcast_text);
            for (String line : new String[]{str(R.string.metadata_status_online), str(R.string.metadata_current_listeners, 12, 30),
                    str(R.string.metadata_peak_listeners, 40), str(R.string.metadata_max_listeners, 500), str(R.string.metadata_bitrate, 128)}) {
                assertTrue(status, status.contains(line));
            }
        } finally {
            server.stop(0);
        }
    }

    /** The last SetRingtoneService start set the track as the default of that type: in the MediaStore with its flag. */
    private void assertSet(int type, String flag, int label) {
        List<Intent> started = host.handed(SetRingtoneService.class);
        // Checks the ringtone type extra of the last start handed to SetRingtoneService; 0 is
        // returned if the extra is missing.
        assertEquals(type, started.get(started.size() - 1).getIntExtra(ScreenHost.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(str(R.string.ringtone_set, titles[0], str(label)), toast());
        // The system default for that type must point to a MediaStore entry with the track's title
        // and with the matching IS_ flag set to 1.
        try (Cursor entry = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, type),
                new String[]{MediaStore.MediaColumns.TITLE, flag}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(titles[0], entry.getString(0));
            assertEquals(1, entry.getInt(1));
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        host.canWriteSettings(false);
        // With a rationale requested for storage, the screen shows a second explanation dialog
        // before asking for that permission.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.contextItem(0, 1);
        // The first dialog explains write-settings; accepting it opens the system settings screen
        // for a result.
        host.answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        host.canWriteSettings(true);
        // Write-settings is granted before the result arrives, so the screen moves on to the
        // storage rationale dialog answered next.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded in the shadow before the result callback, since the screen may
        // check the permission again.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, R.string.ringtone);
        // Both permissions are now held, so notification (group 2) and alarm (group 3) are set
        // with no dialogs at all.
        host.contextItem(0, 2);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, R.string.notification_sound);
        host.contextItem(0, 3);
        assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, R.string.alarm_sound);
    }

    @Test
    public void refusesLiveStreamsPhonelessRingtonesAndUnmountedStorage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 on a live stream is refused with a toast naming the notification sound.
        host.contextItem(host.addTrack("http://radio.invalid/live", "Radio", AudioItem.Source.LIVE_STREAM), 2);
        assertEquals(str(R.string.unable_to_set_live_stream, str(R.string.notification_sound)), toast());
        // With no phone, group 1 (ringtone) no longer appears in the context menu.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(host.contextGroups(0).contains(1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, setting the alarm (group 3) is refused with a toast.
        host.contextItem(0, 3);
        assertEquals(str(R.string.unable_to_set_no_external_storage, str(R.string.alarm_sound)), toast());
        // None of the three refusals reached SetRingtoneService.
        assertEquals(0, host.handed(SetRingtoneService.class).size());
    }

    @Test
    public void refusedPermissionsSetNothing() {
        host.canWriteSettings(false);
        host.contextItem(0, 1);
        // First refusal: declining the write-settings explanation.
        host.answer(DialogInterface.BUTTON_NEGATIVE);
        host.contextItem(0, 2);
        host.answer(DialogInterface.BUTTON_POSITIVE);
        // Second refusal: accepting the explanation but returning RESULT_CANCELED from the
        // settings screen.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.settle();
        host.canWriteSettings(true);
        // Third refusal: write-settings is allowed and no rationale is requested, so the screen
        // asks for storage straight away, and the answer is a denial.
        host.contextItem(0, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertEquals(0, host.handed(SetRingtoneService.class).size());
    }

    @Test
    public void sharesFromTheOptionsAndContextMenus() {
        tap(0);
        // The menu's share targets the playing track, and context group 4 shares the long-pressed
        // row.
        host.menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(str(R.string.listening_to, titles[0]), shared.getStringExtra(Intent.EXTRA_TEXT));
        host.contextItem(1, 4);
        assertEquals(str(R.string.listening_to, titles[1]), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private static TreeSet<Integer> groups(Integer... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    @Test
    public void contextMenuHasTheExtraGroupsWhereTheyApply() {
        tap(0);
        // Compared as sets, so order is ignored; the playing row adds 16, 17 and 18 to the groups
        // every row has.
        assertEquals(groups(6, 1, 2, 3, 4, 14, 16, 17, 18), new TreeSet<>(host.contextGroups(0)));
        assertEquals(groups(6, 1, 2, 3, 4, 14), new TreeSet<>(host.contextGroups(1)));
        String url = "https://tones.invalid/far.ogg";
        // The URL must be known to the fake decoder before the player can stream it.
        host.announce(url);
        int remote = host.addTrack(url, "Far", AudioItem.Source.REMOTE);
        // A remote track adds 11, 12, 13 and 19 to the common groups.
        assertEquals(groups(6, 1, 2, 3, 4, 11, 12, 13, 14, 19), new TreeSet<>(host.contextGroups(remote)));
        // Group 14 plays the row, here by streaming it; group 16 then pauses it.
        host.contextItem(remote, 14);
        assertTrue(host.player.isStreaming());
        assertEquals("Far", host.text(R.id.track_title));
        host.contextItem(remote, 16);
        assertTrue(host.player.isPaused());
    }

    /** On start the screen binds the cache service, whose connection runs the sync: a download whose file is gone is dropped. */
    @Test
    public void cacheSyncDropsADownloadWhoseFileIsGone() {
        String url = "https://tones.invalid/far.ogg";
        host.addTrack(url, "Far", AudioItem.Source.REMOTE);
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
        // Marks the URL as downloaded although no cached file exists for it.
        cache.setItemStatus(url, CacheItem.CacheItemState.DOWNLOADED);
        // Stop followed by restart runs onStart again, which binds the cache service and starts
        // the sync whose result is checked below.
        host.controller.stop().restart();
        host.settle();
        assertEquals(CacheItem.CacheItemState.NONE, cache.getCacheItem(url).state);
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheTitle() {
        tap(1);
        host.contextItem(0, 6);
        // recreate destroys the activity and builds a new one as a configuration change would, so
        // the screen reference is taken again from the host.
        host.controller.recreate();
        host.settle();
        screen = host.screen();
        Dialog dialog = ScreenHost.latestDialog();
        assertTrue(dialog.isShowing());
        // The restored info dialog belongs to the new activity, still shows row 0, and the title
        // bar still shows the playing row 1.
        assertEquals(screen, dialog.getOwnerActivity());
        assertEquals(titles[0], ScreenHost.text(dialog.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals(titles[1], host.text(R.id.track_title));
    }

    /** The screen's playlist manager is still loading, so a screen made now waits for its list. */
    private void listStillLoading() {
        // commit writes synchronously, so the status is in place before the next screen is built.
        host.app.getSharedPreferences(ScreenHost.P + type.getSimpleName() + ".PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
    }

    @Test
    public void rotationDuringAnAssetLookupWhileTheListLoadsReadsTheAsset() {
        // An executor that drops tasks leaves the info dialog's asset lookup unfinished; the
        // normal executor is restored before the rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        host.contextItem(0, 6);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        listStillLoading();
        host.controller.recreate();
        host.settle();
        Dialog dialog = ScreenHost.latestDialog();
        assertTrue(dialog.isShowing());
        // After the rotation the dialog still shows row 0's title, so the lookup was done again
        // for the new screen even though its list was still loading.
        assertEquals(titles[0], ScreenHost.text(dialog.findViewById(R.id.scrollview), R.id.title_text));
    }

    /** A launch that asks for a track plays it once the list arrives from the manager. */
    @Test
    public void autoPlayTrackPlaysWhenTheListArrives() throws Exception {
        // The screen opened by the setup is torn down before a new one is built with the
        // AutoPlayTrack extra.
        host.controller.pause().stop().destroy();
        listStillLoading();
        host.controller = Robolectric.buildActivity(type, new Intent(screen, type).putExtra("AutoPlayTrack", 1)).setup();
        host.settle();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen).addTracksFromResources(screen,
                id("files"), id("titles"), id("descriptions"), id("types"));
        // The id is set to the screen class's full name, so the saved list identifies itself as
        // belonging to this screen.
        builder.id = type.getName();
        new Playlist.PlaylistFile(builder.build()).save(screen, "list.json");
        // An explicit start aimed at the screen's manager class, named as the class name plus
        // "_PlaylistManager"; settle then runs the load and delivers the list to the waiting
        // screen.
        screen.startService(new Intent(ScreenHost.P + type.getSimpleName() + ".PlaylistManager.action.LOAD")
                .setClassName(screen, type.getName() + "_PlaylistManager")
                .putExtra(ScreenHost.P + "PlaylistManager.extra.FILENAME", "list.json"));
        host.settle();
        assertTrue(host.player.isPlaying());
        // Track 1, as AutoPlayTrack asked for, is playing once the list arrives.
        assertEquals(titles[1], host.text(R.id.track_title));
    }

    @Test
    public void upReturnsToTheLauncher() {
        ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
        // The up arrow must be enabled before tapping home means anything.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up restarts the launcher with FLAG_ACTIVITY_CLEAR_TOP, so the screens above it in the
        // task are cleared.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
