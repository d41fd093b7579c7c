/*
 * A client for a share service, with an OAuth token request and a file upload. Service builds a
 * Call for each. Call.enqueue runs the POST on the AsyncTask thread pool and reports the answer
 * body or the error on the main looper. Each Call reads the service's base address from a system
 * property when it runs.
 */
package garteto.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the share service: an OAuth token endpoint ("oauth/token") and a file upload
 * ("upload"). The service's address is read from the system property "animator.token.url".
 */
public final class ApiClient {
    public static final String URL_PROPERTY = "animator.token.url";
    /**
     * Created once, by the synchronized getInstance, and shared after that.
     */
    private static ApiClient instance;
    public final Service service = new Service();

    public interface Callback {
        /** The body of a successful answer. */
        void onResponse(String body);

        void onFailure(Exception e);
    }

    private ApiClient() {
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public static final class Service {

        /** A token request with the client credentials, as an OAuth form post. */
        public Call getToken(String clientId, String clientSecret, String grantType, String scope) {
            String form = "client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret)
                    + "&grant_type=" + encode(grantType) + "&scope=" + encode(scope);
            // The form is sent as UTF-8 bytes with no file and no token, so execute writes the
            // body and adds no Authorization header.
            return new Call("oauth/token", null, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8), null);
        }

        /** Sends the file at path, authorised by the access token. */
        public Call upload(String accessToken, String path) {
            // The type is guessed from the file name. Names it cannot place are sent as
            // application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(path);
            return new Call("upload", accessToken, type != null ? type : "application/octet-stream", null, new File(path));
        }

        private static String encode(String value) {
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (IOException e) {
                // UTF-8 is always supported by the platform, so this branch is not expected to
                // run.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * One request; enqueue sends it off the main thread and reports back on the main thread.
     */
    public static final class Call {
        private final String endpoint;
        private final String accessToken;
        private final String contentType;
        private final byte[] body;
        private final File file;

        Call(String endpoint, String accessToken, String contentType, byte[] body, File file) {
            this.endpoint = endpoint;
            this.accessToken = accessToken;
            this.contentType = contentType;
            this.body = body;
            this.file = file;
        }

        public void enqueue(final Callback callback) {
            // Bound to the main looper, so the callback runs on the main thread whichever thread
            // called enqueue.
            final Handler handler = new Handler(Looper.getMainLooper());
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String answer = execute();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(answer);
                            }
                        });
                    } catch (final IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(e);
                            }
                        });
                    }
                }
            });
        }

        private String execute() throws IOException {
            // The property is read on every call, so changing it affects later calls. When it is
            // missing, the call fails through onFailure.
            String baseUrl = System.getProperty(URL_PROPERTY);
            if (baseUrl == null) {
                throw new IOException("No share service address in " + URL_PROPERTY);
            }
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + endpoint).openConnection();
            try {
                connection.setRequestMethod("POST");
                // Needed before getOutputStream, since every call sends a body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                if (accessToken != null) {
                    // Only upload passes a token; a token request goes out without this header.
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                OutputStream out = connection.getOutputStream();
                try {
                    if (body != null) {
                        out.write(body);
                    } else {
                        // With no byte body, the file is streamed in 8 KB chunks, and copy closes
                        // the file stream.
                        copy(new FileInputStream(file), out);
                    }
                } finally {
                    out.close();
                }
                int code = connection.getResponseCode();
                // Any 2xx code is accepted; for example, 201 passes and 302 or 404 fail.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " from " + endpoint);
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                copy(connection.getInputStream(), answer);
                // The answer is always decoded as UTF-8, whatever charset the server declares.
                return answer.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Closes only the input stream; the caller keeps ownership of out and closes it itself.
         */
        private static void copy(InputStream in, OutputStream out) throws IOException {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
    }
}
