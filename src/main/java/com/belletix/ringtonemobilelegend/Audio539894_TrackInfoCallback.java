/*
 * Lookup callback for Audio539894: onTrackInfo removes dialog 3, ends the loading state, writes
 * title and description from the item and artist, album and year from the TrackInfo when present,
 * then resets and refreshes the views before opening dialog 2.
 */
package com.belletix.ringtonemobilelegend;

/**
 * Callback that fills the activity's track-info fields and switches from dialog 3 to dialog 2.
 */
final class Audio539894_TrackInfoCallback implements InfoCallback
  {
    final Audio539894 activity;
    final AudioItem item;
    
    Audio539894_TrackInfoCallback(Audio539894 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
      this.activity.removeDialog(3);
      this.activity.dismissLoadingState();
      // The title is taken from the item even when info is present.
      this.activity.trackInfoTitle = this.item.title;
      // With no info, artist, album and genre are blanked, so values from a previous track never
      // show.
      if (info != null)
      {
        this.activity.trackInfoArtist = info.artist;
        this.activity.trackInfoAlbum = info.album;
        // These values are stored as given; null fields inside a non-null TrackInfo are not
        // replaced with empty strings.
        this.activity.trackInfoYear = info.year;
      }
      else
      {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
      }
      // The comment is always cleared. Title and url always come from the item, not from
      // TrackInfo.
      this.activity.trackInfoShoutcast = "";
      // The description also comes from the item.
      this.activity.trackInfoDescription = this.item.description;
      this.activity.resetTrackInfoViews();
      // The flag is set and refreshTrackInfoUi runs only after every field has its new value.
      this.activity.showingTrackInfo = true;
      this.activity.refreshTrackInfoUi();
      this.activity.showDialog(2);
    }
  }
