package com.renlenex.privateapi.controllers;

import android.content.Intent;

import com.renlenex.common.request.Request;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.RequestBuilder;
import com.renlenex.privateapi.model.Settings;

import garteto.logging.LogSettings;
import garteto.requests.RequestController;

public class CloudSettingsController extends RequestController<Void, Settings> {
    int requestId = -1;
    private final String type;
    private final boolean isOnAppStartup;

    public CloudSettingsController(String type, boolean isOnAppStartup) {
        this.type = type;
        this.isOnAppStartup = isOnAppStartup;
    }

    @Override
    public void doRequest(String param, Void params) {
        this.params = params;
        // Status is set to STATUS_RUNNING before the request goes out, so calls made while it is
        // STATUS_RUNNING or STATUS_DONE send nothing new.
        if (this.status != STATUS_RUNNING && this.status != STATUS_DONE) {
            this.status = STATUS_RUNNING;
            this.requestId = RequestBuilder.getInstance().settings("com.mobilelabs.animator", PABaseApplicationInstance.market, this.type, param, this, this.cacheConfig, 0L, this.isOnAppStartup);
        }
    }

    @Override
    public void onSuccess(Settings settings, Request<Settings> request) {
        // Only a "success" status is applied; a null or any other response is dropped without
        // calling super or broadcasting.
        if (settings != null && !"error".equals(settings.status) && "success".equals(settings.status)) {
            PABaseApplicationInstance.getInstance().setSettings(settings);
            LogSettings.log("Settings: ", settings.toString());
            // Cached data was served but is stale: refresh from the network
            if (request.getCacheConfig() == 2 && !request.isCacheDataValid()) {
                RequestBuilder.getInstance().settings("com.mobilelabs.animator", PABaseApplicationInstance.market, this.type, null, this, 3, 0L, this.isOnAppStartup);
            }
            super.onSuccess(settings, request);
            // The broadcast is sent after setSettings and super.onSuccess, so receivers can
            // already read the new settings.
            PABaseApplicationInstance.getInstance().getContext().sendBroadcast(new Intent("app.settings.received"));
        }
    }

    @Override
    public void onFailure(Exception exception, Request<Settings> request) {
        // STATUS_IDLE lets the retry go out. The retry runs with cache config 3, and 2 is restored
        // afterwards for later calls.
        if (request.getCacheConfig() == 2) {
            this.status = STATUS_IDLE;
            this.cacheConfig = 3;
            doRequest();
            this.cacheConfig = 2;
            return;
        }
        super.onFailure(exception, request);
    }

    @Override
    public int getRequestId() {
        return this.requestId;
    }
}
