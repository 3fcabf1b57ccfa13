/*
 * Downloads one url per intent into a file on the IntentService worker thread. Each stage is
 * reported as a local broadcast that carries the request's extras, so receivers can match replies
 * to requests. The body goes into a .part file, which is renamed onto TO_PATH only after the whole
 * stream is read and is deleted on any failure. Progress broadcasts are spaced at least 250 ms
 * apart, plus one final report.
 */
package com.melvovel.almoulk.maktooubat;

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
 * Fetches FROM_URI over HTTP(S) into TO_PATH off the main thread, asking for ACCEPT_HEADER and
 * refusing a response whose type is one of UNACCEPTABLE_MIME_TYPES. Sends DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES) and DOWNLOADED, or ERROR with an ERROR_MESSAGE, each with the
 * request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class FileDownloader extends IntentService {

    public static final String BROADCAST_DOWNLOADING = "com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.ERROR";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI");
        final String path = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.TO_PATH");
        // Written beside TO_PATH and renamed when complete, so a broken download leaves no file
        // that the cache would take as downloaded.
        final File part = new File(path + ".part");
        // Sent before connecting, so it arrives even when the connection fails.
        reply(intent, BROADCAST_DOWNLOADING);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.ACCEPT_HEADER"));
            // Any status but 200 counts as a failure, including 206 and the other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra("com.melvovel.almoulk.maktooubat.extra.UNACCEPTABLE_MIME_TYPES");
            // A Content-Type of audio/mpeg; charset=x is compared as audio/mpeg, so the refused
            // list must hold lower-case types without parameters. With no type or no list, nothing
            // is refused.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type);
            }
            // This is -1 when the server gives no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long bytes = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // Reads up to 64 KiB at a time.
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // lastProgress starts at 0, so the first chunk always reports; after that,
                    // reports come at most every 250 ms.
                    if (System.currentTimeMillis() - lastProgress >= 250) {
                        lastProgress = System.currentTimeMillis();
                        progress(intent, bytes, total);
                    }
                }
            }
            // Reports the final count even if the last report came less than 250 ms ago, so
            // receivers see every byte counted.
            progress(intent, bytes, total);
            // A failed rename leaves the part file in place, and the catch below deletes it.
            if (!part.renameTo(new File(path))) {
                throw new IOException("Cannot write " + path);
            }
            reply(intent, BROADCAST_DOWNLOADED);
        } catch (IOException | RuntimeException e) {
            // TO_PATH is written only by the rename, so after a failure it is left as it was.
            part.delete();
            Intent error = new Intent(BROADCAST_ERROR);
            // Some exceptions carry no message; toString then gives at least the class name.
            error.putExtra("com.melvovel.almoulk.maktooubat.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            reply(intent, error);
        } finally {
            if (connection != null) {
                // Runs on success and on failure, releasing the connection.
                connection.disconnect();
            }
        }
    }

    /**
     * PROGRESS_BYTES and TOTAL_BYTES are sent as longs.
     */
    private void progress(Intent request, long bytes, long total) {
        Intent intent = new Intent(BROADCAST_PROGRESS);
        intent.putExtra("com.melvovel.almoulk.maktooubat.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.melvovel.almoulk.maktooubat.extra.TOTAL_BYTES", total);
        reply(request, intent);
    }

    private void reply(Intent request, String action) {
        reply(request, new Intent(action));
    }

    private void reply(Intent request, Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are added after the reply's own, so a request key with the same name
        // would replace the reply's value.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
