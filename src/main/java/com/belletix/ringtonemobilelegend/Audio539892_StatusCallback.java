/*
 * InfoCallback that forwards a loaded ShoutcastStatus, paired with the AudioItem it was created
 * for, to showTrackInfo, and records error html on the activity only for some codes.
 */
package com.belletix.ringtonemobilelegend;

/**
 * Listener bound to one activity and one item; every loaded result is returned along with that
 * item.
 */
final class Audio539892_StatusCallback implements InfoCallback {

	@Override
	public final void onLoaded(ShoutcastStatus status) {
		audio.showTrackInfo(item, status);
	}

	Audio539892_StatusCallback(Audio539892 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio539892 audio;
	final AudioItem item;

	@Override
	public final void onError(String html, int code) {
		// only codes -3 and -1 keep the returned text
		if ((code != -3) && (code != -1)) {
			// Other codes leave the text already stored unchanged.
			return;
		}
		// A later -3 or -1 error overwrites the html kept from an earlier one.
		audio.lastBadHtml = html;
	}
}
