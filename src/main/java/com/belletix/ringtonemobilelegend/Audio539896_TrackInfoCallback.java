package com.belletix.ringtonemobilelegend;

final class Audio539896_TrackInfoCallback
  implements InfoCallback
{
  final Audio539896 this$0;
  final AudioItem val$item;

  Audio539896_TrackInfoCallback(Audio539896 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.dismissLoadingState();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Blanked when no info arrives, so values from an earlier item never remain in the dialog.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared for this result.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackInfoUi();
    this.this$0.showDialog(2);
  }
}
