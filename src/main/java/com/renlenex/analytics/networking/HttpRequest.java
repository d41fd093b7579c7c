package com.renlenex.analytics.networking;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.zip.GZIPInputStream;

/**
 * A fluid interface for making HTTP requests using an underlying {@link HttpURLConnection}.
 * <p>Each instance supports making a single request and cannot be reused.
 */
public final class HttpRequest {

    private static final String CHARSET_UTF8 = "UTF-8";
    private static String DEFAULT_CHARSET = Charset.forName(CHARSET_UTF8).name();

    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    private static final String HEADER_CONTENT_LENGTH = "Content-Length";

    private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

    private static final String ENCODING_GZIP = "gzip";

    private static final String PARAM_CHARSET = "charset";
    private static ConnectionFactory CONNECTION_FACTORY = ConnectionFactory.DEFAULT;
    private final URL url;
    private final String method;

    /**
     * Opened lazily by getConnection, so every setting applies to one connection.
     */
    private HttpURLConnection connection = null;
    private BodyWriter bodyWriter;
    /**
     * By default, close failures of the body writer are swallowed.
     */
    private boolean ignoreCloseExceptions = true;

    /**
     * Flag to know if the request should be followed if a redirect is needed
     */
    boolean followRedirects = false;

    /**
     * Flag to know if a gzip-encoded response should be uncompressed.
     */
    boolean uncompress = false;

    /**
     * Size of the buffer used by the request body writer
     */
    private int bufferSize = 8192;

    /**
     * Create HTTP connection wrapper
     *
     * @param url    Remote resource URL.
     * @param method HTTP request method (e.g., "GET", "POST").
     */
    public HttpRequest(final CharSequence url, final String method)
            throws HttpRequestException {
        try {
            this.url = new URL(url.toString());
        } catch (MalformedURLException e) {
            throw new HttpRequestException(e);
        }
        this.method = method;
    }

    /**
     * Close the body writer, wrapping IOExceptions in {@link HttpRequestException}
     *
     * @return This request
     * @throws HttpRequestException
     */
    private HttpRequest closeOutputQuietly() throws HttpRequestException {
        try {
            return closeOutput();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * Get connection for request
     *
     * @return Connection
     */
    public HttpURLConnection getConnection() {
        if (connection == null)
            connection = openConnection();
        return connection;
    }

    /**
     * Open a connection using the configured {@link #CONNECTION_FACTORY}
     *
     * @return Non-null connection
     */
    private HttpURLConnection openConnection() {
        try {
            final HttpURLConnection connection = CONNECTION_FACTORY.open(url);
            connection.setRequestMethod(method);
            return connection;
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public String toString() {
        // Calling toString opens the connection if it is not open yet.
        return this.getConnection().getRequestMethod() + ' ' + this.getConnection().getURL();
    }

    /**
     * Get the response code from the connection
     *
     * @return response code
     */
    private int getResponseCode() throws HttpRequestException {
        try {
            // The body writer buffers, so it must be flushed and closed before the response is
            // requested. Otherwise buffered body bytes would not be sent.
            closeOutput();
            return getConnection().getResponseCode();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * Get the response body as a {@link java.io.InputStream}
     *
     * @return response stream
     * @throws HttpRequestException
     */
    public InputStream getResponseStream() throws HttpRequestException {
        InputStream input;
        // Codes below 400 read the normal stream; any other code reads the error stream.
        if (getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST)
            try {
                input = getConnection().getInputStream();
            } catch (IOException e) {
                throw new HttpRequestException(e);
            }
        else {
            input = getConnection().getErrorStream();
            // If there is no error stream, fall back to the input stream. If that also fails, an
            // empty stream is returned, unless Content-Length says a body existed; then the
            // failure is rethrown.
            if (input == null)
                try {
                    input = getConnection().getInputStream();
                } catch (IOException e) {
                    closeOutputQuietly();
                    if (getConnection().getHeaderFieldInt(HEADER_CONTENT_LENGTH,
                            -1) > 0)
                        throw new HttpRequestException(e);
                    else
                        input = new ByteArrayInputStream(new byte[]{});
                }
        }
        if (!uncompress)
            return input;

        closeOutputQuietly();
        final String encoding = getConnection().getHeaderField(
                HEADER_CONTENT_ENCODING);
        // Only an exact, case-sensitive "gzip" value is unwrapped; a missing or other encoding is
        // returned raw.
        if (!ENCODING_GZIP.equals(encoding))
            return input;

        try {
            // GZIPInputStream reads the gzip header here, so a malformed header fails at this
            // point rather than on a later read.
            return new GZIPInputStream(input);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * Upload listener without callbacks
     */
    public interface UploadListener {
        /**
         * An implementation of {@link UploadListener} that does nothing
         */
        public static final UploadListener NO_OP = new UploadListener() {
        };
    }

    /** Writes text into a request body. */
    public interface BodyWriter {
        void write(String text) throws IOException;

        void close() throws IOException;
    }

    /**
     * Represents an a method that can provide {@link HttpURLConnection} instances
     */
    public interface ConnectionFactory {
        /**
         * Default connection factory that will use {@link URL#openConnection()}
         */
        public static final ConnectionFactory DEFAULT = new ConnectionFactory() {

            public HttpURLConnection open(final URL url) throws IOException {
                return (HttpURLConnection) HttpInstrumentation.openConnection(url
                        .openConnection());
            }
        };

        /**
         * Open an {@link HttpURLConnection} for the specified {@link URL}
         *
         * @param url Remote resource URL
         * @return Resulting connection
         * @throws IOException
         */
        public HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * Signals a problem making an HTTP request
     */
    public static class HttpRequestException extends RuntimeException {
        private static final long serialVersionUID = -1170466989781746231L;
        public HttpRequestException(final IOException cause) {
            super(cause);
        }

        public IOException getCause() {
            return (IOException) super.getCause();
        }
    }

    public final static class EncodingOutputStream extends
            BufferedOutputStream implements BodyWriter {
        private final CharsetEncoder encoder;

        public EncodingOutputStream(final OutputStream output, final String charset,
                                    int bufferSize) {
            super(output, bufferSize);

            final Charset set;
            // A null or empty charset falls back to UTF-8.
            if (charset != null && charset.length() > 0)
                set = Charset.forName(charset);
            else
                set = Charset.forName(DEFAULT_CHARSET);

            encoder = set.newEncoder();
        }

        public void write(String text)
                throws IOException {
            final ByteBuffer bytes;
            // The encoder's backing array can be longer than the encoded text, so only bytes up to
            // limit() are written. Text the charset cannot encode throws CharacterCodingException.
            bytes = encoder.encode(CharBuffer.wrap(text));
            super.write(bytes.array(), 0, bytes.limit());
        }
    }

    /**
     * Set the upload listener; a null listener falls back to {@link UploadListener#NO_OP}.
     * The listener is not stored.
     *
     * @param uploadListener listener to use
     * @return request
     */
    public HttpRequest setUploadListener(final HttpRequest.UploadListener uploadListener) {
        final UploadListener listener = uploadListener != null ? uploadListener : UploadListener.NO_OP;
        return this;
    }

    /**
     * Flush and close body writer
     *
     * @return This request
     * @throws java.io.IOException
     */
    private HttpRequest closeOutput() throws IOException {
        setUploadListener((UploadListener) null);
        if (bodyWriter != null) {
            if (ignoreCloseExceptions)
                try {
                    bodyWriter.close();
                } catch (IOException ignored) {
                }
            else
                bodyWriter.close();
            // Cleared so a later closeOutput, such as after getResponseCode, does nothing.
            bodyWriter = null;
        }
        return this;
    }

    public HttpRequest send(final CharSequence value) throws HttpRequestException {
        try {
            // The first send opens the output and picks the charset; later sends reuse the writer,
            // so all parts form one body.
            if (bodyWriter == null) {
                getConnection().setDoOutput(true);
                final String contentType = getConnection().getRequestProperty(
                        HEADER_CONTENT_TYPE);
                String charset;
                if (contentType != null && contentType.length() != 0) {
                    int length = contentType.length();
                    // start is the index just past the first ';'. If there is no ';' (start == 0) or
                    // it ends the string (start == length), there are no parameters.
                    int start = contentType.indexOf(';') + 1;
                    if (start == 0 || start == length)
                        charset = null;
                    else {
                        charset = null;
                        int next = contentType.indexOf(';', start);
                        int end = next != -1 ? next : length;
                        // Walks each ';'-separated parameter; the first non-empty charset value
                        // wins.
                        for (; start < end; start = end + 1, end = next != -1 ? next : length) {
                            int equalsIndex = contentType.indexOf('=', start);
                            if (equalsIndex != -1 && equalsIndex < end) {
                                String name = contentType.substring(start, equalsIndex).trim();
                                if (PARAM_CHARSET.equals(name)) {
                                    String charsetValue = contentType.substring(equalsIndex + 1, end)
                                            .trim();
                                    int valueLength = charsetValue.length();
                                    if (valueLength != 0) {
                                        // Quotes are stripped only when something lies between
                                        // them. Example: charset="UTF-8" gives UTF-8, while a bare
                                        // "" is kept as it is.
                                        if (valueLength > 2 && '"' == charsetValue.charAt(0)
                                                && '"' == charsetValue.charAt(valueLength - 1))
                                            charset = charsetValue.substring(1, valueLength - 1);
                                        else
                                            charset = charsetValue;
                                        break;
                                    }
                                }
                            }
                            // Finds the next ';' after the current parameter; the loop update then
                            // moves start and end to it.
                            next = contentType.indexOf(';', end + 1);
                        }
                    }
                } else
                    charset = null;
                // The charset comes from the request's Content-Type, so that header must be set
                // before the first send to take effect.
                bodyWriter = new EncodingOutputStream(getConnection().getOutputStream(),
                        charset, bufferSize);

            }
            // Text is appended to the buffer and sent only when the writer is flushed or closed.
            bodyWriter.write(value.toString());
            return this;
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }
}
