package com.belletix.ringtonemobilelegend;

/**
 * Listener that hands an item's load result back to the activity for that AudioItem.
 */
final class Audio539894_StatusCallback implements InfoCallback
  {
    final Audio539894 activity;
    final AudioItem item;
    
    Audio539894_StatusCallback(Audio539894 paramAudio, AudioItem paramAudioItem)
    {
      this.activity = paramAudio;
      this.item = paramAudioItem;
    }
    
    @Override
    public final void onLoaded(ShoutcastStatus paramItemResult)
    {
      this.activity.showTrackInfo(this.item, paramItemResult);
    }
    
    @Override
    public final void onError(String paramString, int paramInt)
    {
      // Only codes -3 and -1 record the string as lastBadHtml. All other codes are ignored.
      if ((paramInt == -3) || (paramInt == -1))
        this.activity.lastBadHtml = paramString;
    }
  }
