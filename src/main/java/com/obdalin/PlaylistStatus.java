/*
 * Lists the states of a playlist's loading, expanding and saving steps as constants, with UNKNOWN
 * standing apart from them.
 */
package com.obdalin;

/**
 * The statuses the playlist manager sets, persists and broadcasts by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
