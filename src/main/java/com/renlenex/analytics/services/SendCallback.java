/*
 * Handles the batch upload reply. On a JSON body whose status is "OK", it deletes the uploaded
 * event and attribute rows, resets the retry delay to 2 minutes and schedules the next run. Any
 * other reply or a parse failure goes to onError, which doubles the delay before rescheduling.
 * Both paths clear the sending flag first.
 */
package com.renlenex.analytics.services;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.analytics.networking.ResponseCallback;

import org.json.JSONObject;

final class SendCallback implements ResponseCallback {
  private PAanalyticsService context;
  private PAanalyticsService.SendScheduler scheduler;

  SendCallback(PAanalyticsService context, PAanalyticsService.SendScheduler scheduler) {
    this.context = context;
    this.scheduler = scheduler;
  }

  @Override public final void onSuccess(Object response) {
    String result = (String) response;
    // Cleared before parsing, so even a malformed reply lets the next run submit again.
    context.isSending = false;
    try {
      JSONObject jsonObject = new JSONObject(result);
      if ("OK".equals(jsonObject.get("status"))) {
        AppUtils.editDefaultPreferences(context.getApplicationContext());
        if (context.eventIds != null && context.eventIds.size() > 0) {
          // These ids were collected by buildPayload, so only rows included in payloads are
          // removed.
          context.deleteEvents(context.eventIds);
          context.eventIds.clear();
        }
        if (context.attributeIds != null && context.attributeIds.size() > 0) {
          context.deleteAttributes(context.attributeIds);
          context.attributeIds.clear();
        }
        if (scheduler != null) {
          PAanalyticsService.retryDelayMillis = 2 * 60 * 1000L; // we reset the timer to default
          scheduler.scheduleNextSend();
        }
      } else {
        onError(null);
      }
    } catch (Exception e) {
      new StringBuilder("Could not parse malformed JSON: \"").append(result).append("\"");
      AppUtils.editDefaultPreferences(context.getApplicationContext());
      // A parse failure or an exception during deletion takes the failure path and doubles the
      // delay.
      onError(e);
    }
  }

  @Override public final void onError(Exception exception) {
    context.isSending = false;
    if (scheduler != null) {
      // Each failure doubles the wait, from 2 to 4 to 8 minutes; only an OK reply resets it.
      // Without a scheduler, nothing reposts the run.
      PAanalyticsService.retryDelayMillis *= 2; // we double the delay between send requests
      scheduler.scheduleNextSend();
    }
  }
}
