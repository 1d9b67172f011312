/*
 * Parses the text of the status page into the inherited listener, status, bitrate and title
 * fields, and throws on any page that lacks the expected shape.
 */
package com.ixlerel.dev2092.app44839;

import java.util.Locale;

/**
 * A stream's status as a SHOUTCAST server's status page {@code /7.html} gives it: a body of seven
 * comma-separated fields, current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title (which may itself hold commas).
 */
public class ShoutcastInfo extends LoadedTrack {

    /**
     * Reads the status page.
     *
     * @throws IllegalArgumentException if the page has no body of seven such fields
     */
    ShoutcastInfo(String page) {
        // Tags are found in a lower-cased copy, so <BODY> also matches; the indices are then
        // applied to the original text, which keeps the title's case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("no body in the status page");
        }
        // The limit of 7 keeps any further commas in the last field, so the body
        // 1,1,5,32,3,128,Artist, Song gives the title "Artist, Song".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("status page body has " + fields.length + " fields");
        }
        // A non-numeric field makes parseInt throw NumberFormatException, which is an
        // IllegalArgumentException and so looks the same to callers as a malformed page.
        currentListeners = Integer.parseInt(fields[0].trim());
        streamStatus = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        // The title keeps any surrounding spaces; unlike the numbers, it is not trimmed.
        songTitle = fields[6];
    }
}
