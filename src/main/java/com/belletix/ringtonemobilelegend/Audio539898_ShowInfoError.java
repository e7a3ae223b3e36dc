/*
 * Runnable held for an Audio539898 screen for a failed info lookup; run() drops dialog 3 and shows
 * a long error toast.
 */
package com.belletix.ringtonemobilelegend;

import android.widget.Toast;

final class Audio539898_ShowInfoError implements Runnable {
    final Audio539898 owner;


    Audio539898_ShowInfoError(Audio539898 screen) {
        owner = screen;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Only dialog 3 is closed.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
