/*
 * Callback interface through which cache record changes reach their observers, keyed by url.
 */
package com.belletix.ringtonemobilelegend;

/**
 * Told of every change of a cache record, with the record's state.
 */
public interface CacheStatusListener {

    void onStatusChanged(String url, CacheItem.CacheItemState status);
}
