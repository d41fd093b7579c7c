/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service, not available here). Like the
 * SDK it starts the login screen for a result (request code 64206) and hands that result to the
 * callback registered on the CallbackManager. Here the login screen is outside the app: whoever
 * plays it answers the started intent (action LOGIN_ACTION, the asked permissions in
 * EXTRA_PERMISSIONS) with RESULT_OK and the user's token in EXTRA_ACCESS_TOKEN, or with
 * RESULT_CANCELED.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static LoginManager instance;

    private ArrayList<String> permissions = new ArrayList<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, this.permissions);
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
                        if (resultCode == Activity.RESULT_OK && token != null) {
                            AccessToken.setCurrentAccessToken(new AccessToken(permissions));
                            callback.onSuccess(new LoginResult());
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else {
                            callback.onError(new FacebookException("Login failed"));
                        }
                        return true;
                    }
                });
    }
}
