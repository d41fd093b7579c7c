/*
 * An Android service that records analytics events and user attributes sent to it as start
 * intents, stores them in a SQLite-backed database, and uploads them in batches. Start intents are
 * turned into messages for a background HandlerThread, whose handleMessage writes rows and tracks
 * time in app. A SendRunnable posted on the main handler builds one JSON payload per stored
 * session and POSTs them all; SendCallback then deletes the rows whose ids buildPayload collected
 * and reschedules the next run. Session ids and timestamps live in shared preferences, and binding
 * supplies the device id and market that every session id and header uses. Binding should
 * therefore happen before events are logged; otherwise ids end in "null".
 */
package com.renlenex.analytics.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.renlenex.animator.util.AppUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.renlenex.analytics.Experiment;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.EventRecord;
import com.renlenex.analytics.networking.NetworkRequest;
import com.renlenex.analytics.networking.RequestQueue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import garteto.database.AnalyticsDatabase;
import garteto.event.ActionEvent;
import garteto.event.AnalyticsEvent;
import garteto.event.EditorEvent;
import garteto.event.NavigationEvent;
import garteto.parser.StringParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PAanalyticsService extends Service implements Handler.Callback, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
  /**
   * The single batch-upload task, created in onCreate. It is re-posted by SendScheduler after each
   * submitted request, or by itself when there is nothing to send.
   */
  static Runnable sendRunnable;
  /**
   * The delay between upload runs, starting at 120000 ms (2 minutes). SendCallback doubles it
   * after each failure (2, 4, 8 minutes) and resets it to 2 minutes after an OK reply. It is
   * static, so the value outlives a single service instance.
   */
  static long retryDelayMillis = 2 * 60 * 1000L;
  /**
   * Used by both the batched and the direct-send requests, and can be replaced at runtime by the
   * endpoint action.
   */
  static String endpointUrl = "https://analytics.vendor.example/";
  /**
   * Created in onCreate, so it posts to the thread that runs the service's lifecycle callbacks;
   * upload runs execute there.
   */
  Handler mainHandler;
  /**
   * Row ids added by every buildPayload call, including the QA dump. They are deleted and cleared
   * only after an OK upload reply.
   */
  List<String> eventIds = new ArrayList<>();
  List<String> attributeIds = new ArrayList<>();
  /**
   * Set by SendRunnable just before it submits a request and cleared by SendCallback on either
   * outcome. While it is set, no second batch is submitted.
   */
  boolean isSending = false;
  /**
   * When set, adds "debug": true to every header and makes each batch upload also write a QA dump.
   */
  boolean debugMode = false;
  /**
   * When set, each event is also posted on its own as it is handled, and SendRunnable skips batch
   * uploads.
   */
  boolean directSend = false;
  /**
   * SendRunnable submits a batch only while this is true.
   */
  boolean enabled = true;
  /**
   * These package fields are filled from PackageInfo in onCreate. If that lookup throws, they keep
   * 0 or null, and a versionCode of 0 skips the version attribute and the version header.
   */
  private long firstInstallTime;
  private long lastUpdateTime;
  private String packageName;
  private String versionName;
  private int versionCode;
  /**
   * Written by startNewSession; event and attribute handling read the id from preferences instead,
   * via getCurrentSessionId.
   */
  private String sessionId;
  /**
   * Bound to the background looper, so handleMessage and the database inserts run off the main
   * thread.
   */
  private Handler eventHandler;
  /**
   * Milliseconds, but compared in seconds: the default of 15000 means a restart within 15 seconds
   * of the last session end keeps the same session.
   */
  private int sessionTimeoutMillis = 15000;
  /**
   * Registered in onCreate with a permission, so only senders holding the package's QA testing
   * permission can trigger a dump of all stored sessions.
   */
  private BroadcastReceiver qaReceiver = new BroadcastReceiver() {
    @Override public final void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("renlenex.qa.testing.request.action")) {
        new QaEventsDumpTask().execute();
      }
    }
  };
  /**
   * Static state shared by all instances. deviceId and market come from the bind intent; the
   * preferences hold SESSION_ID, SESSION_TIMESTAMP and AP_START_TIMESTAMP.
   */
  private static AnalyticsDatabase database;
  private static String market;
  private static String deviceId;
  private static SharedPreferences sessionPrefs;
  private static SharedPreferences.Editor sessionEditor;
  private static GoogleApiClient googleClient;
  /**
   * Defaults to 1; fillCommonFields sends a user id only when it is greater than 1.
   */
  private static long userId = 1;
  private static List<String> segments;
  private static List<Experiment> experiments;

  @Override public final void onCreate() {
    super.onCreate();

    // Multi-process mode, so other processes writing these session keys are seen when the
    // preferences are read.
    sessionPrefs = PAanalyticsService.this.getApplicationContext().getSharedPreferences(
        "APPLICATION_SESSION", Context.MODE_MULTI_PROCESS);
    sessionEditor = sessionPrefs.edit();

    // Dedicated low-priority thread; its looper drives handleMessage for every queued event,
    // attribute and stop message.
    HandlerThread backgroundThread =
        new HandlerThread("EventLoggingThread", Process.THREAD_PRIORITY_BACKGROUND);
    backgroundThread.start();
    Looper looper = backgroundThread.getLooper();
    eventHandler = new Handler(looper, this);
    mainHandler = new Handler();

    // The connection is asynchronous; onConnected later reads the last location to refine the
    // country code.
    googleClient = new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
    googleClient.connect();

    IntentFilter qaFilter = new IntentFilter();
    qaFilter.addAction("renlenex.qa.testing.request.action");
    // The broadcast is accepted only from senders holding this package-scoped permission.
    registerReceiver(qaReceiver, qaFilter, getPackageName() + ".permission.QA_TESTING", null);

    database = AnalyticsDatabase.getInstance(getApplicationContext());
    // A failed lookup is swallowed, so the service keeps running with default version and
    // install-time values.
    try {
      packageName = getPackageName();
      PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
      versionName = pInfo.versionName;
      versionCode = pInfo.versionCode;
      firstInstallTime = pInfo.firstInstallTime;
      lastUpdateTime = pInfo.lastUpdateTime;
    } catch (Exception e) {
      e.getMessage();
      AppUtils.editDefaultPreferences(this);
    }

    // The first batch upload runs one retryDelayMillis after creation, 2 minutes with the default
    // value.
    SendScheduler scheduler = new SendScheduler();
    sendRunnable = new SendRunnable(this, scheduler);
    mainHandler.postDelayed(sendRunnable, retryDelayMillis);

    PAanalytics.INSTANCE.logEvent(new NavigationEvent());
  }

  /**
   * Dispatches on the intent action. Logging actions are handed to the background handler, while
   * session, configuration and targeting actions update preferences or fields directly.
   */
  @Override public final int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    if (intent != null && intent.getAction() != null) {
      String intentAction = intent.getAction();
      switch (intentAction) {
        case "renlenex.analytics.log.event.action":
          if (eventHandler != null) {
            // Message 1 is handled as an event. A missing duration becomes -1, which insertEvent
            // treats as "no duration" and leaves the column unset.
            Message eventMessage = eventHandler.obtainMessage(1);
            Bundle data = new Bundle();
            data.putString("event_id", intent.getExtras().getString("event_id"));
            data.putString("data", intent.getExtras().getString("data"));
            data.putLong("timeStamp", intent.getExtras().getLong("timeStamp"));
            data.putLong("duration", intent.getExtras().getLong("duration", -1));
            eventMessage.setData(data);

            eventHandler.sendMessage(eventMessage);
          }
          break;
        case "renlenex.analytics.log.attribute.action":
          if (eventHandler != null) {
            // Message 2 is handled as an attribute; the value string must be a JSON object or it
            // is dropped in handleMessage.
            Message attributeMessage = eventHandler.obtainMessage(2);
            Bundle data = new Bundle();
            data.putString("attribute_name", intent.getExtras().getString("attribute_name"));
            data.putString("attribute_type", intent.getExtras().getString("attribute_type"));
            data.putString("attribute_value", intent.getExtras().getString("attribute_value"));
            attributeMessage.setData(data);

            eventHandler.sendMessage(attributeMessage);
          }
          break;
        case "renlenex.analytics.start.session.action": {
          // Both timestamps are in seconds. With the default timeout, an end at 1000 s and a start
          // at 1010 s gives 10 >= 15, which is false, so the session continues; a start at 1020 s
          // gives 20 >= 15 and a new session. With no stored end time (0), the difference is the
          // whole epoch and a new session always starts.
          long currentTS = System.currentTimeMillis() / 1000L;
          long lastTS = sessionPrefs.getLong("SESSION_TIMESTAMP", 0);
          boolean needsNew = (currentTS - lastTS >= sessionTimeoutMillis / 1000);
          if (needsNew) {
            startNewSession();
            new StringBuilder("Started new session ").append(sessionId);
            AppUtils.editDefaultPreferences(this);
          } else {
            AppUtils.editDefaultPreferences(this);
          }
          break;
        }
        case "renlenex.analytics.end.session.action":
          // Records the session end in seconds for the next start's timeout check; commit writes
          // synchronously.
          sessionEditor.putLong("SESSION_TIMESTAMP", System.currentTimeMillis() / 1000L);
          sessionEditor.commit();
          AppUtils.editDefaultPreferences(this);
          break;
        case "renlenex.analytics.debug.mode.action": {
          // The flag is also persisted in the analytics preferences file; onCreate does not read
          // it back.
          debugMode = intent.getBooleanExtra("debug_mode", false);
          SharedPreferences prefs = getSharedPreferences("renlenex_analytics_preferences", MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("debug_mode", debugMode);
          editor.apply();
          break;
        }
        case "renlenex.analytics.direct.send.action":
          directSend = intent.getBooleanExtra("direct_send", false);
          break;
        case "renlenex.analytics.session.timeout.action":
          // A missing extra reads as 0, so every later start satisfies difference >= 0 and opens a
          // new session.
          sessionTimeoutMillis = intent.getExtras().getInt("session_timeout");
          break;
        case "renlenex.analytics.configurable.action":
          enabled = intent.getExtras().getBoolean("is_enabled");
          break;
        case "renlenex.analytics.endpoint.action":
          // Static, so it changes the target of both the next batch upload and any direct sends.
          endpointUrl = intent.getExtras().getString("analytics_url");
          break;
        case "renlenex.analytics.update.user.action":
        case "renlenex.analytics.update.segment.action":
        case "renlenex.analytics.update.experiments.action":
          // The three targeting actions are matched again here; all three fields are static and
          // are read by fillCommonFields for every header.
          switch (intent.getAction()) {
            case "renlenex.analytics.update.user.action":
              // A missing extra falls back to 1, which leaves user_id out of headers.
              userId = intent.getLongExtra("user_id", 1);
              break;
            case "renlenex.analytics.update.segment.action":
              segments = intent.getStringArrayListExtra("segment");
              break;
            case "renlenex.analytics.update.experiments.action":
              experiments = (ArrayList<Experiment>) intent.getSerializableExtra("experiments");
              break;
          }
          break;
        case "app_resumed":
          // The start time is stored only when none is pending, so repeated resumes without a stop
          // keep the earliest start.
          if (sessionPrefs.getLong("AP_START_TIMESTAMP", 0) == 0) {
            sessionEditor.putLong("AP_START_TIMESTAMP", System.currentTimeMillis());
            sessionEditor.commit();
            AppUtils.editDefaultPreferences(this);
          }
          break;
        case "app_stoped":
          // Message 3 computes time in app on the background thread.
          Message message = eventHandler.obtainMessage(3);
          eventHandler.sendMessage(message);
          break;
      }
    }

    // START_NOT_STICKY: the system does not recreate the service after it is killed unless new
    // intents arrive.
    return START_NOT_STICKY;
  }

  /**
   * Returns null, so a bind yields no interface. Binding is used only to deliver the device id and
   * market, make sure a session exists, and log install or update data once per version code.
   */
  @Override public final IBinder onBind(Intent intent) {
    if (intent != null) {
      deviceId = intent.getStringExtra("device_id");

      market = intent.getStringExtra("market");

      // A session is started only when none is stored, so the first bind after install creates one
      // containing the device id just read.
      if (sessionPrefs != null && TextUtils.isEmpty(sessionPrefs.getString("SESSION_ID", null))) {
        startNewSession();
      }

      // The stored version code takes priority, and the intent's value is used only when nothing
      // is stored. For example: stored 0 and intent 0 is an install; stored 0, intent 12 and
      // current 13 is an update; stored 13 and current 13 logs nothing.
      int oldVersionCodeFromIntent = intent.getIntExtra("app_old_version", 0);
      SharedPreferences preferences =
          getSharedPreferences("renlenex_analytics_preferences", Context.MODE_PRIVATE);
      int oldVersionFromPrefs = preferences.getInt("renlenex_analytics_app_version_code_key", 0);
      int oldVersion =
          (oldVersionFromPrefs != 0) ? oldVersionFromPrefs : oldVersionCodeFromIntent;
      // Install path: an install event timestamped with firstInstallTime, plus the device
      // attributes and one-off identity and screen attributes.
      if (oldVersion == 0) {
        AnalyticsEvent installEvent = new EditorEvent();
        installEvent.timestamp = firstInstallTime;
        PAanalytics.INSTANCE.logEvent(installEvent);
        logDeviceAttributes();

        Context context = getApplicationContext();
        Attribute appAttribute = new Attribute();
        appAttribute.attributeName = "app";
        PAanalytics.INSTANCE.logAttribute(appAttribute.withStringValue(packageName));
        Attribute deviceIdAttribute = new Attribute();
        deviceIdAttribute.attributeName = "device_id";
        PAanalytics.INSTANCE.logAttribute(deviceIdAttribute.withStringValue(deviceId));
        Attribute installDateAttribute = new Attribute();
        installDateAttribute.attributeName = "install_date";
        PAanalytics.INSTANCE.logAttribute(installDateAttribute.withStringValue(AppUtils.formatDate(firstInstallTime)));
        Attribute platformAttribute = new Attribute();
        platformAttribute.attributeName = "platform";
        PAanalytics.INSTANCE.logAttribute(platformAttribute.withStringValue("android"));
        Attribute deviceModelAttribute = new Attribute();
        deviceModelAttribute.attributeName = "device_model";
        PAanalytics.INSTANCE.logAttribute(deviceModelAttribute.withStringValue(Build.MODEL));
        Attribute manufacturerAttribute = new Attribute();
        manufacturerAttribute.attributeName = "manufacturer";
        PAanalytics.INSTANCE.logAttribute(manufacturerAttribute.withStringValue(Build.MANUFACTURER));

        // Screen size in pixels from the default display, logged as two integer attributes.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Attribute resolutionXAttribute = new Attribute();
        resolutionXAttribute.attributeName = "screen_resolution_x";
        PAanalytics.INSTANCE.logAttribute(resolutionXAttribute.withIntegerValue(size.x));
        Attribute resolutionYAttribute = new Attribute();
        resolutionYAttribute.attributeName = "screen_resolution_y";
        PAanalytics.INSTANCE.logAttribute(resolutionYAttribute.withIntegerValue(size.y));

        // densityDpi is the density bucket from the app's resources, logged as an integer.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Attribute dpiAttribute = new Attribute();
        dpiAttribute.attributeName = "dpi";
        PAanalytics.INSTANCE.logAttribute(dpiAttribute.withIntegerValue(dm.densityDpi));
      } else if (oldVersion < versionCode) {
        AnalyticsEvent updateEvent = new ActionEvent();
        updateEvent.timestamp = lastUpdateTime;
        PAanalytics.INSTANCE.logEvent(updateEvent);

        Attribute updateDateAttribute = new Attribute();
        updateDateAttribute.attributeName = "latest_update_date";
        PAanalytics.INSTANCE.logAttribute(updateDateAttribute.withStringValue(AppUtils.formatDate(lastUpdateTime)));
        logDeviceAttributes();
      }

      // Saving the current code makes later binds of the same version skip both branches. When the
      // old code is not lower (for example after a downgrade), nothing is written.
      if (oldVersion < versionCode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("renlenex_analytics_app_version_code_key", versionCode);
        editor.apply();
      }
    }
    return null;
  }

  /**
   * Tears down in reverse of onCreate. quitSafely lets messages already due finish, so queued
   * inserts are not cut off.
   */
  @Override public final void onDestroy() {
    super.onDestroy();
    unregisterReceiver(qaReceiver);
    mainHandler.removeCallbacks(sendRunnable);
    eventHandler.getLooper().quitSafely();
    googleClient.disconnect();
  }

  /**
   * Runs on the background thread. It returns false, so the Handler's own handleMessage also runs,
   * which does nothing for a plain Handler.
   */
  @Override public final boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 1:
        // this is for logging events
        Bundle eventExtras = msg.getData();
        // Read from preferences rather than the field; when no session is stored, the id is "0_"
        // followed by the device id.
        String sessionId = getCurrentSessionId();
        String eventId = eventExtras.getString("event_id");
        String eventData = eventExtras.getString("data");
        Long timeStamp = eventExtras.getLong("timeStamp");
        // getLong returns a primitive, so a missing key becomes 0, and the -1 sentinel from
        // onStartCommand passes through.
        Long duration = eventExtras.getLong("duration");
        new StringBuilder("writing event to db ").append(eventId);
        AppUtils.editDefaultPreferences(this);
        // With direct send on, the event is posted immediately and is still stored for the batch
        // path.
        if (directSend) {
          sendEvent(timeStamp, eventId, eventData);
        }
        insertEvent(new EventRecord(sessionId, eventId, eventData, timeStamp, duration));
        break;
      case 2:
        // this is for logging attributes
        Bundle attributeExtras = msg.getData();
        String attributeSessionId = getCurrentSessionId();
        String attributeName = attributeExtras.getString("attribute_name");
        String attributeType = attributeExtras.getString("attribute_type");
        String attributeValue = attributeExtras.getString("attribute_value");
        new StringBuilder("writing attribute to db ").append(attributeName).append(" [").append(attributeValue)
            .append("]");
        AppUtils.editDefaultPreferences(this);

        try {
          // Parsing the value string can throw; in that case the attribute is not stored.
          Attribute attribute =
              new Attribute(attributeSessionId, attributeName, attributeType, new JSONObject(attributeValue));
          insertAttribute(attribute);
        } catch (JSONException e) {
          e.getMessage();
          AppUtils.editDefaultPreferences(this);
        }
        break;
      case 3:
        // time_in_app
        long start = sessionPrefs.getLong("AP_START_TIMESTAMP", 0);
        // Zero means no resume is pending, so a stop without a prior resume logs nothing.
        if (start != 0) {
          // The start is cleared before logging, so a second stop cannot count the same interval
          // again.
          sessionEditor.putLong("AP_START_TIMESTAMP", 0);
          sessionEditor.commit();

          AppUtils.editDefaultPreferences(this);
          AppUtils.editDefaultPreferences(this);

          // Whole seconds: a start at 1000000 ms and a stop at 1065500 ms give 65. Stays under one
          // second round to 0 and are not logged.
          long diffSec = (System.currentTimeMillis() - start) / 1000;
          if (diffSec != 0) {
            Attribute timeInApp = new Attribute();
            timeInApp.attributeName = "time_in_app";
            // The "$inc" type marks the value to be added to the running total rather than
            // replacing it.
            timeInApp.type = "$inc";
            timeInApp.value = new Attribute.TypedValue(Attribute.ValidValueTypes.LONG, diffSec).toJson();
            PAanalytics.INSTANCE.logAttribute(timeInApp);
          }
        }
        break;
    }
    return false;
  }

  // Sends a single event right away, alongside the regular batched sending.
  private void sendEvent(long timeStamp, String eventId, String eventData) {
    // The single payload is wrapped in an array to match the batch body, which is an array of
    // per-session payloads.
    JSONObject payload = new JSONObject();
    JSONArray payloads = new JSONArray();
    try {
      JSONObject header = new JSONObject();
      fillCommonFields(header, getCurrentSessionId());
      payload.put("header", header);
      JSONObject eventJson = new JSONObject();
      JSONArray eventsJson = new JSONArray();
      eventJson.put("timestamp", timeStamp);
      eventJson.put("event_type", eventId);
      // If the event data is not a JSON object, the direct send is abandoned; the caller still
      // stores the event.
      eventJson.put("data", new JSONObject(eventData));
      eventsJson.put(eventJson);
      payload.put("events", eventsJson);
      payloads.put(payload);
    } catch (JSONException e) {
      e.getMessage();
      AppUtils.editDefaultPreferences(this);
      return;
    }
    NetworkRequest request = new NetworkRequest<>(endpointUrl, StringParser.getInstance(), "POST");
    request.addBodyPart(payloads.toString());
    // DebugSendCallback does not touch isSending, the collected ids or the retry delay, so direct
    // sends never affect the batch cycle.
    RequestQueue.getInstance().submit(request, new DebugSendCallback(this));
    new StringBuilder("DEBUG EVENT : ").append(payloads.toString());
    AppUtils.editDefaultPreferences(this);
  }

  /**
   * Synchronized on the service, like the other database helpers, so reads from the send and QA
   * threads do not interleave with inserts from the background thread.
   */
  public final synchronized List<String> getSessionIds() {
    if (database == null) {
      return new ArrayList<>();
    }
    return database.getSessionIds();
  }

  /**
   * Does nothing when the database is unset or cannot be opened for writing; the event is then
   * lost.
   */
  private synchronized void insertEvent(EventRecord event) {
    if (database != null) {
      AnalyticsDatabase helper = database;
      SQLiteDatabase writableDatabase;
      try {
        writableDatabase = helper.getWritableDatabase();
      } catch (SQLiteException e) {
        Context helperContext = helper.context;
        e.getMessage();
        AppUtils.editDefaultPreferences(helperContext);
        return;
      }
      ContentValues values = new ContentValues();
      values.put("sessionId", event.sessionId);
      values.put("eventId", event.eventId);
      values.put("data", event.data);
      values.put("timeStamp", event.timeStamp);
      // -1 marks an event logged without a duration, so the column stays unset.
      if (event.duration.longValue() != -1L) {
        values.put("duration", event.duration);
      }
      writableDatabase.insert("events", null, values);
    }
  }

  private synchronized void insertAttribute(Attribute attribute) {
    if (database != null) {
      AnalyticsDatabase helper = database;
      SQLiteDatabase writableDatabase;
      try {
        writableDatabase = helper.getWritableDatabase();
      } catch (SQLiteException e) {
        Context helperContext = helper.context;
        e.getMessage();
        AppUtils.editDefaultPreferences(helperContext);
        return;
      }
      ContentValues values = new ContentValues();
      values.put("sessionId", attribute.sessionId);
      values.put("attributeName", attribute.attributeName);
      values.put("attributeType", attribute.getType());
      // The value is stored as JSON text; buildPayload later sends only its "value" member.
      values.put("attributeValue", attribute.value.toString());
      writableDatabase.insert("attributes", null, values);
    }
  }

  public final synchronized List<EventRecord> getEvents(String sessionId) {
    if (database == null) {
      return new ArrayList<>();
    }
    return database.getEvents(sessionId);
  }

  public final synchronized List<Attribute> getAttributes(String sessionId) {
    if (database == null) {
      return new ArrayList<>();
    }
    return database.getAttributes(sessionId);
  }

  /**
   * Removes the rows whose ids buildPayload collected, after a successful upload.
   */
  synchronized void deleteEvents(List<String> ids) {
    if (database != null) {
      database.deleteByIds("events", ids);
    }
  }

  synchronized void deleteAttributes(List<String> ids) {
    if (database != null) {
      database.deleteByIds("attributes", ids);
    }
  }

  /**
   * Builds one session's payload: the header plus "events" and "attributes" arrays. Each array is
   * omitted when empty. As a side effect, every row's id is added to eventIds or attributeIds for
   * later deletion.
   */
  final JSONObject buildPayload(String sessionId, List<EventRecord> events,
      List<Attribute> attributes) {
    JSONObject payload = new JSONObject();
    JSONObject header = new JSONObject();
    JSONArray eventsJson = new JSONArray();
    JSONArray attributesJson = new JSONArray();

    if (events != null) {
      for (EventRecord event : events) {
        JSONObject eventJson = new JSONObject();
        // Fields are added in order, so if the stored data fails to parse, the row is still
        // included with only event_type, and its id is still recorded.
        try {
          eventJson.put("event_type", event.eventId);
          eventJson.put("data", new JSONObject(event.data));
          eventJson.put("timestamp", event.timeStamp);
          eventJson.put("duration", event.duration);
        } catch (JSONException e) {
          e.getMessage();
          AppUtils.editDefaultPreferences(this);
        }
        eventIds.add(Integer.toString(event.id));
        eventsJson.put(eventJson);
      }
    }
    if (attributes != null) {
      for (Attribute attribute : attributes) {
        JSONObject attributeJson = new JSONObject();
        try {
          attributeJson.put("name", attribute.attributeName);
          attributeJson.put("type", attribute.getType());
          attributeJson.put("value", attribute.value.get("value"));
        } catch (JSONException e) {
          e.getMessage();
          AppUtils.editDefaultPreferences(this);
        }
        attributeIds.add(Integer.toString(attribute.id));
        attributesJson.put(attributeJson);
      }
    }

    // A header failure is swallowed, and the payload is returned with whatever was already added.
    try {
      fillCommonFields(header, sessionId);
      payload.put("header", header);
      if (eventsJson.length() > 0) payload.put("events", eventsJson);
      if (attributesJson.length() > 0) payload.put("attributes", attributesJson);
    } catch (JSONException e) {
      e.getMessage();
      AppUtils.editDefaultPreferences(this);
    }

    return payload;
  }

  /**
   * Attributes that can change between versions, logged on both install and update.
   */
  private void logDeviceAttributes() {
    Context context = getApplicationContext();
    Attribute appVersionAttribute = new Attribute();
    appVersionAttribute.attributeName = "app_version";
    PAanalytics.INSTANCE.logAttribute(appVersionAttribute.withStringValue(versionName));
    // Zero means the package lookup failed, so no version attribute is logged.
    if (versionCode > 0) {
      Attribute versionAttribute = new Attribute();
      versionAttribute.attributeName = "version";
      PAanalytics.INSTANCE.logAttribute(versionAttribute.withIntegerValue(versionCode));
    }
    Attribute osVersionAttribute = new Attribute();
    osVersionAttribute.attributeName = "os_version";
    PAanalytics.INSTANCE.logAttribute(osVersionAttribute.withStringValue(Build.VERSION.RELEASE));
    Attribute countryCodeAttribute = new Attribute();
    countryCodeAttribute.attributeName = "country_code";
    PAanalytics.INSTANCE.logAttribute(countryCodeAttribute.withStringValue(getCountryCode()));
    Attribute languageAttribute = new Attribute();
    languageAttribute.attributeName = "language_code";
    PAanalytics.INSTANCE.logAttribute(
        languageAttribute.withStringValue(context.getResources().getConfiguration().locale.getLanguage()));
  }

  /**
   * Fills the header shared by batch and direct payloads. With org.json, a null value removes the
   * key, so an unbound device id or market leaves that key out.
   */
  private void fillCommonFields(JSONObject header, String sessionId) throws JSONException {
    // header fields
    header.put("country_code", getCountryCode());
    header.put("app", "com.palabs.animator");
    header.put("device_id", deviceId);
    header.put("v", "1.4");
    header.put("session_id", sessionId);
    header.put("language_code",
        PAanalyticsService.this.getApplicationContext().getResources().getConfiguration().locale.getLanguage());

    if (TimeZone.getDefault() != null) {
      header.put("timezone", TimeZone.getDefault().getID());
      TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }
    // Debug flag set by the debug-mode action; omitted otherwise.
    if (debugMode) {
      header.put("debug", true);
    }
    if (versionCode > 0) {
      header.put("version", Integer.toString(versionCode));
    }
    header.put("platform", "android");
    header.put("market", market);

    JSONArray segmentsJson = null;
    // Segments and experiments are added only when non-empty.
    if (segments != null && segments.size() > 0) {
      segmentsJson = new JSONArray();
      for (String segment : segments) {
        segmentsJson.put(segment);
      }
    }
    if (segmentsJson != null) {
      header.put("segments", segmentsJson);
    }

    // Only ids above the default of 1 are sent.
    if (userId > 1) {
      header.put("user_id", userId);
    }

    JSONArray experimentsJson = buildExperimentsJson();
    if (experimentsJson != null) {
      header.put("experiments", experimentsJson);
    }
  }

  /**
   * Static so it can be used from the handler paths; it depends on onCreate having set
   * sessionPrefs.
   */
  private static String getCurrentSessionId() {
    return sessionPrefs.getString("SESSION_ID", "0_" + deviceId);
  }

  private void startNewSession() {
    // Format is milliseconds, an underscore and the device id, such as "12345_abc". commit is
    // synchronous, so the next read of SESSION_ID sees it.
    sessionId = System.currentTimeMillis() + "_" + deviceId;
    sessionEditor.putString("SESSION_ID", sessionId);
    sessionEditor.commit();
  }

  @Override public final void onConnected(Bundle bundle) {
    AppUtils.editDefaultPreferences(this);
    // The last location may be null; GeocodeLocationTask skips null.
    Location location = LocationServices.FusedLocationApi.getLastLocation(googleClient);
    new GeocodeLocationTask().execute(location);
  }

  @Override public final void onConnectionSuspended(int i) {
    AppUtils.editDefaultPreferences(this);
  }

  @Override public final void onConnectionFailed(ConnectionResult connectionResult) {
    AppUtils.editDefaultPreferences(this);
  }

  /**
   * Returns null when there are no experiments, so the header omits the key.
   */
  private static JSONArray buildExperimentsJson() throws JSONException {
    JSONArray experimentsJson = null;
    if (experiments != null && experiments.size() > 0) {
      experimentsJson = new JSONArray();
      for (Experiment experiment : experiments) {
        JSONObject experimentJson = new JSONObject();
        experimentJson.put("variant", experiment.getVariant());
        experimentJson.put("name", experiment.getName());
        experimentsJson.put(experimentJson);
      }
    }
    return experimentsJson;
  }

  /**
   * Resolution order: the country cached from geocoding, then the network country unless the phone
   * is CDMA, then the locale's country. The result is lowercased, and it is an empty string when
   * every source is empty or the locale is null.
   */
  private String getCountryCode() {
    SharedPreferences prefs = getSharedPreferences("location_preferences", Context.MODE_PRIVATE);
    String countryCode = prefs.getString("country_code", "");
    if (TextUtils.isEmpty(countryCode)) {
      TelephonyManager telephonyManager =
          (TelephonyManager) PAanalyticsService.this.getSystemService(Context.TELEPHONY_SERVICE);
      String networkCountry = telephonyManager.getNetworkCountryIso();
      if (!TextUtils.isEmpty(networkCountry) && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
        countryCode = networkCountry.toLowerCase();
      } else {
        Locale locale = getResources().getConfiguration().locale;
        if (locale != null) {
          countryCode = locale.getCountry().toLowerCase();
        }
      }
    }
    return countryCode.toLowerCase();
  }

  /**
   * Writes every stored session's payload to a file on external storage. Because it calls
   * buildPayload, the dumped rows' ids are also queued for deletion after the next OK upload.
   */
  final class QaEventsDumpTask extends AsyncTask<Void, Void, Void> {

    @Override protected final void onPreExecute() {
    }

    @Override protected final Void doInBackground(Void... params) {
      JSONArray fullEvents = new JSONArray();
      for (String session : getSessionIds()) {
        List<EventRecord> events = getEvents(session);
        List<Attribute> attributes = getAttributes(session);
        JSONObject payload = buildPayload(session, events, attributes);
        fullEvents.put(payload);
      }

      if (fullEvents.length() > 0) {
        String serialized = fullEvents.toString();
        FileOutputStream outputStream = null;
        try {
          // Opened in append mode, and each dump is followed by a comma, so successive dumps
          // accumulate as comma-separated arrays.
          outputStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" +
              packageName + "_qa_test_events.txt", true);
          outputStream.write(serialized.getBytes());
          outputStream.write(",".getBytes());
          outputStream.flush();
        } catch (IOException e) {
          e.getMessage();
          AppUtils.editDefaultPreferences(PAanalyticsService.this.getApplicationContext());
        } finally {
          if (outputStream != null) {
            try {
              outputStream.close();
            } catch (IOException e) {
              e.getMessage();
              AppUtils.editDefaultPreferences(PAanalyticsService.this.getApplicationContext());
            }
          }
        }
      }

      return null;
    }

    @Override protected final void onPostExecute(Void aVoid) {
    }

    @Override protected final void onProgressUpdate(Void... values) {
    }
  }

  /**
   * Refines the country code from the fused location's last fix, using only the first geocoder
   * result.
   */
  final class GeocodeLocationTask extends AsyncTask<Location, Void, Void> {

    @Override protected final Void doInBackground(Location... location) {
      Location loc = location[0];
      if (loc != null) {
        Geocoder geocoder = new Geocoder(PAanalyticsService.this.getApplicationContext());
        try {
          List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
          if (addresses != null && addresses.size() > 0) {
            String countryCode = addresses.get(0).getCountryCode();
            // Logs and caches only a country that differs from the current value; once cached,
            // getCountryCode returns it first.
            if (!TextUtils.isEmpty(countryCode) && !countryCode.toLowerCase().equals(getCountryCode())) {
              Attribute countryCodeAttribute = new Attribute();
              countryCodeAttribute.attributeName = "country_code";
              PAanalytics.INSTANCE.logAttribute(countryCodeAttribute.withStringValue(countryCode.toLowerCase()));

              SharedPreferences prefs =
                  PAanalyticsService.this.getSharedPreferences("location_preferences", Context.MODE_PRIVATE);
              SharedPreferences.Editor editor = prefs.edit();
              editor.putString("country_code", countryCode.toLowerCase());
              editor.apply();
            }
          }
        } catch (IOException e) {
          Context applicationContext = PAanalyticsService.this.getApplicationContext();
          e.getMessage();
          AppUtils.editDefaultPreferences(applicationContext);
        }
      }
      return null;
    }
  }

  /**
   * Reads retryDelayMillis at call time, so SendCallback sets the new delay before calling it.
   */
  final class SendScheduler {
    public final void scheduleNextSend() {
      PAanalyticsService.this.mainHandler.postDelayed(sendRunnable, retryDelayMillis);
    }
  }
}
