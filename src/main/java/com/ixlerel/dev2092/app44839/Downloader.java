/*
 * Streams the body of an HTTP GET into a local file and reports progress to a caller's callback,
 * which can also stop the transfer. download checks the status code and the content type first,
 * then tells the callback the length. It then copies the body into a ".part" file beside the
 * target and renames that file into place only after a full transfer that was not stopped. The
 * connection is always disconnected, and the part file is deleted on any stop or failure.
 */
package com.ixlerel.dev2092.app44839;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a file over HTTP into a local file. */
public final class Downloader {

    /**
     * Call order is setTotalBytes first, then onProgress repeatedly, then one last onProgress with
     * the final count.
     */
    public interface ProgressCallback {
        /** How many bytes may pass between two onProgress calls. */
        int getBufferSize();

        /** Bytes so far; returns true to stop the download. */
        boolean onProgress(long bytesSoFar);

        /** The response's length, 0 when unknown; called before the transfer starts. */
        void setTotalBytes(long total);
    }

    private Downloader() {
    }

    /**
     * GETs fromUri into file. The body goes to a temporary file beside it, which becomes file only
     * when the whole body has arrived; a stopped or failed download leaves no file. A response
     * whose type is in unacceptableMimeTypes, or one that is not 200 OK, throws IOException.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Keeps only the media type before any parameters. For example "Text/HTML;
                // charset=UTF-8" becomes "text/html", so the set must hold lower-case types
                // without parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength returns -1 when the length is unknown, and max turns that into the
            // 0 the callback expects.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File temp = new File(file.getPath() + ".part");
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                boolean stop = false;
                int count;
                // stop is tested before read, so no more data is read once the callback asks to
                // stop.
                while (!stop && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Reports once at least getBufferSize bytes have arrived since the last
                    // report. For example, with a size of 20000 and full 8192-byte reads, reports
                    // come at 24576 and 49152 bytes.
                    if (total - reported >= callback.getBufferSize()) {
                        reported = total;
                        stop = callback.onProgress(total);
                    }
                }
                // Unless the loop was stopped, one last onProgress always runs with the full
                // count, and it can still refuse the file by returning true.
                complete = !stop && !callback.onProgress(total);
            } finally {
                // Also runs when reading or writing throws, so an interrupted body leaves no part
                // file behind.
                if (!complete) {
                    //noinspection ResultOfMethodCallIgnored
                    temp.delete();
                }
            }
            // renameTo signals failure by returning false, so the leftover part file is removed
            // and the failure surfaces as an IOException.
            if (complete && !temp.renameTo(file)) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                throw new IOException("Cannot rename " + temp + " to " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
