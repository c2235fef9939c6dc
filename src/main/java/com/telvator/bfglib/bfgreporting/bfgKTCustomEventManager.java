/*
 * Stores tracking request URLs in a SQLite table and sends them one at a time as HTTP GET requests
 * from an IntentService. Callers queue events through writeKontagentEventToDatabase, which evicts
 * the oldest row once the table holds 1000 rows. Each service intent sends the oldest stored URL
 * if the network is reachable and rows exist. A 200 or 400 reply deletes that row and starts the
 * service again, so the queue drains one request per intent until it is empty, the network is down
 * or a request fails. App-resume notifications, and reachability notifications while the network
 * is up, also start the service; the database helper and the running flag are static and shared by
 * callers and the service thread.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class bfgKTCustomEventManager extends IntentService {
    public static final String TAG = "bfgKTCustomEventManager";
    /**
     * Row count at which a new write first evicts the oldest row, so the table normally stays at
     * 1000 entries.
     */
    private static final long MAX_NUMBER_OF_EVENTS = 1000;
    /**
     * Sending happens inside this lock, so only one HTTP request runs at a time across threads.
     */
    public static final Object LOCK = new Object();

    private static bfgKontagentDatabaseHelper sDbHelper;
    /**
     * Set true at the start of sendKontagentRequest and cleared on each return; onHandleIntent
     * skips sending while it is true, and volatile makes the change visible across threads.
     */
    private static volatile boolean sQueueRunning = false;

    public bfgKTCustomEventManager() {
        super("bfgKTCustomEventManager");
    }

    public static void writeKontagentEventToDatabase(final String url) {
        // Lets events be queued before the service has run onCreate, using the application context
        // from bfgManager.
        if (sDbHelper == null) {
            bfgLog.e(TAG, "dbHelper is null, attempting to initialize with bfgManager context");
            sDbHelper = bfgKontagentDatabaseHelper.getInstance(bfgManager.getBaseContext().getApplicationContext());
        }
        try {
            // For example, with 1000 rows stored, the oldest-dated row is removed and the new URL
            // inserted, keeping 1000.
            if (DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent") >= MAX_NUMBER_OF_EVENTS) {
                deleteRowAndInsertNewRow(url);
            } else {
                long result = insertRow(url);
                // SQLiteDatabase.insert returns -1 on failure, and insertRow also returns -1 if it
                // caught an exception.
                if (result == -1) {
                    bfgLog.e(TAG, "There was an error writing to the database.");

                    bfgReporting.sharedInstance().logGenericError("ktCustomEventError", new Hashtable<String, Object>() {{
                        put("error", "could not write to database");
                    }});
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "writeKontagentEventToDatabase() hit exception with: url = [" + url + "] and exception: " + e);
        }
    }

    private static long insertRow(final String url) {
        long result = -1;
        try {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            Date date = new Date();
            values.put("url", url);
            values.put("date", date.getTime());
            // The random uuid is the key used later to delete exactly this row, even if two events
            // share a timestamp.
            values.put("uuid", UUID.randomUUID().toString());
            result = db.insert("bfgKontagent", null, values);
        } catch (Exception e) {
            bfgLog.e(TAG, "insertRow() called with: url = [" + url + "], hit exception: " + e);
        }
        return result;
    }

    // The table is full: drop one stored event to make room for the new one.
    private static void deleteRowAndInsertNewRow(String url) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();
            // Ascending date order puts the oldest event first; on an empty table nothing is
            // deleted.
            String rawQuery = "SELECT * FROM bfgKontagent ORDER BY date ASC;";
            cursor = db.rawQuery(rawQuery, null);
            if (cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                String where = "uuid = ?";
                String[] whereArgs = {uuid};
                db.delete("bfgKontagent", where, whereArgs);
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "deleteRowAndInsertNewRow() called with: url = [" + url + "] hit exception : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs outside the try, so the new event is inserted even if the eviction failed.
        insertRow(url);
    }

    private static void deleteRow(String UUID) {
        try {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();
            String where = "uuid = ?";
            String[] whereArgs = {UUID};
            db.delete("bfgKontagent", where, whereArgs);
            // Starting the service again after a delete makes the next intent send the following
            // queued event, which chains the drain.
            Intent intent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
            bfgManager.getBaseContext().startService(intent);
        } catch (Exception e) {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        }
    }

    private static HashMap<String, String> getEventFromDatabase() {
        HashMap<String, String> result = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sDbHelper.getReadableDatabase();
            String rawQuery = "SELECT * FROM bfgKontagent ORDER BY date ASC;";
            cursor = db.rawQuery(rawQuery, null);
            // Only the first row is read before the break; on an empty table the map stays empty
            // and the caller gets null url and uuid.
            while (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                if (!TextUtils.isEmpty(url)) {
                    result.put("url", url);
                }
                String UUID = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                if (!TextUtils.isEmpty(UUID)) {
                    result.put("uuid", UUID);
                }
                break;
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static void sendKontagentRequest() {
        sQueueRunning = true;
        HashMap<String, String> result = getEventFromDatabase();
        String url = result.get("url");
        String uuid = result.get("uuid");
        synchronized (LOCK) {
            // On a missing or invalid URL, a missing uuid or no network, the row is left in place
            // for a later attempt.
            if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url) || TextUtils.isEmpty(uuid) || bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
                sQueueRunning = false;
                return;
            }
            HttpClient client = null;
            try {
                client = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse response = client.execute(request);
                // A 400 is handled like a 200, so the row is dropped rather than retried; any
                // other status or an exception leaves it queued.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
                    deleteRow(uuid);
                }
            } catch (Exception e) {
                bfgLog.e(TAG, "Exception creating or executing http request: " + e);
            } finally {
                if (client != null) {
                    // Shutting down the connection manager releases the client's connections after
                    // each single request.
                    client.getConnectionManager().shutdown();
                }
            }
            // Not reached if the finally block throws, which would leave the flag set.
            sQueueRunning = false;
        }
    }

    public static void notification_application_resumed(NSNotification notification) {
        Intent intent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
        bfgManager.getBaseContext().startService(intent);
    }

    public static void notification_network_changed(NSNotification notification) {
        if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            Intent intent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
            bfgManager.getBaseContext().startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());
        if (NSNotificationCenter.defaultCenter() != null) {
            // Observers are registered by method name, so these strings must match the static
            // notification handlers below.
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fetched again for each intent because onDestroy closes the shared helper.
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());
        try {
            if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
                long count = DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent");
                // The flag check keeps a new intent from sending while another send is still
                // marked running.
                if (count > 0 && !sQueueRunning) {
                    sendKontagentRequest();
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "onHandleIntent() hit exception: " + e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper shared with the static write methods; the next onCreate or
        // onHandleIntent fetches it again.
        sDbHelper.close();
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().removeObserver(this);
        }
    }
}
