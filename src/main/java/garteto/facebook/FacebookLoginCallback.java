/*
 * Continues a Facebook video share once login finishes. On success it builds video content from
 * the stored Uri and shares it through ShareApi. Every outcome of the login or the share is passed
 * to FacebookShare.finish: success passes the post id, cancellation passes null and an error
 * passes its message, so the listener receives one string per share.
 */
package garteto.facebook;

import android.net.Uri;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;

/**
 * After a login with publish permission, posts the video through the Graph API; without the
 * Facebook app the share dialog can't post videos.
 */
public final class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    private final FacebookShare facebookShare;
    private final Uri videoUri;

    public FacebookLoginCallback(FacebookShare facebookShare, Uri videoUri) {
        this.facebookShare = facebookShare;
        this.videoUri = videoUri;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The Uri is given as a local file for the upload.
        ShareVideo video = new ShareVideo.Builder().setLocalUrl(videoUri).build();
        ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).build();
        ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                facebookShare.finish(result.getPostId());
            }

            @Override
            public void onCancel() {
                facebookShare.finish(null);
            }

            @Override
            public void onError(FacebookException error) {
                facebookShare.finish(error.getMessage());
            }
        });
    }

    @Override
    public void onCancel() {
        // A cancelled login never reaches the share step.
        facebookShare.finish(null);
    }

    @Override
    public void onError(FacebookException error) {
        facebookShare.finish(error.getMessage());
    }
}
