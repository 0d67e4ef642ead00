/*
 * Lists the manager's states with the saved playlist; because the names are persisted and
 * broadcast, adding a constant keeps stored names valid, while renaming one leaves earlier stored
 * names matching nothing.
 */
package com.welnorex.hmidan;

/**
 * Where the playlist manager stands with the saved playlist. Stored by name() in preferences and sent
 * as the manager's STATUS extra, so the names must not change.
 */
public enum PlaylistStatus {
    /** Nothing recorded yet. */
    UNKNOWN,
    LOADING,
    /** Loaded, saved within the maximum age. */
    FRESH,
    /** Loaded, but saved longer ago than the maximum age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
