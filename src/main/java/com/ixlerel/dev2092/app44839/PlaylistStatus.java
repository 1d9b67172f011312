/*
 * Lists the states a playlist manager moves through. Loading and expanding each have running,
 * done, error and cancelled states; saving has no cancelled state.
 */
package com.ixlerel.dev2092.app44839;

/**
 * Where a playlist manager stands with its last load, expand or save. Stored by name, so the
 * names must not change.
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
