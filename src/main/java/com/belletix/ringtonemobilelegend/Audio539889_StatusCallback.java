/*
 * InfoCallback bound to one Audio539889 and one item. A loaded Shoutcast status goes to
 * showTrackInfo together with that item. Errors with code -3 or -1 store their body in
 * lastBadHtml. The item is fixed when the callback is built, whatever the activity has pending
 * later.
 */
package com.belletix.ringtonemobilelegend;

/**
 * <p>
 * Receives the metadata loaded for an item; on some errors it keeps the
 * body of the response.
 * </p>
 * 
 */
final class Audio539889_StatusCallback implements InfoCallback {
    final  Audio539889         audio;
    final  AudioItem item;


    Audio539889_StatusCallback(Audio539889 audio,
                           AudioItem           item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onLoaded(ShoutcastStatus shoutcast) {
        // Track info is shown for the item this listener was created with.
        audio.showTrackInfo(item, shoutcast);
    }


    @Override
    public final void onError(String body, int statusCode) {
        // only these error codes keep the response body
        if (statusCode == -3 || statusCode == -1) {
            // Other codes leave lastBadHtml as it was, so it may still hold the body of an earlier
            // error.
            audio.lastBadHtml = body;
        }
    }
}
