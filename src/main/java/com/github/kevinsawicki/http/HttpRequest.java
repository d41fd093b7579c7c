package com.github.kevinsawicki.http;

import java.io.IOException;

/**
 * The app's own holder of the request body writer type (not the http-request library).
 */
public final class HttpRequest {

    private HttpRequest() {
    }

    /** Writes text into a request body. */
    public interface e {
        void a(String text) throws IOException;

        void close() throws IOException;
    }
}
