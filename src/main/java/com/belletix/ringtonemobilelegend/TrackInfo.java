/*
 * Plain mutable holder that readTags fills and the info callback receives.
 */
package com.belletix.ringtonemobilelegend;

/**
 * The tags of a track. Each field may be null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
