/*
 * A process-wide singleton that holds the Application, a persisted device id, the package version
 * code and the current Settings. The constructor registers the instance and must run exactly once
 * before any getInstance call; a second construction throws. The initSettings overloads each start
 * a CloudSettingsController request "settings" and differ in which listener and which boolean flag
 * they pass. Because the class extends Observable, setValueChanged lets registered observers react
 * to changes.
 */
package com.renlenex.privateapi;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.renlenex.common.exceptions.PAException;
import com.renlenex.common.request.Request;
import com.renlenex.common.request.RequestListener;
import com.renlenex.privateapi.controllers.CloudSettingsController;
import com.renlenex.privateapi.model.Settings;

import java.util.Observable;
import java.util.UUID;

import garteto.logging.LogSettings;

public class PABaseApplicationInstance extends Observable implements RequestListener<Settings> {
    //**********************************************************************************************
    //region Public Fields

    public static final String APP_SETTINGS_RECEIVED = "app.settings.received";

    //endregion
    //**********************************************************************************************

    //**********************************************************************************************
    //region Context

    private Application context;

    //endregion
    //**********************************************************************************************

    //**********************************************************************************************
    //region Fields

    private static PABaseApplicationInstance instance;
    /**
     * Built from the package name, for example com.x gives <external
     * storage>/Android/data/com.x/.cache/.
     */
    private final String cache;
    private String deviceId;

    /**
     * Static and reset to "google" every time the constructor runs.
     */
    public static String market = "google";
    /**
     * Starts as Settings.emptySettings rather than null, so getSettings returns an object until
     * someone calls setSettings with null.
     */
    private Settings settings = Settings.emptySettings;
    /**
     * Stays 0 when the package lookup in the constructor fails.
     */
    private int versionCode = 0;

    //endregion
    //**********************************************************************************************

    //**********************************************************************************************
    //region Constructors

    public PABaseApplicationInstance(Application context) {
        // Guards the singleton: constructing a second instance throws PAException instead of
        // replacing the first.
        if (instance != null) {
            throw new PAException(
                    "instance !=null", "trying to reinit with not null instance", "settings get instance");
        } else {
            this.context = context;

            PABaseApplicationInstance.market = "google";
            cache =
                    android.os.Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                            + context.getPackageName() + "/.cache/";
            // Assigned before the package lookup, so a failure in that lookup still leaves the
            // singleton registered.
            instance = this;
            PackageManager packageManager = context.getPackageManager();
            try {
                // Any exception is logged and swallowed, leaving versionCode at 0.
                versionCode = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
            } catch (Exception e) {  LogSettings.log(LOG_TAG, e); }
        }
    }

    //endregion
    //**********************************************************************************************

    //**********************************************************************************************
    //region Public Methods

    public void initSettings(RequestListener<Settings> listener) {
        // Passes true as the controller's flag; a null listener means no completion listener is
        // attached.
        CloudSettingsController cloudSettingsController =
                new CloudSettingsController("settings", true);
        if (listener != null) cloudSettingsController.setRequestCompleteListener(listener);
        cloudSettingsController.setCacheConfig(3);
        cloudSettingsController.doRequest();
    }

    /**
     * Passes false as the flag and always registers this instance as the completion listener.
     */
    public void initSettings() {
        CloudSettingsController cloudSettingsController =
                new CloudSettingsController("settings", false);
        cloudSettingsController.setRequestCompleteListener(this);
        cloudSettingsController.setCacheConfig(3);
        cloudSettingsController.doRequest();
    }

    /**
     * The same as the first overload, except the caller chooses the controller flag.
     */
    public void initSettings(RequestListener<Settings> listener, boolean cache) {
        CloudSettingsController cloudSettingsController =
                new CloudSettingsController("settings", cache);
        if (listener != null) cloudSettingsController.setRequestCompleteListener(listener);
        cloudSettingsController.setCacheConfig(3);
        cloudSettingsController.doRequest();
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Throws PAException until the constructor has run.
     */
    public static PABaseApplicationInstance getInstance() {
        if (instance == null) {
            throw new PAException(
                    "instance == null",
                    "getInstance() when instance == null",
                    "instance not created yet");
        } else return instance;
    }

    public Application getContext() {
        return context;
    }

    /**
     * Resolves the id lazily, in three steps: the in-memory copy, then a SharedPreferences file
     * and key both named "<package>.deviceid.key", and finally a newly generated id.
     */
    public String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        } else {
            String deviceIdKey = context.getPackageName() + ".deviceid.key";
            deviceId =
                    getContext()
                            .getSharedPreferences(deviceIdKey, Context.MODE_PRIVATE)
                            .getString(deviceIdKey, "");
            // A missing key reads as "", so this check covers both an absent value and a stored
            // empty one.
            if (TextUtils.isEmpty(deviceId)) {
                // The id is "andy-" plus a random UUID, persisted so it stays the same across
                // restarts until app data is cleared.
                deviceId = "andy-" + UUID.randomUUID().toString();
                getContext()
                        .getSharedPreferences(deviceIdKey, Context.MODE_PRIVATE)
                        .edit()
                        .putString(deviceIdKey, deviceId)
                        .commit();
            }
            return deviceId;
        }
    }

    public int getVersionCode() {
        return versionCode;
    }

    //endregion
    //**********************************************************************************************


    //**********************************************************************************************
    //region Override Methods

    @Override public void onSuccess(Settings t, Request<Settings> originalRequest) {

    }

    @Override public void onFailure(Exception e, Request<Settings> originalRequest) {

    }

    @Override public void onProgressUpdate(Integer... progress) {

    }

    @Override public void onCancelRequest(Settings t, Request<Settings> originalRequest) {

    }

    //endregion
    //**********************************************************************************************

    public static final String LOG_TAG = PABaseApplicationInstance.class.getCanonicalName();


    /**
     * setChanged is required first, because Observable.notifyObservers does nothing unless the
     * changed flag is set; observers receive a null argument and the flag is then cleared.
     */
    public void setValueChanged() {
        setChanged();
        notifyObservers();
    }
}
