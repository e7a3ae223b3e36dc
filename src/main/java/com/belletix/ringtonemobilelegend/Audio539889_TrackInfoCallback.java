/*
 * Completion handler of a tag lookup on Audio539889. onTrackInfo closes progress dialog 3 and
 * clears the pending lookup. It then copies title, artist and album from the result, or empty
 * strings for a null result, along with the item's id and description. Finally it resets the
 * scroll and opens dialog 2. The Shoutcast text is cleared on both paths, so stream details from
 * an earlier lookup never carry over into this dialog.
 */
package com.belletix.ringtonemobilelegend;

/**
 * <p>
 * This handler is invoked when track information (such as artist and title)
 * has been received, or could not be received.
 * </p>
 * 
 */
final class Audio539889_TrackInfoCallback implements InfoCallback {
    final  Audio539889         audio;
    final  AudioItem item;


    Audio539889_TrackInfoCallback(Audio539889 audio,
                           AudioItem           item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
        audio.removeDialog(3);

        audio.dismissLoadingState();

        // The item id is stored even when no info arrived.
        audio.itemId = item.id;

        if (info != null) {
            audio.trackTitle = info.title;
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
        }
        else {
            // Without info, every field becomes an empty string and never null.
            audio.trackTitle = audio.trackArtist = audio.trackAlbum = "";
        }
        // The Shoutcast field is always cleared, whatever info holds.
        audio.trackShoutcast = "";

        // The description always comes from the playlist item, never from the tags.
        audio.trackDescription = item.description;

        audio.resetTrackInfoViews();
        // Set after the views are reset and before the UI refresh.
        audio.showingTrackInfo = true;

        audio.refreshTrackInfoUi();

        // Shown last, after every field above has been assigned.
        audio.showDialog(2);
    }
}
