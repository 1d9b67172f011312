/*
 * The background step fetches and parses the status page, storing the uri and an error code in
 * fields. The post-execute step then reports through one AudioLoadListener, which is either
 * supplied directly or adapted from an InfoLoaderListener or an InfoPostProcessor. A null result
 * from the background step marks a failure, and the stored code says which kind.
 */
package com.ixlerel.dev2092.app44839;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, {@code /7.html} on the stream's host and port, and reads
 * it as a {@link ShoutcastInfo}. Executed with the stream's uri.
 */
public class StreamInfoTask extends InfoTask<String, LoadedTrack> {

    /** The status page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** The page came but is not a status page. */
    static final int ERROR_BAD_HTML = -3;

    /**
     * Gets the stream status. On a failure, {@link #onLoadFailed} comes first with the stream's
     * uri, then {@link #onTrackLoaded} with {@link LoadedTrack#empty()}.
     */
    public interface AudioLoadListener {
        void onTrackLoaded(LoadedTrack track);

        void onLoadFailed(String uri, int code);
    }

    /**
     * Receives every outcome; it is set once, at construction.
     */
    private final AudioLoadListener listener;
    /**
     * Set from the first argument in the background step and passed back in onLoadFailed.
     */
    private String uri;
    /**
     * Holds ERROR_FETCH or ERROR_BAD_HTML after a failure, and stays 0 after a success.
     */
    private int errorCode;

    public StreamInfoTask(AudioLoadListener listener) {
        this.listener = listener;
    }

    // A fetched status is never the empty instance, so the empty one that follows a failure is
    // not passed on to these listeners, which have a failure call of their own.
    public StreamInfoTask(final InfoTask.InfoLoaderListener listener) {
        this(new AudioLoadListener() {
            @Override
            public void onTrackLoaded(LoadedTrack track) {
                if (track != LoadedTrack.empty()) {
                    listener.onInfoLoaded(track);
                }
            }

            @Override
            public void onLoadFailed(String uri, int code) {
                listener.onInfoLoadFailure();
            }
        });
    }

    /**
     * Adapts a post-processor: a fetched status is passed with true, a failure with null and
     * false, and the empty track that follows a failure is skipped.
     */
    public StreamInfoTask(final InfoPostProcessor processor) {
        this(new AudioLoadListener() {
            @Override
            public void onTrackLoaded(LoadedTrack track) {
                if (track != LoadedTrack.empty()) {
                    processor.process(track, true);
                }
            }

            @Override
            public void onLoadFailed(String uri, int code) {
                processor.process(null, false);
            }
        });
    }

    @Override
    protected LoadedTrack doInBackground(String... uris) {
        // Only the first uri is used; any others are ignored.
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            // Keeps the stream's protocol, host and port but replaces the path, so a stream at
            // /stream on port 8000 is asked for /7.html on port 8000. With no port the value is
            // -1, which URL treats as the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Both timeouts are 15 seconds, so a silent server ends in ERROR_FETCH instead of
            // holding the task open.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server gives its status page only to a browser; other clients get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The whole page is read into memory before decoding, so a multibyte character
                // split across two reads stays intact.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The page is decoded as UTF-8 whatever charset the server declares.
                page = out.toString("UTF-8");
            } finally {
                // Runs even when reading fails, so the connection is released either way.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any network failure, including a timeout or a malformed uri, is reported as
            // ERROR_FETCH.
            errorCode = ERROR_FETCH;
            return null;
        }
        try {
            return new ShoutcastInfo(page);
        } catch (IllegalArgumentException e) {
            // Covers a missing body, too few fields and non-numeric fields, because
            // NumberFormatException is an IllegalArgumentException.
            errorCode = ERROR_BAD_HTML;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        // A null result always means failure; the failure call comes first, followed by an empty
        // track, so every run ends with exactly one onTrackLoaded call.
        if (track == null) {
            listener.onLoadFailed(uri, errorCode);
            track = LoadedTrack.empty();
        }
        listener.onTrackLoaded(track);
    }
}
