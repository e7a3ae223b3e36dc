/*
 * InfoCallback for a track lookup: onTrackInfo closes dialog 3 and the loading state, fills the
 * activity's track-info fields from the item and the optional TrackInfo, resets the views and
 * opens dialog 2.
 */
package com.belletix.ringtonemobilelegend;

/**
 * Copies a lookup result into the track info fields, then replaces dialog 3 with dialog 2.
 */
final class Audio539892_TrackInfoCallback implements InfoCallback {

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.dismissLoadingState();
		// Title and description always come from the item, never from the TrackInfo.
		audio.trackInfoTitle = item.title;
		// When no result arrives, the dialog still opens, with empty strings for artist, album and
		// year instead of null.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast text is cleared on every result, with or without info.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoViews();
		audio.showingTrackInfo = true;
		// The refresh runs only after every field has its new value.
		audio.refreshTrackInfoUi();
		audio.showDialog(2);
	}

	Audio539892_TrackInfoCallback(Audio539892 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio539892 audio;
	final AudioItem item;
}
