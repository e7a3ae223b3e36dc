/*
 * Drives each screen's playlist manager directly, without a screen, and checks the broadcasts it
 * sends, the playlist it leaves in its static slot and the status it writes to shared preferences.
 * Each test builds the manager service under Robolectric, registers a local receiver that records
 * every broadcast as "NAME STATUS" in the shared heard list, then hands intents straight to
 * onHandleIntent through handle. The main test seeds a list, expands it from the screen's resource
 * arrays with saving turned on, clears the slot and loads the saved file back. The other tests
 * cover a cancel that comes before an expand, a missing file and a stale file.
 */
package com.belletix.ringtonemobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix of every action, broadcast and extra name; X is the prefix all the managers
     * share for their extras.
     */
    private static final String P = "com.belletix.ringtonemobilelegend.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * SCREENS, MANAGERS, SET and GET run in parallel: index m in each refers to the same screen,
     * so the four lists must keep the same order and length.
     */
    private static final String[] SCREENS = {"539889", "539891", "539892", "539894", "539896", "539898"};
    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(
            Audio539889_PlaylistManager.class, Audio539891_PlaylistManager.class, Audio539892_PlaylistManager.class,
            Audio539894_PlaylistManager.class, Audio539896_PlaylistManager.class, Audio539898_PlaylistManager.class);
    /** Each manager's static list, as its screen hands it over and reads it back. */
    private static final List<Consumer<Playlist>> SET = Arrays.asList(
            Audio539889_PlaylistManager::setPendingPlaylist, Audio539891_PlaylistManager::setCurrentPlaylist,
            Audio539892_PlaylistManager::setLoadedPlaylist, Audio539894_PlaylistManager::setCurrentPlaylist,
            Audio539896_PlaylistManager::setPendingPlaylist, Audio539898_PlaylistManager::setCurrentPlaylist);
    /**
     * Read side of the same slots; for 539889 and 539896 the getter has a different name from the
     * setter, but the test relies on each pair reaching one shared field.
     */
    private static final List<Supplier<Playlist>> GET = Arrays.asList(
            Audio539889_PlaylistManager::getLastPlaylist, Audio539891_PlaylistManager::getCurrentPlaylist,
            Audio539892_PlaylistManager::getLoadedPlaylist, Audio539894_PlaylistManager::getCurrentPlaylist,
            Audio539896_PlaylistManager::getLoadedPlaylist, Audio539898_PlaylistManager::getCurrentPlaylist);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers registered in listen and cleared before each manager's round;
     * receivers are never unregistered, so each round registers its own prefix.
     */
    private final List<String> heard = new ArrayList<String>();

    /** Plays the host's part: the manager's worker thread handles the intent. */
    private static void handle(IntentService manager, Intent intent) throws Exception {
        // getDeclaredMethod only finds onHandleIntent if the manager class itself declares it;
        // setAccessible is needed because IntentService declares it protected.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers through the main looper, so idling it here makes every
        // broadcast sent during the call land in heard before handle returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records each broadcast of the manager as "NAME STATUS". */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Actions have the form prefix + "broadcast." + NAME; the receiver below relies on that
        // shape to cut the name back out.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // broadcasts that carry CATEGORY_DEFAULT are still heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts off the prefix plus the 10 characters of "broadcast.", so
                // "...Audio539889.PlaylistManager.broadcast.PLAYLIST_SAVED" with no STATUS extra
                // is recorded as "PLAYLIST_SAVED null".
                heard.add(intent.getAction().substring(prefix.length() + 10) + " " + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
    }

    private int array(String name) {
        // Looks up a string-array resource by name, such as "Audio539889_track_titles"; it returns
        // 0 when there is no such array.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsScreensTracks() throws Exception {
        // A single player is shared by all six rounds; each round replaces its playlist with that
        // round's seed.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (int m = 0; m < SCREENS.length; m++) {
            String nn = SCREENS[m];
            String prefix = P + "Audio" + nn + ".PlaylistManager.";
            String file = "Audio" + nn + "_playlist.json";
            IntentService manager = Robolectric.buildService(MANAGERS.get(m)).create().get();
            heard.clear();
            listen(prefix);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            // The seed carries only a key and an id and has no tracks; EXPAND fills it from the
            // four resource arrays passed below.
            builder.key = "Audio" + nn + "/playlist_981490_495624_" + nn;
            builder.id = P + "Audio" + nn;
            Playlist seed = builder.build();
            // The seed goes into the manager's slot and into the player, so the assertSame below
            // can show that expanding replaced the player's list with the expanded object.
            SET.get(m).accept(seed);
            player.setPlaylist(seed);

            handle(manager, new Intent(prefix + "action.EXPAND")
                    .putExtra(X + "FILES_RES_ID", array("Audio" + nn + "_track_files"))
                    .putExtra(X + "TITLES_RES_ID", array("Audio" + nn + "_track_titles"))
                    .putExtra(X + "DESCRIPTIONS_RES_ID", array("Audio" + nn + "_track_descriptions"))
                    .putExtra(X + "TRACK_TYPES_RES_ID", array("Audio" + nn + "_track_types"))
                    .putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true));
            // Taken before the slot is cleared, so it is the list EXPAND produced and saved to
            // file.
            Playlist expanded = GET.get(m).get();
            // The player of the list takes the expanded one.
            assertSame(nn, expanded, player.getPlaylist());
            // Emptying the slot means a list found there after LOAD must have come from the saved
            // file; assertNotSame confirms it is a new object.
            SET.get(m).accept(null);
            // 86400000 ms is one day, so a file written moments earlier by the expand step passes
            // the age check.
            handle(manager, new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", file)
                    .putExtra(X + "MAX_AGE_MILLISECS", 86400000L));

            // The order is fixed: expanding reports EXPANDED and then SAVED, loading reports
            // LOADED, and all three carry no STATUS extra.
            assertEquals(nn, Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), heard);
            Playlist loaded = GET.get(m).get();
            assertNotSame(expanded, loaded);
            // The loaded list must pass isEqualTo against the expanded list and also pass the
            // seed's isSameAs check.
            assertTrue(nn, loaded.isEqualTo(expanded) && seed.isSameAs(loaded));
            String[] titles = app.getResources().getStringArray(array("Audio" + nn + "_track_titles"));
            assertEquals(nn, titles.length, loaded.size());
            // At least two tracks, so a manager that kept only the first entry would still fail
            // here.
            assertTrue(nn, loaded.size() >= 2);
            for (int i = 0; i < loaded.size(); i++) {
                AudioItem item = loaded.getItem(i);
                assertEquals(titles[i], item.title);
                assertTrue(item.isAsset());
                // openFd throws when the asset is missing, so this checks that every loaded track
                // resolves to a packaged file under the list's folder; close releases the
                // descriptor.
                app.getAssets().openFd(loaded.folder + "/" + item.url).close();
            }
            // The preferences file is named after the prefix without its trailing dot, such as
            // "...Audio539889.PlaylistManager"; after a successful load its STATUS reads FRESH.
            assertEquals("FRESH", app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                    .getString("STATUS", null));
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnce() throws Exception {
        for (int m = 0; m < SCREENS.length; m++) {
            String prefix = P + "Audio" + SCREENS[m] + ".PlaylistManager.";
            IntentService manager = Robolectric.buildService(MANAGERS.get(m)).create().get();
            heard.clear();
            listen(prefix);
            // A list with an id and a name but no tracks sits in the slot before the cancel
            // arrives.
            SET.get(m).accept(new Playlist.PlaylistBuilder("id", "name").build());
            // CANCEL goes through onStartCommand, as a host delivers it, instead of through
            // onHandleIntent; the EXPAND that follows must then report a single ERROR with status
            // CANCELLED_EXPANDING and nothing else.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            handle(manager, new Intent(prefix + "action.EXPAND"));
            assertEquals(SCREENS[m], Arrays.asList("ERROR CANCELLED_EXPANDING"), heard);
        }
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        String prefix = P + "Audio539889.PlaylistManager.";
        IntentService manager = Robolectric.buildService(Audio539889_PlaylistManager.class).create().get();
        listen(prefix);
        // No file named none.json is ever written, so this load must report NOT_FOUND.
        handle(manager, new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", "none.json"));

        Playlist list = new Playlist.PlaylistBuilder("id", "name")
                .addTracks(new String[]{"c4.ogg"}, new String[]{"C4"}, null, new String[]{"asset"}).build();
        // The list is saved first and then edited on disk, because the only way to make it stale
        // is to rewrite its timestamp field.
        new Playlist.PlaylistFile(list).save(app, "old.json");
        File file = app.getFileStreamPath("old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Sets the saved timestamp to two days ago, older than the one-day default limit.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Without a max age a file may be one day old; a max age of 0 turns the check off.
        handle(manager, new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", "old.json"));
        // Same stale file; with MAX_AGE_MILLISECS at 0 the age check is skipped and the list
        // loads.
        handle(manager, new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", "old.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 0L));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null"),
                heard);
        // Only the third load succeeded, so the slot holds the C4 list from old.json.
        assertEquals("C4", Audio539889_PlaylistManager.getLastPlaylist().getItem(0).title);
    }
}
