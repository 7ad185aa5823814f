/*
 * Performs one HTTP exchange per ApiRequest with HttpURLConnection and reports the outcome to the
 * single ApiCallback given at construction. execute() only moves executeSync() onto a new thread.
 * executeSync() opens the connection, writes the body, reads the status and the response text
 * through read(), disconnects, and then calls one callback method. Callbacks run on whichever
 * thread ran executeSync().
 */
package io.selvedex.sdk.core.network;

import io.selvedex.sdk.component.AbxLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends ApiRequests over HTTP and reports to the callback: a 2xx answer is a success, anything
 * else a failure (-1 when no answer came).
 */
public final class ApiConnection {
    public interface ApiCallback {
        void onSuccess(String response, int responseCode);

        void onFailure(int responseCode);
    }

    private final ApiCallback callback;

    public ApiConnection(ApiCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends off the caller's thread.
     */
    public final void execute(final ApiRequest request) {
        // Each call starts its own unpooled thread, so concurrent requests have no ordering
        // relative to each other.
        new Thread(() -> executeSync(request), "selvedex-api").start();
    }

    /**
     * Sends on the caller's thread; the callback has run when this returns.
     */
    public final void executeSync(ApiRequest request) {
        int code;
        String response;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            // Connecting and reading each wait at most 10 s; a timeout surfaces as an IOException
            // and is reported as -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(request.method.name());
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A body is written only for POST. setDoOutput must be called before getOutputStream,
            // and the try block closes the stream before the status is read.
            if (request.method == ApiRequest.ApiMethod.POST && request.body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            code = connection.getResponseCode();
            // Codes below 400 read the normal stream and 400 or above read the error stream, which
            // can be null and then reads as an empty string. A 3xx body is read here but is still
            // reported as a failure below.
            response = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            AbxLog.w("ApiConnection " + request.url + " failed: " + e, true);
            callback.onFailure(-1);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The callback runs after the finally block has disconnected and outside the try, so an
        // exception thrown by a callback is not turned into onFailure.
        if (code >= 200 && code < 300) {
            callback.onSuccess(response, code);
        } else {
            callback.onFailure(code);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
