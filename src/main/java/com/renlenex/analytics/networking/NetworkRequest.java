package com.renlenex.analytics.networking;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import garteto.parser.StreamParser;
import garteto.parser.StringParser;

/**
 * This class represents a request: its URL, method and the parser for the response.
 *
 * @param <T> This represents a Wrapper deserialization type for the result of the request.
 */
public class NetworkRequest<T> {
    static {
        // Turns off keep-alive process-wide on API levels before FROYO, once, when the class
        // loads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            System.setProperty("http.keepAlive", "false");
    }

    /**
     * Log tag
     */
    private final static String LOG = NetworkRequest.class
            .getSimpleName();

    /**
     * Member: number of requests
     */
    private static int requestCount = 0;

    /**
     * Member: url
     */
    private String url = "";

    /**
     * Member: method
     */
    private String method = "GET";

    /**
     * Member: connection timeout
     */
    private int connectTimeout = 1000 * 60;

    /**
     * Member: read timeout
     */
    private int readTimeout = 1000 * 60;

    /**
     * Member: response parser
     */
    private StreamParser<T> parser;

    /**
     * Member: parts written to the request body
     */
    private  ArrayList<String> bodyParts;

    RequestQueue.QueuedRequestTask<T> task = null;

    /**
     * Instantiates a request with the given URL, response parser and method.
     */
    public NetworkRequest(String url,
                   StreamParser<T> parser, String method) {
        this.url = url;
        this.method = method;
        this.parser = parser;
        // With no parser, StringParser is used through an unchecked cast, so T must match what it
        // produces.
        if (this.parser == null)
            this.parser = (StreamParser<T>) StringParser.getInstance();
        requestCount++;
    }

    /*
     * Performs the request and parses the response. Any exception thrown while doing so
     * is passed on to the caller.
     */
    public T execute() throws Exception {

        T result = null;
        String paramString = null;
        String url = this.url;
        if (method.equals("GET")) {
            if (!TextUtils.isEmpty(paramString)) {
                if (url.contains("?")) {
                    url = new StringBuilder(url).append('&').append(paramString).toString();
                } else {
                    url = new StringBuilder(url).append('?').append(paramString).toString();
                }
            }
        } else if (!method.equals("POST")) {
            // Any method other than GET or POST leaves url null; the HttpRequest constructor then
            // throws, and the caller gets that failure.
            url = null;
        }
        try {
            HttpRequest request = new HttpRequest(url, this.method);
            request.followRedirects = false;

            request.setUploadListener(new HttpRequest.UploadListener() {});
            // Asks for gzip and sets uncompress, so getResponseStream unwraps gzip responses.
            request.getConnection().setRequestProperty("Accept-Encoding", "gzip");
            request.uncompress = true;
            // Both timeouts are in milliseconds and default to 60000, one minute.
            request.getConnection().setReadTimeout(this.readTimeout);
            request.getConnection().setConnectTimeout(this.connectTimeout);

            if (bodyParts != null && bodyParts.size() > 0) {

                // Each stored string is written to the request body in insertion order, forming
                // one body.
                for (String part : bodyParts){
                    request.send(part);
                }
            }

            InputStream inStream = request.getResponseStream();
            BufferedInputStream bis = new BufferedInputStream(inStream);

            result = parser.parse(bis);

        } catch (Exception e) {
            // Every failure, including network, HTTP and parse errors, reaches the caller, which
            // reports it through onError.
            throw e;
        }

        return result;
    }

    /**
     * Appends a string that execute writes into the request body.
     */
    public void addBodyPart(String part){
        if (bodyParts == null)
            bodyParts = new ArrayList<String>();
        bodyParts.add(part);
    }

}
