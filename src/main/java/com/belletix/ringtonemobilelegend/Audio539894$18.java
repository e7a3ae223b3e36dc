package com.belletix.ringtonemobilelegend;

/**
 * Fallback that shows dialog 2 with only the item's title and url.
 */
final class Audio539894$18 implements Runnable
  {
    final Audio539894 activity;
    final AudioItem item;
    
    Audio539894$18(Audio539894 paramAudio, AudioItem paramAudioItem)
    {
      this.activity = paramAudio;
      this.item = paramAudioItem;
    }
    
    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      Audio539894.access$5300(this.activity);
      Audio539894.access$5500(this.activity);
      this.activity.trackTitle = this.item.title;
      // The other fields are blanked so values from a previous track are not carried over.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackUrl = this.item.url;
      Audio539894.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
  }
