package com.belletix.ringtonemobilelegend;

/**
 * Listener that hands an item's load result back to the activity for that AudioItem.
 */
final class Audio539894$16 implements ItemLoader.LoadListener
  {
    final Audio539894 activity;
    final AudioItem item;
    
    Audio539894$16(Audio539894 paramAudio, AudioItem paramAudioItem)
    {
      this.activity = paramAudio;
      this.item = paramAudioItem;
    }
    
    @Override
    public final void onResult(ItemResult paramItemResult)
    {
      Audio539894.access$3300(this.activity, this.item, paramItemResult);
    }
    
    @Override
    public final void onStatus(String paramString, int paramInt)
    {
      // Only codes -3 and -1 record the string as lastBadHtml. All other codes are ignored.
      if ((paramInt == -3) || (paramInt == -1))
        this.activity.lastBadHtml = paramString;
    }
  }
