package com.belletix.ringtonemobilelegend;

final class Audio539898$18 implements Runnable {
    final Audio539898 owner;
    final AudioItem item;

    Audio539898$18(Audio539898 audio539898, AudioItem audioitem) {
        owner = audio539898;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same steps as the info callback with no result, except that access$5500 runs before the
        // fields are set rather than after.
        owner.removeDialog(3);
        Audio539898.access$5300(owner);
        Audio539898.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio539898.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
