package com.galribex.ayatulkursimp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its status page, 7.html on the stream's host and
 * port, and hands the listener what it tells. A server that does not answer, or answers with no
 * status line, gives StreamMetadata.empty(). A cancelled task calls nothing.
 */
class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {
    /** Called on the UI thread. */
    interface MetadataListener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    /** Milliseconds to wait for the server to connect and to answer. */
    private static final int TIMEOUT = 5000;

    private final MetadataListener listener;

    StreamMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A SHOUTcast server sends the stream itself, not the page, to a client that does
            // not name itself a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return StreamMetadata.parse(body.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
