/*
 * Activity that reports its own start and stop to the New Relic agent's ApplicationStateMonitor;
 * the trace setter required by TraceFieldInterface keeps nothing.
 */
package com.renlenex.animator.freecrop;

import android.app.Activity;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class FreeCropActivity extends Activity implements TraceFieldInterface {
    @Override
    public void _nr_setTrace(Trace trace) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reported after super.onStart, just as onStop reports after super.onStop, so the monitor
        // hears of the change only once the platform has handled it.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
