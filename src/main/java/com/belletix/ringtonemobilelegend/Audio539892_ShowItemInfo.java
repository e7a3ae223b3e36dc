/*
 * Fallback Runnable that fills the activity's track-info fields from the AudioItem alone and opens
 * dialog 2 in place of dialog 3, without any lookup result.
 */
package com.belletix.ringtonemobilelegend;

/**
 * Shows the track info dialog with only the item's title and description; artist, album, year and
 * shoutcast stay empty.
 */
final class Audio539892_ShowItemInfo implements Runnable {

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.dismissLoadingState();
		// refreshTrackInfoUi runs here before the fields are assigned, whereas the lookup callback
		// calls it after them.
		audio.refreshTrackInfoUi();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio539892_ShowItemInfo(Audio539892 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio539892 audio;
	final AudioItem item;
}
