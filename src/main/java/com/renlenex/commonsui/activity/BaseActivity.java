/*
 * Base activity that starts an analytics session on create and restart, and fetches app settings
 * on resume until one fetch succeeds. The settingsChecked flag records that success and survives
 * recreation through the saved-state bundle under "cloudSettingsChecked". Each resume with a
 * network available and no success yet sends a new settings request; cancel and failure leave the
 * flag false, so the next resume retries.
 */
package com.renlenex.commonsui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.common.request.Request;
import com.renlenex.common.request.RequestListener;
import com.renlenex.common.util.NetworkUtils;
import com.renlenex.privateapi.PABaseApplicationInstance;

import garteto.app.PAApplication;

public class BaseActivity extends AppCompatActivity {

    protected boolean settingsChecked = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PAanalytics.INSTANCE.startSession();

        // The key is checked first so that a bundle saved without it keeps the default of false.
        if (savedInstanceState != null && savedInstanceState.containsKey("cloudSettingsChecked")) {
            settingsChecked = savedInstanceState.getBoolean("cloudSettingsChecked");
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        PAanalytics.INSTANCE.startSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a network no request is made, and the flag stays false for the next resume.
        if (!settingsChecked && NetworkUtils.isNetworkAvailable(this)) {
            PABaseApplicationInstance.getInstance()
                    .initSettings(new RequestListener() {
                        @Override
                        public void onCancelRequest(Object result, Request request) {
                            settingsChecked = false;
                        }

                        @Override
                        public void onSuccess(Object result, Request request) {
                            ((PAApplication) getApplicationContext()).getSettings().setValueChanged();
                            settingsChecked = true;
                        }

                        @Override
                        public void onProgressUpdate(Integer... values) {

                        }

                        @Override
                        public void onFailure(Exception exception, Request request) {
                            settingsChecked = false;
                        }
                    });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with startSession in onCreate and onRestart.
        PAanalytics.INSTANCE.stopSession();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stores the flag under the same key that onCreate reads, so a recreated activity does not
        // fetch settings again.
        savedInstanceState.putBoolean("cloudSettingsChecked", settingsChecked);
    }

}
