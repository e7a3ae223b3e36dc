/*
 * Checks two jobs of the Audio539894 screen, opened through ScreenHost at index 3. First, a
 * row-menu choice on a remote track that the cache service marks as downloading must hand
 * FileDownloader a cancel intent that names that track's url. Second, a track-info lookup must
 * leave no dialog showing and must clear showingTrackInfo, both when the asset cannot be opened
 * and when the progress dialog is cancelled before the background work runs. The host is closed
 * after each test.
 */
package com.belletix.ringtonemobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The jobs of Audio539894 that run its own way: cancel-download from the row menu, and a track-info lookup that
 * ends with no info dialog (cancelled, or an asset that cannot be opened).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio539894Test {

    private ScreenHost host;
    private Audio539894 screen;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        screen = (Audio539894) host.open(3);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * ShadowDialog keeps every dialog ever shown, including dismissed ones, so only those still
     * showing are counted.
     */
    private static boolean anyDialogShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing);
    }

    @Test
    public void cancelDownloadReachesTheDownloader() {
        String url = "https://tones.invalid/far.ogg";
        int row = host.addTrack(url, "Far", AudioItem.Source.REMOTE);
        ((AudioCacheService) host.service(AudioCacheService.class.getName())).setItemStatus(url, CacheItem.CacheItemState.DOWNLOADING);
        // The item is already in the DOWNLOADING state in the service the screen uses, so menu
        // item 13 is chosen on a downloading row.
        host.contextItem(row, 13);
        List<Intent> downloader = host.handed(FileDownloader.class);
        // The most recent intent handed to FileDownloader is the one the menu choice produced.
        Intent cancel = downloader.get(downloader.size() - 1);
        assertEquals("com.sampledev.ringtonemobilelegend.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(url, cancel.getStringExtra("com.sampledev.ringtonemobilelegend.extra.FROM_URI"));
    }

    @Test
    public void trackInfoEndsWithoutADialogWhenCancelledOrUnreadable() {
        host.contextItem(host.addTrack("missing.ogg", "Gone", AudioItem.Source.ASSET), 6);
        assertFalse(anyDialogShowing());
        List<Runnable> waiting = new ArrayList<>();
        // The lookup's AsyncTask work is collected in this list instead of running, so the cancel
        // below comes before any background step.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        host.contextItem(0, 6);
        // The progress dialog is cancelled and the looper settled first; only then does the held
        // work run, so the task finishes after cancellation.
        ScreenHost.latestDialog().cancel();
        host.settle();
        waiting.forEach(Runnable::run);
        host.settle();
        assertFalse(anyDialogShowing());
        assertFalse(screen.showingTrackInfo);
    }
}
