/*
 * InfoCallback pairing one Audio539894 with one AudioItem: a loaded ShoutcastStatus goes to the
 * activity together with that item, while onError may record the failing html on the activity.
 */
package com.belletix.ringtonemobilelegend;

/**
 * Listener that hands an item's load result back to the activity for that AudioItem.
 */
final class Audio539894_StatusCallback implements InfoCallback
  {
    final Audio539894 activity;
    final AudioItem item;
    
    Audio539894_StatusCallback(Audio539894 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void onLoaded(ShoutcastStatus status)
    {
      // The item comes from this callback, so the activity learns which item the status belongs
      // to.
      this.activity.showTrackInfo(this.item, status);
    }
    
    @Override
    public final void onError(String html, int code)
    {
      // Only codes -3 and -1 record the string as lastBadHtml. All other codes are ignored.
      if ((code == -3) || (code == -1))
        this.activity.lastBadHtml = html;
    }
  }
