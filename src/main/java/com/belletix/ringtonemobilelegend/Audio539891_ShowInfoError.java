/*
 * Failure path of a track-info lookup on Audio539891. The track fields and the pending lookup are
 * left exactly as they were.
 */
package com.belletix.ringtonemobilelegend;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a long toast; no track info dialog follows.
 */
final class Audio539891_ShowInfoError implements Runnable {

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio539891_ShowInfoError(Audio539891 audio) {
		this.audio = audio;
	}

	final Audio539891 audio;
}
