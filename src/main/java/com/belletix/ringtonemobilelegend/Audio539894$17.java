package com.belletix.ringtonemobilelegend;

/**
 * Callback that fills the activity's track-info fields and switches from dialog 3 to dialog 2.
 */
final class Audio539894$17 implements InfoCallback
  {
    final Audio539894 activity;
    final AudioItem item;
    
    Audio539894$17(Audio539894 paramAudio, AudioItem paramAudioItem)
    {
      this.activity = paramAudio;
      this.item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
      this.activity.removeDialog(3);
      Audio539894.access$5300(this.activity);
      this.activity.trackTitle = this.item.title;
      // With no info, artist, album and genre are blanked, so values from a previous track never
      // show.
      if (paramTrackInfo != null)
      {
        this.activity.trackArtist = paramTrackInfo.artist;
        this.activity.trackAlbum = paramTrackInfo.album;
        this.activity.trackGenre = paramTrackInfo.genre;
      }
      else
      {
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
      }
      // The comment is always cleared. Title and url always come from the item, not from
      // TrackInfo.
      this.activity.trackComment = "";
      this.activity.trackUrl = this.item.url;
      Audio539894.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      Audio539894.access$5500(this.activity);
      this.activity.showDialog(2);
    }
  }
