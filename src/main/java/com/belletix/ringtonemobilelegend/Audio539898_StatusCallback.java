/*
 * InfoCallback for one Audio539898 and one AudioItem: onLoaded forwards the status with the item
 * to owner.showTrackInfo, and onError stores the html on owner only for selected codes.
 */
package com.belletix.ringtonemobilelegend;

/**
 * Listener for one item's Shoutcast status lookup; a resolved track is passed on to owner together
 * with this item.
 */
final class Audio539898_StatusCallback implements InfoCallback {
    final Audio539898 owner;
    final AudioItem item;

    Audio539898_StatusCallback(Audio539898 screen, AudioItem trackItem) {
        owner = screen;
        item = trackItem;
    }

    @Override
    public final void onLoaded(ShoutcastStatus status) {
        owner.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String html, int code) {
        // Codes -1 and -3 keep the text in owner.lastInfoHtml; -2 and every other code drop it.
        switch (code) {
            default:
                break;

            case -1:
            case -3:
                // Overwrites any html kept from an earlier error.
                owner.lastInfoHtml = html;
                break;

            // Code -2 is listed separately but acts the same as default.
            case -2:
                break;
        }
    }
}
