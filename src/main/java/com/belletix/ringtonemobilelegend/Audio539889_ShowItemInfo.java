/*
 * Opens Audio539889's track info dialog (2) from a playlist item without looking up any tags. It
 * closes progress dialog 3, clears the pending lookup, copies the item's id and description,
 * empties every tag field, and sets the scroll to the top before dialog 2 is shown.
 */
package com.belletix.ringtonemobilelegend;

/**
 * <p>
 * Shows the track info dialog with empty track details.
 * </p>
 * 
 */
final class Audio539889_ShowItemInfo implements Runnable {
    final  Audio539889         audio;
    final  AudioItem item;


    Audio539889_ShowItemInfo(Audio539889 audio,
                           AudioItem           item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.dismissLoadingState();

        // This refresh runs before the fields below are assigned, so it still sees the previous
        // values.
        audio.refreshTrackInfoUi();

        audio.itemId = item.id;

        // Every track field becomes an empty string and never null.
        audio.trackTitle = audio.trackArtist = audio.trackAlbum = audio.trackShoutcast = "";
        audio.trackDescription = item.description;

        audio.resetTrackInfoViews();
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
