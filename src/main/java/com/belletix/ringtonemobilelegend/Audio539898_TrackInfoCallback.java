/*
 * InfoCallback that, for an Audio539898 owner, replaces dialog 3 with dialog 2 filled from the
 * item's title and description and from the TrackInfo's artist, album and year.
 */
package com.belletix.ringtonemobilelegend;

final class Audio539898_TrackInfoCallback implements InfoCallback {
    final Audio539898 owner;
    final AudioItem item;

    Audio539898_TrackInfoCallback(Audio539898 screen, AudioItem trackItem) {
        owner = screen;
        item = trackItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 opens. A null result stores empty strings, so no
        // field holds null or keeps another track's values.
        owner.removeDialog(3);
        owner.dismissLoadingState();
        // The title comes from the item whether or not info arrived.
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked on every result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoViews();
        owner.showingTrackInfo = true;
        // refreshTrackInfoUi runs after every field is set, unlike in the ShowItemInfo path.
        owner.refreshTrackInfoUi();
        owner.showDialog(2);
    }
}
