package com.belletix.ringtonemobilelegend;

/**
 * Listener for one item's Shoutcast status lookup; a resolved track is passed on to owner together
 * with this item.
 */
final class Audio539898_StatusCallback implements InfoCallback {
    final Audio539898 owner;
    final AudioItem item;

    Audio539898_StatusCallback(Audio539898 audio539898, AudioItem audioitem) {
        owner = audio539898;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastStatus shoutcaststatus) {
        owner.showTrackInfo(item, shoutcaststatus);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -1 and -3 keep the text in owner.lastInfoHtml; -2 and every other code drop it.
        switch (i) {
            default:
                break;

            case -1:
            case -3:
                owner.lastInfoHtml = s;
                break;

            case -2:
                break;
        }
    }
}
