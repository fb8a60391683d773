/*
 * Handles one download per intent on the IntentService worker thread. It checks the target file,
 * opens the connection, rejects HTTP errors and listed MIME types, then streams the body to disk
 * and sends throttled PROGRESS broadcasts. The volatile stopped flag set by onDestroy is polled
 * between reads, and a stopped or failed download deletes its file. Every broadcast is built by
 * broadcastIntent from the starting intent's extras.
 */
package com.galrara.pd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one intent at a time. Every broadcast, DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED, carries the extras the download was started with.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.galrara.pd.extra.";
    private static final String BROADCAST = "com.galrara.pd.FileDownloader.broadcast.";
    /**
     * The minimum gap between PROGRESS broadcasts, so at most about four are sent per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set on the main thread when the service is stopped; the running download then ends as
     * CANCELLED.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        // The worker sees this on its next pass through the read loop; a read already blocked on
        // the network ends only when that read returns.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // DOWNLOADING is sent before any check, so each handled intent first reports DOWNLOADING
        // and then ERROR, CANCELLED or DOWNLOADED.
        broadcast(intent, "DOWNLOADING");
        // Without OVERWRITE, an existing file is an error and is left untouched. With it, the
        // FileOutputStream below truncates the file.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(intent, file.getPath() + " exists");
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only codes of 400 and above count as errors; any lower code goes on to save its
            // body.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                broadcastError(intent, "HTTP " + responseCode);
                // Returning inside the try still runs the finally block, which disconnects.
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters after the first semicolon are dropped before the comparison, which
                // ignores case. Example: "Text/HTML; charset=utf-8" becomes "Text/HTML" and
                // matches "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcastError(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }

            // This is -1 when the server sends no length, and that -1 is sent as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            // Starting at 0 means the first chunk always produces a PROGRESS broadcast.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The last chunks may fall inside the throttle gap, so the final byte count is not
                // always sent as PROGRESS; DOWNLOADED follows instead.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after each read, so the chunk read after a stop is discarded, not
                    // written.
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progressBroadcast = broadcastIntent(intent, "PROGRESS");
                        progressBroadcast.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                        progressBroadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressBroadcast);
                    }
                }
            }
            // The streams are already closed by try-with-resources when the file is deleted or
            // reported.
            if (stopped) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Any IOException, even one raised before the output stream opened, deletes the file
            // at TO_PATH. With OVERWRITE set, that removes a file that existed before the
            // download.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent intent, String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the starting intent, so receivers can match a broadcast to its
        // download by FROM_URI or TO_PATH.
        broadcast.putExtras(intent);
        return broadcast;
    }

    private void broadcast(Intent intent, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(intent, name));
    }

    private void broadcastError(Intent intent, String message) {
        Intent broadcast = broadcastIntent(intent, "ERROR");
        // A short text such as "HTTP 404", "Unacceptable content type text/html" or the
        // exception's toString.
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
