/*
 * Handles the answer to the token request for a GIF share, handing FacebookShare either an upload
 * or a finished result.
 */
package garteto.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import garteto.api.ApiClient;

/**
 * Answer of the token request: with an access token the GIF is uploaded, otherwise the share ends.
 */
public final class TokenCallback implements ApiClient.Callback {
    private final FacebookShare facebookShare;

    public TokenCallback(FacebookShare facebookShare) {
        this.facebookShare = facebookShare;
    }

    @Override
    public void onResponse(String body) {
        String accessToken = null;
        try {
            // optString with a null fallback gives null when the key is missing, and unparsable
            // JSON also leaves it null, so both cases end the share with the raw body.
            accessToken = new JSONObject(body).optString("access_token", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (accessToken != null) {
            facebookShare.upload(accessToken);
        } else {
            facebookShare.finish(body);
        }
    }

    @Override
    public void onFailure(Exception e) {
        facebookShare.finish(e.getMessage());
    }
}
