/*
 * UNKNOWN comes first, then one group each for loading, expanding and saving, with progress,
 * result and error values, and cancel values for the first two.
 */
package com.moe.ajnbe;

/**
 * The stored status of the playlist manager's last step.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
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
