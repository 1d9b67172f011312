/*
 * Formats milliseconds as whole minutes and zero-padded seconds, dropping the remainder: 125999
 * gives 2:05.
 */
package com.ixlerel.dev2092.app44839;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as minutes and seconds.
 */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
