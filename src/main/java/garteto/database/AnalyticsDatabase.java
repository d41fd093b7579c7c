/*
 * Keeps analytics events and attributes in a SQLite file so they can be read back per session and
 * deleted once handled. A caller lists sessions with getSessionIds, reads each session's rows with
 * getEvents and getAttributes, and then removes the handled rows with deleteByIds, passing their
 * row ids. One helper is shared through getInstance, and the database connection is opened lazily
 * by the read and write calls.
 */
package garteto.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.EventRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics store: events and attributes waiting to be sent, each row under its session id.
 */
public final class AnalyticsDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper; getInstance replaces it when called with a different application context.
     */
    private static AnalyticsDatabase instance;

    public final Context context;

    private AnalyticsDatabase(Context context) {
        // Version 1 with the default cursor factory; onCreate builds the schema the first time the
        // file is opened.
        super(context, "renlenex_analytics.db", null, 1);
        this.context = context;
    }

    /** One helper per application context. */
    public static synchronized AnalyticsDatabase getInstance(Context context) {
        // Normalising to the application context makes calls from different activities of one app
        // compare equal below, so they share one helper.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new AnalyticsDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables use AUTOINCREMENT ids, so ids only grow and ordering by id gives insert
        // order; duration may be NULL.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, sessionId TEXT, eventId TEXT, "
                + "data TEXT, timeStamp INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE attributes (id INTEGER PRIMARY KEY AUTOINCREMENT, sessionId TEXT, "
                + "attributeName TEXT, attributeType TEXT, attributeValue TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Every session that still has events or attributes. */
    public List<String> getSessionIds() {
        List<String> ids = new ArrayList<>();
        // UNION drops duplicates, so a session with rows in both tables is listed once, and a NULL
        // session id comes back as a single null.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT sessionId FROM events UNION SELECT sessionId FROM attributes", null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    public List<EventRecord> getEvents(String sessionId) {
        List<EventRecord> events = new ArrayList<>();
        // The id order returns a session's events oldest first.
        Cursor cursor = getReadableDatabase().query("events",
                new String[]{"id", "sessionId", "eventId", "data", "timeStamp", "duration"},
                "sessionId = ?", new String[]{sessionId}, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // A NULL duration becomes a null Long rather than 0; the row id is set after
                // construction because the constructor does not take it.
                EventRecord event = new EventRecord(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getLong(4), cursor.isNull(5) ? null : cursor.getLong(5));
                event.id = cursor.getInt(0);
                events.add(event);
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    /** Each attribute keeps its row id in sequence and its session id in category. */
    public List<Attribute> getAttributes(String sessionId) {
        List<Attribute> attributes = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("attributes",
                new String[]{"id", "sessionId", "attributeName", "attributeType", "attributeValue"},
                "sessionId = ?", new String[]{sessionId}, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                Attribute attribute = new Attribute();
                attribute.id = cursor.getInt(0);
                attribute.sessionId = cursor.getString(1);
                attribute.attributeName = cursor.getString(2);
                attribute.type = cursor.getString(3);
                try {
                    // A value that is not valid JSON is logged, and the attribute is still added
                    // without a value parsed from the row.
                    attribute.value = new JSONObject(cursor.getString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                attributes.add(attribute);
            }
        } finally {
            cursor.close();
        }
        return attributes;
    }

    /** Deletes the rows with these ids from the table "events" or "attributes". */
    public void deleteByIds(String table, List<String> ids) {
        // All deletions run in one transaction: if any of them throws, endTransaction runs without
        // success and none is kept. The table name goes into the statement as given, so it must be
        // one of the two tables. An empty list commits nothing.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String id : ids) {
                db.delete(table, "id = ?", new String[]{id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
