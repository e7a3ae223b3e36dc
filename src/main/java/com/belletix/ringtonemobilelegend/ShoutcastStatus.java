/*
 * Holds the listener counts, bitrate and stream title of one stream status, with one shared empty
 * instance for the absent case; the counters are public and mutable, only the title is fixed at
 * construction.
 */
package com.belletix.ringtonemobilelegend;

/**
 * The status of a SHOUTcast (v1) stream, as its 7.html page reports it. empty() is the one
 * instance that stands for "no status"; callers compare with it by identity.
 */
public class ShoutcastStatus {

    private static final ShoutcastStatus EMPTY = new ShoutcastStatus("");

    /** Not 0 when the stream is online. */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String streamTitle;

    ShoutcastStatus(String streamTitle) {
        // null is stored as "", which keeps getStreamTitle from returning null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    /**
     * The song now playing on the stream; never null, "" when absent.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
