package com.belletix.ringtonemobilelegend;

/**
 * The type under which AudioCacheService hands itself to its clients in a ServiceBinder.
 */
public interface AudioCacheControl {
}
