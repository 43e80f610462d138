/*
 * Serves download requests on the worker thread. It checks the target, opens an HTTP connection
 * with an optional Accept header, and rejects error codes and unwanted MIME types. It then copies
 * the body to TO_PATH in chunks of up to 64 KiB, announcing progress after each chunk. The
 * cancelled flag is checked after each read, and a cancel or any IOException deletes the target.
 */
package net.solraro.radiormcsby;

import android.content.Intent;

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
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED (stopped before the end) or
 * ERROR (ERROR_MESSAGE), each with the request's extras. A file that is not whole is removed.
 */
public class FileDownloader extends CacheWorker {
    private static final String BROADCAST_PREFIX = "net.solraro.radiormcsby.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "net.solraro.radiormcsby.extra.";

    public FileDownloader() {
        // false: this worker does not enter the foreground.
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Sent before any check, so a failed request still gets DOWNLOADING and then ERROR.
        send(reply(BROADCAST_PREFIX + "DOWNLOADING", intent));
        // Unless OVERWRITE is true, an existing file ends the request with ERROR and is left in
        // place.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            fail(intent, "File exists: " + target);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above become an IOException, handled below like any transfer
            // failure.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg". A
            // missing header becomes "" and is rejected only if "" is listed.
            type = (type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT));
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable MIME type: " + type);
            }
            // -1 when the server sends no length, and that value then goes out as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                // Stops at the end of the stream, or after the chunk during which cancellation was
                // noticed.
                for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast per chunk, carrying the running byte count.
                    Intent progress = reply(BROADCAST_PREFIX + "PROGRESS", intent);
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    send(progress);
                }
            }
            // The streams are already closed here, so the partial file can be deleted.
            if (cancelled) {
                target.delete();
                send(reply(BROADCAST_PREFIX + "CANCELLED", intent));
            } else {
                send(reply(BROADCAST_PREFIX + "DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Deletes the target wherever the failure happened, including a file already there
            // when OVERWRITE was set.
            target.delete();
            // The message may be null when the exception carries none.
            fail(intent, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(Intent request, String message) {
        Intent error = reply(BROADCAST_PREFIX + "ERROR", request);
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(error);
    }
}
