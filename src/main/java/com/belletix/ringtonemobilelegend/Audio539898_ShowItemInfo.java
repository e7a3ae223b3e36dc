/*
 * Runnable that shows info dialog 2 for one AudioItem using only its title and description,
 * blanking artist, album, year and shoutcast, after removing dialog 3 and the loading state.
 */
package com.belletix.ringtonemobilelegend;

final class Audio539898_ShowItemInfo implements Runnable {
    final Audio539898 owner;
    final AudioItem item;

    Audio539898_ShowItemInfo(Audio539898 screen, AudioItem trackItem) {
        owner = screen;
        item = trackItem;
    }

    @Override
    public final void run() {
        // Same steps as the info callback with no result, except that refreshTrackInfoUi runs
        // before the fields are set rather than after.
        owner.removeDialog(3);
        owner.dismissLoadingState();
        owner.refreshTrackInfoUi();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoViews();
        // The flag is set last before showDialog(2), as in the lookup callback.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
