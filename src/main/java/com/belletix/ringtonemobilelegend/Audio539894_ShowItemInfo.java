/*
 * Runnable that opens track-info dialog 2 from an AudioItem alone: it removes dialog 3, leaves the
 * loading state, sets title and description from the item and blanks artist, album, year and
 * shoutcast.
 */
package com.belletix.ringtonemobilelegend;

/**
 * Fallback that shows dialog 2 with only the item's title and url.
 */
final class Audio539894_ShowItemInfo implements Runnable
  {
    final Audio539894 activity;
    final AudioItem item;
    
    Audio539894_ShowItemInfo(Audio539894 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      this.activity.dismissLoadingState();
      // Called before the fields are set, whereas the lookup callback calls it after them.
      this.activity.refreshTrackInfoUi();
      this.activity.trackInfoTitle = this.item.title;
      // The other fields are blanked so values from a previous track are not carried over.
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
