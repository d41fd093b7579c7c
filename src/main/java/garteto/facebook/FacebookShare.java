package garteto.facebook;

import android.app.Activity;

import com.facebook.CallbackManager;

import garteto.api.ApiClient;
import garteto.touch.ActionListener;

/**
 * One share of a file to Facebook from the share screen. The outcome, whatever it is, goes to
 * resultListener.onActionName.
 */
public final class FacebookShare {
    public final Activity context;
    public final CallbackManager callbackManager;
    /** A file path for a GIF, a file Uri for a video. */
    public final String path;
    public ActionListener resultListener;

    public FacebookShare(Activity context, CallbackManager callbackManager, String path) {
        this.context = context;
        this.callbackManager = callbackManager;
        this.path = path;
    }

    /**
     * Uploads the file to the share service with the access token; the service's answer is the
     * result.
     */
    final void upload(String accessToken) {
        ApiClient.getInstance(context).service.upload(accessToken, path).enqueue(new ApiClient.Callback() {
            @Override
            public void onResponse(String body) {
                finish(body);
            }

            @Override
            public void onFailure(Exception e) {
                finish(e.getMessage());
            }
        });
    }

    final void finish(String result) {
        if (resultListener != null) {
            resultListener.onActionName(result);
        }
    }
}
