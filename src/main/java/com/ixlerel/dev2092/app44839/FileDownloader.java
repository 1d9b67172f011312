/*
 * Downloads a file from a URI to a path on a background worker and reports each stage through
 * local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED), each carrying the
 * request's extras plus the source URI. IntentService queues start intents and onHandleIntent
 * handles them one at a time, recording the current URI and timestamp in volatile fields. Cancel
 * intents are acted on earlier, in onStartCommand on the main thread, which sets the cancelled
 * flag on both the service and the active ProgressReporter. The download loop sees that flag
 * through the value onProgress returns.
 */
package com.ixlerel.dev2092.app44839;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Assigned in onCreate, so it is ready before any start command or handled intent uses it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, hence volatile; fromUri and timestamp describe the download in progress.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * The reporter for the current download, replaced for each new one and reached from
     * onStartCommand and onDestroy to stop it.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sends CANCELLED with the given URI; the passed intent may be the cancel request itself or
     * the original download request, and its extras are what get copied.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Caller extras go in first so the keys added after them take precedence. A request
            // without extras adds none.
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with the request's extras, the URI and a message, which for an IOException is
     * its getMessage() and may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Resolves the target file, holds a Wi-Fi lock, announces DOWNLOADING and streams the URI into
     * the file through Downloader with a fresh ProgressReporter. Returns the file on success, or
     * the existing file when overwrite is false; returns null on null arguments or after an
     * IOException, which also broadcasts ERROR. The IllegalArgumentException for an unguessable
     * name is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // A directory target gets a file name derived from the URI by URLUtil.guessFileName,
        // typically its last path segment, and the file is placed inside that directory.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, fileName);
            }
        }
        // An existing file is returned without any DOWNLOADING or PROGRESS broadcast, and
        // onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file; //already exists
        }

        // The lock keeps Wi-Fi fully awake for the transfer and is released in the finally block
        // whatever the outcome.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release below frees it regardless of how
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toAbsolutePath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH", toAbsolutePath);
            broadcastManager.sendBroadcast(intent);

            // The reporter gets its own copy of the request intent to build its progress
            // broadcasts from.
            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
            // A cancel that came before the reporter existed stops it too.
            progressListener.cancelled = cancelled;
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes a download still running on the worker stop at its next
        // progress callback, since onProgress then returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev2092.app44839.FileDownloader.action.CANCEL")) {
                    String cancelFromUri = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.ixlerel.dev2092.app44839.extra.TIMESTAMP", 0);
                    // ignore cancel requests that are older than the current download
                    boolean timestampOk = true;
                    // A cancel is stale only when both timestamps are set and it is older: a
                    // cancel at 150 against a download at 200 is ignored, while a cancel with no
                    // timestamp (0) passes.
                    if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                        timestampOk = false;
                    }
                    // A cancel without a URI stops whatever is running and an empty URI matches
                    // nothing; otherwise the URI must equal the current one and the timestamp
                    // check must pass.
                    if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampOk)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The cancel intent still reaches the work queue, which is why onHandleIntent skips CANCEL
        // actions.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.ixlerel.dev2092.app44839.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand
            return;
        }
        // Recorded before downloading so onStartCommand can match later cancel requests against
        // this download.
        fromUri = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev2092.app44839.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev2092.app44839.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is replaced unless the request asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev2092.app44839.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the success path, so a cancelled download reports CANCELLED rather than
        // DOWNLOADED even when a file object came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // Null here means an IOException that was already reported as ERROR.
        if (downloadedFile != null) {
            Intent intentDownloaded = new Intent();
            intentDownloaded.setAction("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.DOWNLOADED");
            intentDownloaded.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                intentDownloaded.putExtras(intent.getExtras());
            }

            intentDownloaded.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", fromUri);
            intentDownloaded.putExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH", downloadedFile.getAbsolutePath());

            broadcastManager.sendBroadcast(intentDownloaded);
        }
    }

    /**
     * Turns Downloader's callbacks into PROGRESS broadcasts and carries the cancel flag back to
     * the download loop.
     */
    final class ProgressReporter implements Downloader.ProgressCallback {
        /**
         * Set from the main thread in onStartCommand and onDestroy, and read on the worker in
         * onProgress.
         */
        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, at least 2 MiB
            int bufferSize = (int) (totalBytes * 0.05);
            // For 100 MiB the result is 5 MiB (5242880 bytes); for 10 MiB, 5% is 524288 bytes, so
            // the 2 MiB floor (2097152) wins, as it also does while totalBytes is still 0.
            return Math.max(bufferSize, 2 * 1024 * 1024);
        }

        // returns true when the download should stop
        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no further PROGRESS broadcasts go out.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev2092.app44839.extra.PROGRESS_BYTES", progress);
                // TOTAL_BYTES is whatever setTotalBytes last stored, or 0 if it was never called.
                intent.putExtra("com.ixlerel.dev2092.app44839.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            // Also feeds getBufferSize, so the buffer only grows past 2 MiB after this is called.
            totalBytes = total;
        }
    }
}
