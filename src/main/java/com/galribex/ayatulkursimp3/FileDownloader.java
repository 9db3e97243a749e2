package com.galribex.ayatulkursimp3;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI into the file TO_PATH over HTTP, one start intent after another, and reports
 * through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every
 * broadcast carries FROM_URI, TO_PATH and the requester's AUDIO_CACHE_FILENAME. A failed or
 * cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.galribex.ayatulkursimp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.galribex.ayatulkursimp3.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.galribex.ayatulkursimp3.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

    /** PROGRESS goes out at most this often while the bytes come in, and once at the end. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs whose downloads stop: the one running and any queued before the CANCEL. Marked on the
     * main thread, read by the worker.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is marked here, on the main thread, as it arrives. In the queue it would only
        // be seen after the download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download of the URI queued before this cancel has ended, so later ones run.
            cancelled.remove(fromUri);
            return;
        }

        if (cancelled.contains(fromUri)) {
            send(broadcast(intent, "CANCELLED"));
            return;
        }

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));

        // Without OVERWRITE the file of an earlier download is kept as the download.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            send(downloaded(intent));
            return;
        }

        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Redirects in one protocol are followed; any other answer but 2xx is not the file.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                send(error(intent, "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }

            // The MIME type is the content type without its parameters, e.g. "text/html" of
            // "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    send(error(intent, "Unacceptable content type " + mimeType));
                    return;
                }
            }

            // -1 when the server does not tell the length
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;

            send(broadcast(intent, "DOWNLOADING"));

            InputStream in = connection.getInputStream();
            writing = true;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long reported = SystemClock.elapsedRealtime();
                for (int count; (count = in.read(buffer)) != -1 && !cancelled.contains(fromUri); ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    if (SystemClock.elapsedRealtime() - reported >= PROGRESS_INTERVAL_MILLIS) {
                        send(progress(intent, totalBytes, progressBytes));
                        reported = SystemClock.elapsedRealtime();
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled.contains(fromUri)) {
                file.delete();
                send(broadcast(intent, "CANCELLED"));
                return;
            }

            send(progress(intent, totalBytes, progressBytes));
            send(downloaded(intent));
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            send(error(intent, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));

        return intent;
    }

    private Intent downloaded(Intent request) {
        Intent intent = broadcast(request, "DOWNLOADED");

        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        if (request.hasExtra(EXTRA_AUTOPLAY_INTENT)) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }

        return intent;
    }

    private Intent progress(Intent request, long totalBytes, long progressBytes) {
        Intent intent = broadcast(request, "PROGRESS");

        intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
        intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);

        return intent;
    }

    private Intent error(Intent request, String message) {
        Intent intent = broadcast(request, "ERROR");

        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);

        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
