/*
 * Stream status listener for Audio539891. onLoaded passes the status and the captured item to
 * showTrackInfo, and onError records the text in lastBadHtml. The item is fixed at construction,
 * independent of what the activity has pending later.
 */
package com.belletix.ringtonemobilelegend;

/**
 * Listener tied to one activity and one item; each loaded result is handed back together with that
 * item.
 */
final class Audio539891_StatusCallback implements InfoCallback {

	@Override
	public final void onLoaded(ShoutcastStatus result) {
		audio.showTrackInfo(item, result);
	}

	Audio539891_StatusCallback(Audio539891 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio539891 audio;
	final AudioItem item;

	@Override
	public final void onError(String html, int code) {
		// only codes -3 and -1 keep the returned text
		if ((code != -3) && (code != -1)) {
			// Any other error code leaves the previously stored text unchanged.
			return;
		}
		audio.lastBadHtml = html;
	}
}
