/*
 * Stand-in for the Facebook SDK's ShareApi (the Graph API, a sign-in service, not available here):
 * instead of posting, it keeps the content it is given. Like the Graph API it needs a current
 * access token with the "publish_actions" permission.
 */
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public final class ShareApi {

    public static final List<ShareContent> shared = new ArrayList<>();

    private ShareApi() {
    }

    public static void share(ShareContent shareContent, FacebookCallback<Sharer.Result> callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || !accessToken.getPermissions().contains("publish_actions")) {
            callback.onError(new FacebookException("Publish permission is missing"));
            return;
        }
        String postId;
        synchronized (shared) {
            shared.add(shareContent);
            postId = String.valueOf(shared.size());
        }
        callback.onSuccess(new Sharer.Result(postId));
    }
}
