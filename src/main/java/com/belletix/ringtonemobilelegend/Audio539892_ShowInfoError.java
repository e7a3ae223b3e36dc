/*
 * Error Runnable holding one Audio539892 activity; run() takes down dialog 3 and reports the
 * lookup failure through a string-resource toast.
 */
package com.belletix.ringtonemobilelegend;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long failure toast; the track info dialog is not opened.
 */
final class Audio539892_ShowInfoError implements Runnable {

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio539892_ShowInfoError(Audio539892 audio) {
		this.audio = audio;
	}

	final Audio539892 audio;
}
