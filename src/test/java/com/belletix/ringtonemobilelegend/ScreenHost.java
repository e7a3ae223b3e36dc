/*
 * Stands in for the Android system so a whole playlist screen can run in a JVM test, with every
 * host step made explicit and ordered through settle. Opening taps a launcher row and builds the
 * activity it starts. Service starts queue up in the shadow application until settle drains them,
 * calling onStartCommand on one cached instance per class and idling an IntentService's own looper
 * so its work finishes. Binding is answered by registering, in advance, the onBind result of those
 * same instances for the intents the screens bind with. Media decoding and tag reading are faked
 * through Robolectric's media shadows, keyed by the same data sources the app opens.
 */
package com.belletix.ringtonemobilelegend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host (Android) for a playlist screen under Robolectric, for the screen tests and StartApp: it opens the
 * screen as the launcher does, binds the screen to a built AudioService and AudioCacheService, runs each service
 * the screen starts (the player, its playlist manager, SetRingtoneService, the cache helpers), decodes every track
 * as a DURATION-long sound, grants or refuses the write-settings app-op, and idles the loopers. The screens' managed
 * dialogs are Android's own (ManagedDialogsShadow, set in robolectric.properties).
 */
final class ScreenHost {

    /**
     * Package prefix the tests use to build action and extra names.
     */
    static final String P = "com.belletix.ringtonemobilelegend.";
    /** The length the host's decoder gives every track (ms). */
    static final int DURATION = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class name, filled by service; starts and binds both reach the same
     * object, so its state is shared across both paths.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** Each intent the host handed to a started service, in order. */
    final List<Intent> handed = new ArrayList<>();
    /** Intents the screens only bind with; Robolectric lists binds among the started services. */
    private final List<Intent> bindOnly = new ArrayList<>();
    final AudioService player;
    /**
     * Set by open and replaced by tests that rebuild the screen; close and screen need it to be
     * non-null.
     */
    ActivityController<? extends Activity> controller;

    ScreenHost() throws IOException {
        // Background tasks run when executed; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every asset file descriptor becomes the key "asset@" plus its start offset, such as
        // "asset@1024", so that the media info registered below matches what the player and the
        // tag reader open.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each packaged tone gets a fake duration of DURATION and a preparation delay of 0, so it
        // becomes prepared as soon as the looper runs.
        for (String name : app.getAssets().list("tones")) {
            ShadowMediaPlayer.addMediaInfo(asset(name), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // Storage starts mounted and writing settings starts allowed; tests that need a refusal
        // change these after construction.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(true);
        // Built before any bind registration, so the binder handed to the screen and the instance
        // the tests inspect are the same object.
        player = (AudioService) service(AudioService.class.getName());
        // START and the cache service are bind-only, so settle skips them; PLAY is registered for
        // binding but left out of bindOnly, so a started PLAY still reaches onStartCommand.
        bindOnly.add(bindable(new Intent(P + "audio.action.START"), AudioService.class));
        bindable(new Intent(P + "audio.action.PLAY"), AudioService.class);
        bindOnly.add(bindable(new Intent(), AudioCacheService.class));
    }

    /** The data source of a packaged track (folder tones), as the player and the tag reader open it. */
    DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd("tones/" + name)) {
            // Uses the same "asset@offset" key as the transform set in the constructor, so tags
            // and media info registered through it are found.
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    /** Announces a remote track to the decoder. */
    void announce(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** Announces a tag of a track (asset(name) or a url) to the tag reader. */
    void tag(DataSource source, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(source, key, value);
    }

    void canWriteSettings(boolean allowed) {
        // A refusal uses MODE_ERRORED rather than MODE_IGNORED.
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The built service of that class (one per class, created when first needed). */
    Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                // Builds the service and runs onCreate once; a class name that does not resolve
                // becomes an IllegalStateException.
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private Intent bindable(Intent intent, Class<? extends Service> type) {
        intent.setClass(app, type);
        // From then on, a bindService call with an intent equal to this one receives the shared
        // instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type.getName()).onBind(intent));
        return intent;
    }

    /** Taps the launcher's row and opens the screen it starts, with the intent it starts. */
    Activity open(int row) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is taken to be the first child of the content view; the row index
        // serves as both position and id in the click.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        try {
            // setup runs create, start, post-create and resume, then settle runs whatever the
            // screen started.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return controller.get();
    }

    /** Ends the screen and the services, so that no receiver or worker thread outlives the test. */
    void close() {
        // Services are destroyed after the screen, so any teardown the screen does against a bound
        // service runs while that service is still alive.
        controller.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    Activity screen() {
        return controller.get();
    }

    /** Idles the main looper and runs each service the app started, until nothing is left to do. */
    void settle() {
        // Loops because each service can start further services or post more main-thread work; the
        // loop ends only when the main looper is idle and no start is waiting.
        for (Intent started; ; ) {
            ShadowLooper.idleMainLooper();
            if ((started = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            // filterEquals compares action, data, type, class and categories but not extras, so a
            // bind-only intent is recognised whatever extras it carries.
            if (bindOnly.stream().anyMatch(started::filterEquals)) {
                continue;
            }
            handed.add(started);
            Service service = service(started.getComponent().getClassName());
            // Flags are 0 and the startId is always 1; no test depends on distinct start ids.
            service.onStartCommand(started, 0, 1);
            if (service instanceof IntentService) {
                // An IntentService handles its intent on its own thread's looper; idling that
                // looper through the framework's private field runs onHandleIntent before settle
                // continues.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
    }

    /** Settles, lets the host's clock run for that long (the player plays on), and settles again. */
    void play(long millis) {
        settle();
        // Moves the main looper's clock forward by millis and runs every task that falls due,
        // which is how playback progress and blinking timers advance.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
    }

    /** Adds a track to the screen's list (a remote file or a live stream) and shows it; returns its row. */
    int addTrack(String url, String title, AudioItem.Source source) {
        // Reaches the screen's private playlist field and its items list by reflection and adds to
        // that same list, so the new row is visible to whatever already holds it.
        List<AudioItem> items = ReflectionHelpers.getField(ReflectionHelpers.getField(screen(), "playlist"), "items");
        items.add(new AudioItem(url, title, "About " + title, source));
        ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        settle();
        // The new item was appended, so its row is the last index.
        return items.size() - 1;
    }

    /** The intents handed to that service. */
    List<Intent> handed(Class<? extends Service> type) {
        // Matches on the component's class name, keeping the order in which settle handed the
        // intents over.
        List<Intent> to = new ArrayList<>();
        for (Intent intent : handed) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                to.add(intent);
            }
        }
        return to;
    }

    /** Taps the options menu's item, as the toolbar offers it. */
    void menu(int id) {
        options().performIdentifierAction(id, 0);
        settle();
    }

    /** The options menu as the toolbar shows it, prepared again. */
    Menu options() {
        // Invalidating and then idling makes the screen rebuild the menu, so check states reflect
        // the current shuffle and repeat modes.
        screen().invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE ...) of the confirm dialog shown last. */
    void answer(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        settle();
    }

    View row(int position) {
        RecyclerView recycler = (RecyclerView) screen().findViewById(R.id.recycler);
        // The row must already be laid out by the RecyclerView for a view holder to exist at that
        // position.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return text(screen().getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    void click(int id) {
        screen().findViewById(id).performClick();
        settle();
    }

    /** Long-presses the row and returns the groups of its context menu, in order. */
    List<Integer> contextGroups(int position) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : contextMenu(position)) {
            groups.add(item.getGroupId());
        }
        // The long-press dialog is dismissed so it does not stay open behind the next one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return groups;
    }

    /** Long-presses the row and taps the context menu's entry of that group. */
    void contextItem(int position, int group) {
        List<MenuItem> items = contextMenu(position);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getGroupId() == group) {
                // The dialog's list and items come from the same adapter, so index i here is the
                // entry whose group matched.
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        // Fails the test when the long-pressed row offers no entry in that group.
        throw new AssertionError("no context group " + group);
    }

    private List<MenuItem> contextMenu(int position) {
        row(position).performLongClick();
        ShadowLooper.idleMainLooper();
        // The context menu appears as an alert dialog whose list adapter yields the MenuItem
        // objects themselves.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((MenuItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    /** The dialog shown last (e.g. the track info). */
    static Dialog latestDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }
}
