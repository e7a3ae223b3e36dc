package com.belletix.ringtonemobilelegend;

/**
 * Listener tied to one activity and one item. Status results are forwarded together with the item
 * they were requested for.
 */
final class Audio539896_StatusCallback
  implements InfoCallback
{
  final Audio539896 this$0;
  final AudioItem val$item;

  Audio539896_StatusCallback(Audio539896 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onLoaded(ShoutcastStatus status)
  {
    this.this$0.showTrackInfoDialog(this.val$item, status);
  }

  @Override
  public final void onError(String html, int code)
  {
    // only the -3 and -1 results keep the html
    if (code != -3 && code != -1)
    {
      return;
    }
    this.this$0.lastMetadataHtml = html;
  }
}
