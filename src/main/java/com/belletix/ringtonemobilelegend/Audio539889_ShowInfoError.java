/*
 * Failure path of a track-info lookup on Audio539889. run touches only progress dialog 3 and a
 * toast, and it needs the main thread, because that is where Android dialogs and toasts are shown.
 */
package com.belletix.ringtonemobilelegend;

import android.widget.Toast;

/**
 * <p>
 * This handler is invoked when we fail to obtain track information.
 * </p>
 * 
 */
final class Audio539889_ShowInfoError implements Runnable {
    final  Audio539889 audio;


    Audio539889_ShowInfoError(Audio539889 audio) {
        this.audio = audio;
    }


    @Override
    public final void run() {
        // Only the dialog is removed; the loading state and the track fields stay as they were.
        audio.removeDialog(3);

        // The activity serves as the context for the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
