/*
 * Names each state a playlist can be in, with a success, error and cancelled outcome for each of
 * loading, expanding and saving.
 */
package com.galrara.pd;

/**
 * The playlist manager's status, as it stores it in shared preferences.
 */
public enum PlaylistStatus {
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
