/*
 * Posted on the main handler, it collects every stored session, builds one payload for each, and
 * POSTs the array as a single request when sending is allowed. When the database is empty, it
 * reposts itself after the current delay.
 */
package com.renlenex.analytics.services;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.EventRecord;
import com.renlenex.analytics.networking.NetworkRequest;
import com.renlenex.analytics.networking.RequestQueue;

import java.util.List;

import garteto.parser.StringParser;

import org.json.JSONArray;
import org.json.JSONObject;

final class SendRunnable implements Runnable {
  private PAanalyticsService context;
  private PAanalyticsService.SendScheduler scheduler;

  SendRunnable(PAanalyticsService context, PAanalyticsService.SendScheduler scheduler) {
    this.context = context;
    this.scheduler = scheduler;
  }

  @Override public final void run() {
    JSONArray fullEvents = new JSONArray();
    // Each session's events and attributes become one payload, and buildPayload records their ids
    // for deletion on success.
    for (String session : context.getSessionIds()) {
      List<EventRecord> events = context.getEvents(session);
      List<Attribute> attributes = context.getAttributes(session);
      JSONObject payload = context.buildPayload(session, events, attributes);
      fullEvents.put(payload);
    }

    if (fullEvents.length() > 0) {
      final String serialized = fullEvents.toString();
      // A batch is submitted only when no request is pending, sending is enabled and direct send
      // is off. With data present, the next run is posted only by SendCallback.
      if (!context.isSending && context.enabled && !context.directSend) {
        context.isSending = true;
        NetworkRequest request = new NetworkRequest<>(PAanalyticsService.endpointUrl, StringParser.getInstance(), "POST");
        request.addBodyPart(serialized);
        AppUtils.editDefaultPreferences(context);
        AppUtils.editDefaultPreferences(context);
        RequestQueue.getInstance().submit(request, new SendCallback(context, scheduler));
        // In debug mode, each upload is also written to the QA dump file.
        if (context.debugMode) {
          context.new QaEventsDumpTask().execute();
        }
      }
    } else {
      context.mainHandler.postDelayed(PAanalyticsService.sendRunnable, PAanalyticsService.retryDelayMillis);
    }
  }
}
