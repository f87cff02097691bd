package download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static HTTP helpers: get blocks the caller's thread, while download queues work onto a single
 * daemon thread.
 */
public final class PhotoDownloader {

    /**
     * One download at a time, so the callbacks that fill a shared batch never run at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "PhotoDownloader");
        // A daemon thread, so a queued download never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    private PhotoDownloader() {
    }

    /**
     * A failed request gives the empty body.
     */
    public static Response get(String url) {
        try {
            // A non-200 status also arrives here as an IOException, so it reads as an empty body
            // too.
            return new Response(new String(fetch(url), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new Response("");
        }
    }

    /**
     * Calls back on the download thread with the response's bytes, or with null when the request
     * failed.
     */
    public static void download(String url, PhotoCallback callback) {
        executor.execute(() -> {
            byte[] bytes = null;
            try {
                bytes = fetch(url);
            } catch (IOException ignored) {
            }
            callback.onResult(bytes);
        });
    }

    private static byte[] fetch(String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Anything but 200, including 204 or a redirect, counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            // Runs whether the body was read or the status was rejected, so the connection is
            // released either way.
            connection.disconnect();
        }
    }

    public static final class Response {

        private final String body;

        Response(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
