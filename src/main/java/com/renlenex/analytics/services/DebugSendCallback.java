/*
 * Handles the reply to the one-off event POST made by the service's direct-send path. Success and
 * failure are treated alike: each only calls AppUtils.editDefaultPreferences, and neither resets
 * the sending flag, deletes stored rows or schedules another send.
 */
package com.renlenex.analytics.services;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.analytics.networking.ResponseCallback;

final class DebugSendCallback implements ResponseCallback {
  private PAanalyticsService context;

  DebugSendCallback(PAanalyticsService context) {
    this.context = context;
  }

  @Override public final void onSuccess(Object response) {
    // The request was built with a string parser, so the response arrives as a String.
    String result = (String) response;
    new StringBuilder("DEBUG request succeded : ").append(result);
    AppUtils.editDefaultPreferences(context.getApplicationContext());
  }

  @Override public final void onError(Exception exception) {
    new StringBuilder("DEBUG request failed : ").append(exception.getMessage());
    AppUtils.editDefaultPreferences(context.getApplicationContext());
  }
}
