/*
 * InfoCallback whose onLoaded passes the ShoutcastStatus and the stored item to
 * showTrackInfoDialog, and whose onError stores html in lastMetadataHtml under a code check.
 */
package com.belletix.ringtonemobilelegend;

/**
 * Listener tied to one activity and one item. Status results are forwarded together with the item
 * they were requested for.
 */
final class Audio539896_StatusCallback
  implements InfoCallback
{
  final Audio539896 activity;
  final AudioItem item;

  Audio539896_StatusCallback(Audio539896 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastStatus status)
  {
    this.activity.showTrackInfoDialog(this.item, status);
  }

  @Override
  public final void onError(String html, int code)
  {
    // only the -3 and -1 results keep the html
    if (code != -3 && code != -1)
    {
      // Any other code leaves lastMetadataHtml as it was.
      return;
    }
    this.activity.lastMetadataHtml = html;
  }
}
