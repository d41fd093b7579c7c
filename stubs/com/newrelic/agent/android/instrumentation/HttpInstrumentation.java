/*
 * Stand-in for New Relic's HttpInstrumentation (part of the agent that its build plugin weaves in,
 * absent from android-agent 5.28.1): the connection is used as it is, not measured.
 */
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public final class HttpInstrumentation {

    private HttpInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
