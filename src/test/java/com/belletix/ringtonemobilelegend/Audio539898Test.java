/*
 * Checks two failure paths of Audio539898's track-info lookup. Each must end with its own toast,
 * with no progress dialog still showing. An asset that cannot be opened gives the
 * error_retrieving_track_info text and leaves showingTrackInfo false. Recreating the activity
 * after the lookup ended, but before its result dialog opened, gives the error_getting_track_info
 * text with pendingTrackItem cleared. The second test drives the long-click menu itself and steps
 * the main looper one task at a time so that it can stop at exactly that point.
 */
package com.belletix.ringtonemobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio539898's own track-info failures: each closes the progress dialog with its own toast. */
@RunWith(RobolectricTestRunner.class)
public class Audio539898Test {

    private ScreenHost host;
    private Audio539898 screen;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        screen = (Audio539898) host.open(5);
    }

    @After
    public void close() {
        host.close();
    }

    private static boolean progressShowing() {
        // Only progress dialogs count here, since other dialogs such as the row menu also stay in
        // the shown list.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void anAssetThatCannotBeOpenedToastsErrorRetrieving() {
        host.contextItem(host.addTrack("missing.ogg", "Missing", AudioItem.Source.ASSET), 6);
        assertEquals(screen.getString(R.string.error_retrieving_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(progressShowing());
        assertFalse(screen.showingTrackInfo);
    }

    /** A rotation after the lookup ended but before its dialog opened restores the progress dialog with no item. */
    @Test
    public void aRestoredLookupWithNoItemToastsErrorGetting() {
        // The long click opens the row menu, idling lets it show, and clicking position 0 starts
        // the lookup.
        host.row(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // Tasks run one at a time until the screen clears pendingTrackItem. Stopping there leaves
        // any later task, such as opening the result dialog, still queued when the activity is
        // recreated.
        while (screen.pendingTrackItem != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Recreation goes through the save-and-restore path and builds a new activity, so the
        // screen reference is fetched again.
        host.controller.recreate();
        host.settle();
        screen = (Audio539898) host.screen();
        assertNull(screen.pendingTrackItem);
        assertEquals(screen.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());
        // Only dialogs owned by the new activity are checked, since the old activity's dialogs
        // remain in ShadowDialog's list.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.getOwnerActivity() == screen && dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }
}
