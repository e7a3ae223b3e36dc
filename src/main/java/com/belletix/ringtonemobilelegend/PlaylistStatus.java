/*
 * Loading and expanding each end in success, error or cancel, saving only in success or error;
 * UNKNOWN, STALE and NOT_FOUND cover the remaining cases.
 */
package com.belletix.ringtonemobilelegend;

/**
 * The state of a playlist manager's last request. The managers persist it by name, so a constant is never renamed.
 * A successful load is FRESH.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
