/*
 * Builds and dispatches the settings API request through a lazily created singleton. settings()
 * fills in the query parameters, cache policy, primary and backup URLs and retry count, then
 * passes the request to handleRequest. handleRequest first delivers any cached result to the
 * listener and then submits the request to RequestManager. getInstance reads the package version
 * through PABaseApplicationInstance, so that instance must already exist.
 */
package com.renlenex.privateapi;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.renlenex.common.request.Request;
import com.renlenex.common.request.RequestListener;
import com.renlenex.common.request.RequestManager;
import com.renlenex.privateapi.model.Settings;
import com.renlenex.privateapi.parsers.ResponseParserFactory;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import garteto.cache.CacheEntry;
import garteto.cache.CacheManager;

public class RequestBuilder {

    private static RequestBuilder  instance;
    private static final String GET_SETTINGS = "settings";
    private String             apiKey;
    private String             apiBaseUrl, apiBackupUrl;

    /**
     * The backup URL starts equal to the base URL until setApiBackupUrl changes it.
     */
    private RequestBuilder(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        this.apiBackupUrl = this.apiBaseUrl;
    }

    public static RequestBuilder getInstance() {
        if (instance == null) {
            // The instance is assigned before the version lookup. If
            // PABaseApplicationInstance.getInstance throws here, later calls return the stored
            // instance and versionCode stays "0".
            instance = new RequestBuilder("https://api.photoapp.example/");
            try {
            	versionCode =
            			String.valueOf(PABaseApplicationInstance.getInstance().getContext().getPackageManager()
                        .getPackageInfo(PABaseApplicationInstance.getInstance().getContext().getPackageName(),
                                PackageManager.GET_META_DATA)
                        .versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                // A package-not-found error is only printed, and versionCode keeps its previous
                // value.
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Both URLs are read on each settings() call, so a change affects only requests built
     * afterwards.
     */
    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public void setApiBackupUrl(String apiBakupUrl) {
        this.apiBackupUrl = apiBakupUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKeyParamStr(String apiKey) {
        // For example, "abc" gives "?key=abc", while null or "" gives a bare "?".
        return (!TextUtils.isEmpty(apiKey)) ? "?" + "key" + "=" + apiKey : "?";
    }

    /**
     * A static field that is initialised when the class loads, so it holds "0" until getInstance
     * overwrites it.
     */
    static String versionCode = "0";

    public int settings(String app, String market, String type, String tag,
                        RequestListener<Settings> requestListener, int cacheConfig,
                        long cacheValidPeriod, boolean isApp) {

        ApiRequest<Settings> request =
                new ApiRequest<>(this.apiBaseUrl + GET_SETTINGS,
                        ResponseParserFactory.createSimpleResponseParser(Settings.class), "GET");
        request.setRequestParam("app", app);
        request.setRequestParam("market", market);
        request.setRequestParam("platform", "android");
        request.setCacheValidPeriod(cacheValidPeriod);
        // The cache settings are fixed here, before handleRequest reads the request's cache entry.
        request.setCacheConfig(cacheConfig);
        // The type parameter is sent only when a type is given.
        if (type != null) {
            request.setRequestParam("type", type);
        }

        if(isApp) {
            // Adds onAppStartup=true only for calls flagged as app startup.
            request.setRequestParam("onAppStartup", "true");
        }

        request.setUrl(this.apiBaseUrl + GET_SETTINGS);
        // The backup URL gets the same "settings" suffix as the primary URL.
        request.setBackupUrl(this.apiBackupUrl + GET_SETTINGS);
        request.setMaxRetries(5);

        // prepare is an empty step that runs after the request is complete and before dispatch.
        prepare(request);
        handleRequest(request, tag, requestListener);
        // Returns the request id so callers can track the request they started.
        return request.getRequestId();
    }

    public void prepare(Request<?> request) {
    }

    private <T> void handleRequest(Request<T> request, String tag, RequestListener<T> listener) {
        // With a null listener the request is never submitted at all, not even to the network.
        if (listener != null) {
            CacheEntry<T> entry = request.getCacheEntry();
            if (entry != null) {
                try {
                    // Keys the cache entry on the full constructed URL. If the URL cannot be
                    // built, the cache is skipped and the request goes straight to the network.
                    entry.setUrl(request.constructURL());
                } catch (MalformedURLException e) {
                    RequestManager.getInstance().submit(request, tag, listener);
                    return;
                } catch (UnsupportedEncodingException e1) {
                    RequestManager.getInstance().submit(request, tag, listener);
                    return;
                }
                T cached = CacheManager.getInstance().get(entry);

                if (cached != null) {
                    // A cache hit is reported immediately but the request is still submitted
                    // below, so the listener can receive onSuccess twice: first with the cached
                    // result, then with the fresh one.
                    listener.onSuccess(cached, request);
                }
            }
            RequestManager.getInstance().submit(request, tag, listener);
        }
    }
}
