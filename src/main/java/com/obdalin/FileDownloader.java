/*
 * Runs one download per request on the worker thread. It opens an HTTP connection, rejects non-2xx
 * responses and listed content types, and streams the body into the target file while limiting how
 * often progress is reported; then it reports the outcome. Failure and cancel paths delete the
 * target file. Stopping the service sets a volatile flag that the copy loop checks between reads,
 * which is how a download is cancelled.
 */
package com.obdalin;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH and tells how it goes with DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR or CANCELLED. Each broadcast carries every extra the service was started with.
 */
public class FileDownloader extends IntentService {

    /**
     * The minimum time between two PROGRESS broadcasts, in uptime milliseconds.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Set when the service is stopped. A download under way then ends in CANCELLED.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.obdalin.extra.TO_PATH"));
        HttpURLConnection connection = null;

        // Sent before connecting, so receivers see DOWNLOADING even for a request that fails at
        // once.
        broadcast(intent, "com.obdalin.FileDownloader.broadcast.DOWNLOADING");

        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.obdalin.extra.FROM_URI")).openConnection();

            String accept = intent.getStringExtra("com.obdalin.extra.ACCEPT_HEADER");

            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();

            // Example: a 404 response becomes an IOException whose message starts with "HTTP 404 "
            // followed by the server's message. The catch below turns it into an ERROR broadcast
            // carrying that text.
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            // "text/html; charset=utf-8" is checked as "text/html".
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.obdalin.extra.UNACCEPTABLE_MIME_TYPES");

            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type);

            // getContentLength gives -1 when the server sends no length, so receivers must handle
            // an unknown total.
            long total = connection.getContentLength();
            long progress = 0;
            // The first read is always reported, then one in every interval.
            long lastProgressTime = -PROGRESS_INTERVAL_MILLIS;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                // stopped is checked before each read, so a stop takes effect once the read in
                // progress returns.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;

                    long now = SystemClock.uptimeMillis();

                    // Example: reads finishing at uptime 100, 300 and 700 ms are reported at 100
                    // and 700 only, because 300 is within 500 ms of 100.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;

                        Intent broadcast = new Intent("com.obdalin.FileDownloader.broadcast.PROGRESS");

                        broadcast.putExtra("com.obdalin.extra.PROGRESS_BYTES", progress);
                        broadcast.putExtra("com.obdalin.extra.TOTAL_BYTES", total);
                        broadcast(intent, broadcast);
                    }
                }
            }
            finally {
                in.close();
                out.close();
            }

            if (stopped) {
                // A cancelled download is removed, so no partial file remains at TO_PATH.
                file.delete();
                broadcast(intent, "com.obdalin.FileDownloader.broadcast.CANCELLED");
            }
            else
                broadcast(intent, "com.obdalin.FileDownloader.broadcast.DOWNLOADED");
        }
        catch (IOException e) {
            // Any partial file is removed here as well.
            file.delete();

            Intent broadcast = new Intent("com.obdalin.FileDownloader.broadcast.ERROR");

            broadcast.putExtra("com.obdalin.extra.ERROR_MESSAGE", e.getMessage());
            broadcast(intent, broadcast);
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // Set on the main thread while onHandleIntent may still be in its copy loop.
        stopped = true;

        super.onDestroy();
    }

    private void broadcast(Intent intent, String action) {
        broadcast(intent, new Intent(action));
    }

    private void broadcast(Intent intent, Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied in, so the PROGRESS extras sit next to FROM_URI, TO_PATH
        // and any keys the caller added.
        broadcast.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
