/*
 * InfoCallback that turns a track lookup into dialog 2 for an Audio539896: it drops dialog 3 and
 * the loading state, takes title and description from the item, takes artist, album and year from
 * the TrackInfo or blanks them, then resets, flags and refreshes before showing the dialog.
 */
package com.belletix.ringtonemobilelegend;

final class Audio539896_TrackInfoCallback
  implements InfoCallback
{
  final Audio539896 activity;
  final AudioItem item;

  Audio539896_TrackInfoCallback(Audio539896 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.dismissLoadingState();
    // The title is always the item's, even when a TrackInfo arrived.
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Blanked when no info arrives, so values from an earlier item never remain in the dialog.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared for this result.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoViews();
    this.activity.showingTrackInfo = true;
    // The refresh happens after all fields are set.
    this.activity.refreshTrackInfoUi();
    this.activity.showDialog(2);
  }
}
