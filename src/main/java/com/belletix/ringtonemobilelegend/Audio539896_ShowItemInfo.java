/*
 * Runnable that builds dialog 2 for an Audio539896 from the AudioItem's own title and description,
 * with no lookup result, after dropping dialog 3 and the loading state.
 */
package com.belletix.ringtonemobilelegend;

final class Audio539896_ShowItemInfo implements Runnable {
	final Audio539896 activity;
	final AudioItem item;

	Audio539896_ShowItemInfo(Audio539896 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog 2 as a track-info result. It carries only the item's title and
		// description, and every other field is blanked.
		this.activity.removeDialog(3);
		this.activity.dismissLoadingState();
		// Runs before the fields are assigned, the reverse of the order in the lookup callback.
		this.activity.refreshTrackInfoUi();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
