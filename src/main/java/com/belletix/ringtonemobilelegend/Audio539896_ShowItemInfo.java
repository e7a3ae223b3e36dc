package com.belletix.ringtonemobilelegend;

final class Audio539896_ShowItemInfo implements Runnable {
	final Audio539896 this$0;
	final AudioItem val$item;

	Audio539896_ShowItemInfo(Audio539896 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog 2 as a track-info result. It carries only the item's title and
		// description, and every other field is blanked.
		this.this$0.removeDialog(3);
		this.this$0.dismissLoadingState();
		this.this$0.refreshTrackInfoUi();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.resetTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
