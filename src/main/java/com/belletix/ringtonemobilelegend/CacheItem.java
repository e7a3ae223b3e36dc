/*
 * Holds the fields of one url's cache record, all public and written directly by their owner, plus
 * one shared record for urls without one.
 */
package com.belletix.ringtonemobilelegend;

/**
 * The cache record of one url: its transfer or playback state, whether its file is kept in the cache directory, the
 * file's name there, and the stored position. AudioCacheMap owns and changes the records.
 */
public class CacheItem {

    /**
     * NONE means no transfer in progress; PLAYING, STREAMING, PAUSED and STOPPED are the screens' playback marks.
     */
    public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One instance returned by every empty() call, so a field written on it is seen wherever
     * empty() is used.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The keep/downloaded flag. */
    public boolean pinned;

    /** The file's name inside the cache directory, or null. */
    public String fileName;

    /**
     * A new record starts with no transfer.
     */
    public CacheItemState state = CacheItemState.NONE;

    /** The stored position (setItemProgress). */
    public int progress;

    /** The shared record with no file and no state, for a url that has none. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
