/*
 * Sends an HTTP request built from a base URL plus query parameters and parses the body with the
 * given parser. On an IOException the request retries, alternating between the main and the backup
 * address. A successful answer is cached under the main address.
 */
package com.renlenex.privateapi;

import com.renlenex.common.parsers.IStreamParser;
import com.renlenex.common.request.Request;
import com.renlenex.common.request.RequestManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request to the API. Attempts alternate between url and backupUrl, up to the
 * request's maximum number of retries; the answer body is read by the parser.
 */
public class ApiRequest<T> extends Request<T> {
    /**
     * Used for both the connect and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    private final IStreamParser<T> parser;
    private final String method;
    /**
     * Insertion order is kept, so parameters appear in the order they were first set. Setting a
     * name again replaces its value in place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private String url;
    private String backupUrl;

    public ApiRequest(String url, IStreamParser<T> parser, String method) {
        this.url = url;
        this.parser = parser;
        this.method = method;
    }

    public void setRequestParam(String name, String value) {
        params.put(name, value);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBackupUrl(String backupUrl) {
        this.backupUrl = backupUrl;
    }

    @Override
    public String constructURL() throws MalformedURLException, UnsupportedEncodingException {
        return withParams(url);
    }

    private String withParams(String base) throws MalformedURLException, UnsupportedEncodingException {
        StringBuilder address = new StringBuilder(base);
        // A base that already has a query is continued with '&'. For example, "h/p?a=1" plus b=2
        // gives "h/p?a=1&b=2", while "h/p" gives "h/p?b=2".
        char separator = base.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : params.entrySet()) {
            address.append(separator)
                    .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            separator = '&';
        }
        // Checks the address; a malformed one throws.
        return new URL(address.toString()).toString();
    }

    @Override
    public T doRequest(RequestManager.RequestTask<T> task) throws Exception {
        IOException error = null;
        // At least one attempt runs even when maxRetries is 0 or negative. With maxRetries 3 and a
        // backup set, the attempts go url, backupUrl, url. Without a backup, every attempt uses
        // url.
        for (int attempt = 0; attempt < Math.max(1, maxRetries); attempt++) {
            String base = (attempt % 2 == 1 && backupUrl != null) ? backupUrl : url;
            try {
                T result = fetch(withParams(base));
                // The cache key is the main address even when the answer came from the backup, so
                // it matches what constructURL reports.
                putInCache(constructURL(), result);
                return result;
            } catch (IOException e) {
                error = e;
            }
        }
        // The error of the last attempt is the one thrown.
        throw error;
    }

    private T fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other code, including other 2xx codes, counts as a failed
            // attempt.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + address);
            }
            InputStream in = connection.getInputStream();
            try {
                return parser.parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
