/*
 * Drives AudioCacheService as the screens do: the test binds it to reach the service object and
 * hands it start intents directly. Robolectric does not run the helper services it starts, so
 * runStarted takes their intents from the application's started-service queue and delivers them.
 * await polls while idling the main looper, so broadcasts posted from the helpers' worker threads
 * arrive. A local HttpServer serves every download as the 40000-byte TONE array, and a local
 * receiver records the file name of each cache save.
 */
package com.belletix.ringtonemobilelegend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.belletix.ringtonemobilelegend.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AudioCacheService bound and started as the screens reach it; the test plays the host for the helper services it
 * starts and serves the downloads from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action and extra prefixes: downloads, deletes and play broadcasts use P, while the save
     * intent and the saver's broadcast use X.
     */
    private static final String P = "com.belletix.ringtonemobilelegend.";
    private static final String X = "com.sampledev.ringtonemobilelegend.";
    /**
     * Every download answer is this array, so a finished file can be compared byte for byte.
     */
    private static final byte[] TONE = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per helper service type, reused for later intents in the way a host keeps
     * a started service alive.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** The services bound in a test, ended after it so that their receivers hear no later test. */
    private final List<Service> bound = new ArrayList<>();
    /**
     * File names from saver broadcasts, in the order they arrive.
     */
    private final List<String> saved = new ArrayList<>();
    /**
     * Holds /slow responses after their first half until counted down. tearDown counts it down so
     * that no handler thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html get a text/html content type and all others get audio/mpeg.
            // The body is the same tone either way.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // The full 40000 bytes are declared as the length before any byte is written.
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 20000 bytes are written and flushed before the wait. A slow download
                // therefore receives data and can reach DOWNLOADING while the other 20000 are
                // held.
                out.write(TONE, 0, TONE.length / 2);
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    release.await();
                }
                out.write(TONE, TONE.length / 2, TONE.length / 2);
            } catch (InterruptedException e) {
                // HttpHandler.handle declares only IOException, so the interrupt is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter("com.sampledev.ringtonemobilelegend.AudioCacheSaver.broadcast.SAVED");
        // An intent matches a filter only if the filter has every category the intent carries, so
        // the default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FILENAME"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Bound services are destroyed so that their receivers cannot react to broadcasts in a
        // later test.
        for (Service service : bound) {
            service.onDestroy();
        }
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Creates the service and binds it the way the screens do. */
    private AudioCacheService bind() {
        Service created = Robolectric.buildService(AudioCacheService.class).create().get();
        bound.add(created);
        // The binder exposes the service through serviceRef, and all calls in the tests go to that
        // object.
        return (AudioCacheService) ((ServiceBinder) created.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    /** The host's part: hands each started intent to its service of this type (created once); drops the others. */
    private void runStarted(Class<? extends Service> type) {
        // The loop drains the whole queue, and intents for any other service type are consumed and
        // dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                if (!running.containsKey(type)) {
                    // The service is created with the first matching intent, so later intents for
                    // that type reach the same instance.
                    running.put(type, Robolectric.buildService(type, intent).create().get());
                }
                running.get(type).onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Waits for the helpers' worker threads, delivering their broadcasts on the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 10 s and fails with "timed out" after that. Each round idles
        // the main looper so that handlers posted by worker threads run.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * AUTOPLAY is true exactly when a PendingIntent is given, and that intent is passed along as
     * AUTOPLAY_INTENT.
     */
    private static Intent download(String url, PendingIntent play) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", play != null).putExtra(P + "extra.AUTOPLAY_INTENT", play);
    }

    private long plays() {
        // Counts broadcasts with the play action recorded by the shadow application, including
        // those sent through the PendingIntent.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> (P + "audio.action.PLAY").equals(i.getAction())).count();
    }

    @Test
    public void downloadsIntoTheCacheAndPlaysOnce() throws Exception {
        AudioCacheService service = bind();
        String url = url("/tone.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent(P + "audio.action.PLAY"), 0);
        service.onStartCommand(download(url, play), 0, 1);
        runStarted(FileDownloader.class);
        await(() -> service.isDownloaded(url));
        assertEquals(CacheItemState.DOWNLOADED, service.getCacheItem(url).state);
        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        // The screens look the file up by the item's file name.
        assertEquals(service.getItemPath(url), service.getItemPath(service.getCacheItem(url).fileName));
        assertEquals(1, plays());
        // The foreground notification must be gone once the download has finished.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Download & play of a cached track plays at once, with no download and no notification left.
        service.onStartCommand(download(url, play), 0, 2);
        // A second play broadcast is expected, while the queue of started services stays empty.
        assertEquals(2, plays());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A change made while a save runs is written by the next save of changes only. */
    @Test
    public void aChangeDuringASaveIsSavedNextTime() throws Exception {
        AudioCacheService service = bind();
        service.selectCache("a.dat");
        service.setItemStatus("http://tones.invalid/a.mp3", CacheItemState.QUEUED);
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        // A short pause comes between the save request and the second change.
        Thread.sleep(5);
        service.setItemStatus("http://tones.invalid/b.mp3", CacheItemState.QUEUED);
        // Draining the queue here removes the first save's intent, so the next started service
        // checked below can only come from the second save.
        runStarted(AudioCacheSaver.class);
        await(() -> saved.contains("a.dat"));
        service.onStartCommand(save, 0, 2);
        // A second save with ONLY_IF_CHANGED still starts AudioCacheSaver, so the change to b.mp3
        // is still counted as unsaved.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        AudioCacheService service = bind();
        String url = url("/tone.html");
        service.onStartCommand(download(url, null), 0, 1);
        runStarted(FileDownloader.class);
        // An HTML answer must end in the ERROR state and keep no file.
        await(() -> service.getCacheItem(url).state == CacheItemState.ERROR);
        assertFalse(service.isDownloaded(url));
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        AudioCacheService service = bind();
        String url = url("/slow.mp3");
        service.startDownload(url);
        runStarted(FileDownloader.class);
        // The /slow response holds its second half, so the item can be seen in DOWNLOADING while
        // the transfer is still open.
        await(() -> service.getCacheItem(url).state == CacheItemState.DOWNLOADING);
        service.cancelDownload(url);
        // Cancelling queues a new FileDownloader intent, which goes to the instance already
        // running the download.
        runStarted(FileDownloader.class);
        // Releasing the held half lets the server handler end. The item must still end CANCELLED
        // with no file kept.
        release.countDown();
        await(() -> service.getCacheItem(url).state == CacheItemState.CANCELLED);
        assertFalse(service.isDownloaded(url));
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndItsRecord() throws Exception {
        AudioCacheService service = bind();
        String url = "http://tones.invalid/tone.mp3";
        // The file is written at the path createPath gives and recorded with setPath, so the item
        // acts as an already downloaded track.
        File file = new File(service.cacheMap.createPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TONE);
        service.cacheMap.setPath(url, file.getPath());
        service.setItemFlag(url, true);
        service.setItemStatus(url, CacheItemState.DOWNLOADED);
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 1);
        // Polls rather than checking at once, since the test does not rely on the delete finishing
        // inside onStartCommand.
        await(() -> !service.isDownloaded(url));
        assertFalse(file.exists());
        assertEquals(CacheItemState.NONE, service.getCacheItem(url).state);
    }

    @Test
    public void savedCacheFilesLoadAndMergeAgain() throws Exception {
        String pinned = "http://tones.invalid/a.mp3";
        String queued = "http://tones.invalid/b.mp3";
        AudioCacheService first = bind();
        // Two caches are filled: a queued item at 42 percent in one, and a downloaded item in the
        // other.
        first.selectCache("Audio539889_cache.dat");
        first.setItemStatus(queued, CacheItemState.QUEUED);
        first.setItemProgress(queued, 42);
        first.selectCache("audio_cache.dat");
        first.cacheMap.setPath(pinned, first.cacheMap.createPath(pinned));
        first.setItemFlag(pinned, true);
        first.setItemStatus(pinned, CacheItemState.DOWNLOADED);
        // Destroying the first service must start saves of both caches, seen as two saved
        // broadcasts.
        first.onDestroy();
        runStarted(AudioCacheSaver.class);
        await(() -> saved.size() == 2);
        // Clears the static copies kept under both names, so the second service must read the
        // files back through AudioCacheLoader.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio539889_cache.dat", null);

        AudioCacheService second = bind();
        second.selectCache("audio_cache.dat");
        runStarted(AudioCacheLoader.class);
        await(() -> second.hasItem(pinned));
        assertTrue(second.isDownloaded(pinned));
        assertEquals(CacheItemState.DOWNLOADED, second.getCacheItem(pinned).state);
        // The loaded item's path equals the one createPath gives for the same url.
        assertEquals(second.cacheMap.createPath(pinned), second.getItemPath(pinned));

        second.mergeCache("Audio539889_cache.dat");
        runStarted(AudioCacheLoader.class);
        File merged = app.getFileStreamPath("Audio539889_cache.dat");
        // Merging must add the other file's items and then remove that file, while the item from
        // the selected cache stays downloaded.
        await(() -> second.hasItem(queued) && !merged.exists());
        assertEquals(CacheItemState.QUEUED, second.getCacheItem(queued).state);
        assertEquals(42, second.getCacheItem(queued).progress);
        assertTrue(second.isDownloaded(pinned));
    }
}
