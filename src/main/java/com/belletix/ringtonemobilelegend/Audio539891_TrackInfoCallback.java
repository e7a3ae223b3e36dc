/*
 * Completion handler of a tag lookup on Audio539891. The title and description always come from
 * the playlist item; only artist, album and year come from the result. The Shoutcast text is
 * always cleared, and showingTrackInfo is set before the refresh and before dialog 2 opens.
 */
package com.belletix.ringtonemobilelegend;

/**
 * Fills the track info fields from a lookup result, then closes dialog 3 and opens dialog 2.
 */
final class Audio539891_TrackInfoCallback implements InfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.dismissLoadingState();
		// The title is taken from the item even when the tags carry a title of their own.
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoUi();
		audio.showDialog(2);
	}

	Audio539891_TrackInfoCallback(Audio539891 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio539891 audio;
	final AudioItem item;
}
