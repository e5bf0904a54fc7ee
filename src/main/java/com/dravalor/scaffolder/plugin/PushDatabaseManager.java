/*
 * Keeps push notifications and push-registration data in a local SQLite database and hands results
 * back as org.json objects and arrays. Every data method gets the shared connection from
 * openDatabase() on the singleton and gives it back with closeDatabase(). A reference counter
 * opens the helper's writable database on the first acquire and closes it on the last release.
 * Notification rows go into pushNotificationCenter: STATUS is empty for unread and "read" once
 * marked. PN_USER holds registration rows and PN_SETTINGS holds per-category switches. Timestamps
 * are "yyyy-MM-dd HH:mm:ss" strings, so SQL ordering and expiry checks are string comparisons.
 * Errors are logged and swallowed, leaving default responses.
 */
package com.dravalor.scaffolder.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database Manager for Push Notifications.
 * This class manages the PUSHNOTIFICATIONCENTER and PN_USER tables
 */
public class PushDatabaseManager implements PushConstants {

    private static final String TAG = "NORTHWINDPushDBManager";
    /**
     * Lazily created single instance. Every method reaches the connection through
     * getInstance(context) rather than this, so all callers share one counter and one connection.
     */
    private static PushDatabaseManager sSingleton;

    /**
     * Number of openDatabase() calls not yet matched by closeDatabase(). Both methods are
     * synchronized on the instance, so increments and decrements do not interleave.
     */
    private int mOpenCounter;

    private PushDatabaseHelper mDatabaseHelper;
    /**
     * Shared connection returned by openDatabase(). Once the count falls to zero it still points
     * at the closed object until the next first acquire replaces it.
     */
    private SQLiteDatabase mDatabase;

    private PushDatabaseManager(Context context) {
        Log.i(TAG, "PushDatabaseManager Constructor");
        // Only getInstance builds this object, so the helper is bound to the context given on the
        // very first call. Contexts passed later are ignored here.
        mDatabaseHelper = PushDatabaseHelper.getInstance(context);
    }

    /**
     * Class-level synchronization, so two threads racing on the first call cannot build two
     * managers with separate counters.
     */
    public static synchronized PushDatabaseManager getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new PushDatabaseManager(context);
        }
        return sSingleton;
    }

    /**
     * This method will insert the received notification in the
     * pushNotificationCenter table.
     * 
     * @param receivedNotification
     *        the notification payload containing "additionalData"
     */
    public synchronized void insertIntoNotificationCenter(Context context,
            JSONObject receivedNotification) {

        try {
            Log.i(TAG, "insertIntoNotificationCenter");
            // The connection is taken before any parsing, so any later exception still reaches the
            // finally block, whose closeDatabase() balances this acquire.
            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            // getJSONObject throws if "additionalData" is missing or is not an object. The generic
            // catch below logs it and nothing is inserted.
            JSONObject additionalJsonObject =
                    receivedNotification.getJSONObject("additionalData");
            // Captured before any unwrapping, so ADDITIONAL_DATA stores the outer object,
            // including its "jsonData" wrapper when there is one.
            String jsonAddData = additionalJsonObject.toString();

            /*
             * The message fields may be wrapped in a "jsonData" field, given
             * either as a JSON string or as a JSON object.
             */
            if (additionalJsonObject.has("jsonData")) {
                Object jsonDataObj = additionalJsonObject.get("jsonData");
                // A string value such as "{\"msgId\":\"5\"}" is parsed into a new object. An
                // object value is used as it is. Either way the fields below are then read from
                // the inner object.
                if (jsonDataObj instanceof String) {
                    additionalJsonObject =
                            new JSONObject(String.valueOf(jsonDataObj));
                    Log.i(TAG, "After 1 parse DB additionalJsonObject: "
                            + " :" + additionalJsonObject.toString());
                } else {

                    additionalJsonObject =
                            additionalJsonObject.getJSONObject("jsonData");
                    Log.i(TAG, "After 2 parse DB additionalJsonObject: "
                            + " :" + additionalJsonObject.toString());
                }
            }
            // get() throws when a key is absent, so all seven fields are required. The String
            // casts also throw for non-string JSON values; for example a numeric msgId of 5 raises
            // ClassCastException. The catch-all handles it and no row is written.
            String messageId =
                    (String) additionalJsonObject.get("msgId");
            String inboxExpiry =
                    (String) additionalJsonObject.get("inbox_expiry");
            String category_id =
                    (String) additionalJsonObject.get("cat_id");
            String category =
                    (String) additionalJsonObject.get("cat_name");
            String template_id =
                    (String) additionalJsonObject.get("template_id");
            String message =
                    (String) additionalJsonObject.get("full_desc");
            String title =
                    (String) additionalJsonObject.get("notif_title");
            String entryDate = getCurrentDate();

            ContentValues contentValues = new ContentValues();

            // The id is stored as an integer: "42" becomes 42. A non-numeric id throws
            // NumberFormatException and the insert is skipped.
            contentValues.put("MESSAGE_ID",
                    Integer.parseInt(messageId));
            contentValues.put("CATEGORY_ID", category_id);
            contentValues.put("CATEGORY", category);
            contentValues.put("TITLE", title);
            contentValues.put("MESSAGE", message);
            contentValues.put("ADDITIONAL_DATA", jsonAddData);
            contentValues.put("TEMPLATE_ID", template_id);
            // An empty STATUS is what getUnreadNotificationsCount treats as unread.
            // updateNotifications later replaces it with "read".
            contentValues.put("STATUS", "");
            contentValues.put("ENTRY_DATE", entryDate);
            // Keeps only the part before "T": an ISO value "yyyy-MM-ddTHH:mm:ss" becomes
            // "yyyy-MM-dd", and a value without "T" is kept whole. In string comparison, a
            // date-only value sorts below every "yyyy-MM-dd HH:mm:ss" timestamp of that same day.
            contentValues.put("EXPIRY_DATE", inboxExpiry.split("T")[0]);

            if (null != db) {

                // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint of the table
                // replaces the existing row instead of failing. If MESSAGE_ID is so constrained, a
                // repeated notification overwrites the earlier one.
                db.insertWithOnConflict("pushNotificationCenter", "",
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                Log.i(TAG, "insertIntoNotificationCenter Success++++++++: ");
            } else {
                Log.i(TAG, "insertIntoNotificationCenter Failure++++++++: ");
            }

        } catch (SQLException e) {
            Log.i(TAG,
                    "insertIntoNotificationCenter SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "insertIntoNotificationCenter Exception++++++++: " + e);
        } finally {
            PushDatabaseManager.getInstance(context).closeDatabase();
        }
    }

    /**
     * This method will insert the received transaction notification in the
     * pushNotificationCenter table. Missing fields default to empty values
     * and the expiry date is set a few minutes ahead of the current time.
     * 
     * @param receivedNotification
     *        the notification payload containing "additionalData"
     */
    public synchronized void insertIntoNotificationCenterTXN(Context context,
            JSONObject receivedNotification) throws JSONException {

        try {

            // Unlike insertIntoNotificationCenter, no "jsonData" unwrapping happens here: every
            // field is read straight from additionalData.
            JSONObject additionalJsonObject =
                    receivedNotification.getJSONObject("additionalData");
            String jsonAddData = additionalJsonObject.toString();

            // Defaults to "0" so that parseInt below succeeds when "msgId" is absent. Every such
            // row is then stored with MESSAGE_ID 0.
            String messageId = "0";
            String inboxExpiry = null;

            if (additionalJsonObject.has("msgId")) {
                messageId = (String) additionalJsonObject.get("msgId");
            }

            if (additionalJsonObject.has("inbox_expiry")) {
                inboxExpiry =
                        (String) additionalJsonObject.get("inbox_expiry");
            }

            // Each optional field falls back to an empty string when its key is missing. Present
            // values must still be JSON strings, or the cast throws and the catch-all skips the
            // insert.
            String category_id = "";
            if (additionalJsonObject.has("cat_id")) {
                category_id =
                        (String) additionalJsonObject.get("cat_id");
            }
            String category = "";
            if (additionalJsonObject.has("cat_name")) {
                category =
                        (String) additionalJsonObject.get("cat_name");
            }

            String template_id = "";
            if (additionalJsonObject.has("template_id")) {
                template_id =
                        (String) additionalJsonObject.get("template_id");
            }
            String message = "";
            if (additionalJsonObject.has("full_desc")) {
                message = (String) additionalJsonObject.get("full_desc");
            }
            String title = "";
            if (additionalJsonObject.has("notif_title")) {
                title =
                        (String) additionalJsonObject
                                .get("notif_title");
            }

            String entryDate = getCurrentDate();

            // The expiry written is always now plus four minutes from getInboxExpiryDate, whatever
            // the payload carried. For example, an entry at 10:00:00 expires at 10:04:00, so
            // getTransactionRecords returns it only briefly.
            inboxExpiry = getInboxExpiryDate();
            /*
             * ContentValues is used to insert content into database.
             */
            ContentValues contentValues = new ContentValues();

            contentValues.put("MESSAGE_ID",
                    Integer.parseInt(messageId));
            contentValues.put("CATEGORY_ID", category_id);
            contentValues.put("CATEGORY", category);
            contentValues.put("TITLE", title);
            contentValues.put("MESSAGE", message);
            contentValues.put("ADDITIONAL_DATA", jsonAddData);
            contentValues.put("TEMPLATE_ID", template_id);
            contentValues.put("STATUS", "");
            contentValues.put("ENTRY_DATE", entryDate);
            contentValues.put("EXPIRY_DATE", inboxExpiry);

            /* Open database for push notifications */
            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {
                db.insertWithOnConflict("pushNotificationCenter", "",
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                Log.i(TAG,
                        "insertIntoNotificationCenterTXN Success++++++++: ");
                PushDatabaseManager.getInstance(context).closeDatabase();
            } else {
                Log.i(TAG,
                        "insertIntoNotificationCenterTXN Failure++++++++: ");
            }

        } catch (SQLException e) {
            Log.i(TAG,
                    "insertIntoNotificationCenterTXN SQLException++++++++: "
                            + e);
        } catch (Exception e) {
            Log.i(TAG, "insertIntoNotificationCenterTXN Exception++++++++: "
                    + e);
        }
    }

    /**
     * This method will retrieve all records from the table
     * PUSHNOTIFICATIONCENTER, newest first
     */
    public synchronized JSONArray getAllNotifications(Context context) {

        // Returned in every case: empty if the database is unavailable or the query fails, and
        // without any row whose JSON building failed.
        JSONArray jsonArray = new JSONArray();
        try {
            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {
                // ENTRY_DATE is a zero-padded fixed-width string, so descending string order is
                // newest first. Copied rows sort by whatever ENTRY_DATE strings they were given.
                // Upper- and lower-case table names refer to the same SQLite table.
                String sql =
                        "SELECT * FROM PUSHNOTIFICATIONCENTER "
                                + "ORDER BY ENTRY_DATE DESC";

                Cursor c = db.rawQuery(sql, new String[] {});

                if (null != c) {
                    // moveToFirst() is false on an empty table, which skips the loop and yields an
                    // empty array.
                    if (c.moveToFirst()) {
                        do {
                            // The try sits inside the loop, so a JSONException drops only the
                            // current row and iteration continues.
                            try {
                                JSONObject recordObject = new JSONObject();

                                // getString returns each column as text: an integer MESSAGE_ID of
                                // 42 comes back as "42". A NULL column gives null, and org.json's
                                // put with a null value leaves that key out of the record.
                                recordObject.put("MESSAGE_ID",
                                        c.getString(c
                                                .getColumnIndex("MESSAGE_ID")));
                                recordObject.put("CATEGORY_ID",
                                        c.getString(c
                                                .getColumnIndex("CATEGORY_ID")));
                                recordObject.put("CATEGORY",
                                        c.getString(c
                                                .getColumnIndex("CATEGORY")));
                                recordObject.put("TITLE", c.getString(c
                                        .getColumnIndex("TITLE")));
                                recordObject.put("MESSAGE",
                                        c.getString(c
                                                .getColumnIndex("MESSAGE")));
                                recordObject.put("TEMPLATE_ID",
                                        c.getString(c
                                                .getColumnIndex("TEMPLATE_ID")));
                                recordObject.put("ADDITIONAL_DATA",
                                        c.getString(c
                                                .getColumnIndex("ADDITIONAL_DATA")));
                                recordObject.put("STATUS",
                                        c.getString(c
                                                .getColumnIndex("STATUS")));
                                recordObject.put("ENTRY_DATE",
                                        c.getString(c
                                                .getColumnIndex("ENTRY_DATE")));
                                recordObject.put("EXPIRY_DATE",
                                        c.getString(c
                                                .getColumnIndex("EXPIRY_DATE")));
                                jsonArray.put(recordObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i(TAG,
                                        "getAllNotifications Exception++++++++"
                                                + e);
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }

                // Released only inside the non-null branch, after the cursor has been closed.
                PushDatabaseManager.getInstance(context).closeDatabase();
            }
        } catch (SQLException e) {
            Log.i(TAG, "getAllNotifications SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "getAllNotifications Exception++++++++: " + e);
        }
        Log.i(TAG, "getAllNotifications count++++++ "
                + jsonArray.length());
        return jsonArray;
    }

    /**
     * Method to retrieve the latest unexpired record of the requested
     * category from PUSHNOTIFICATIONCENTER
     */
    public synchronized JSONArray getTransactionRecords(Context context,
            JSONObject requestJson) {

        JSONArray jsonArray = new JSONArray();
        try {
            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {
                Log.i(TAG, "getTransactionRecords++++++++: "
                        + requestJson.toString());

                // getString throws if the request has no "category". The catch below logs it, and
                // finally still releases the connection, so an empty array is returned.
                String category = requestJson.getString("category");
                String currentDate = getCurrentDate();

                // Matches are unexpired rows of that category, compared as strings against the
                // current timestamp. For example, EXPIRY_DATE "... 10:04:00" passes at "...
                // 10:02:30". LIMIT 1 keeps only the newest, so the loop below runs at most once.
                String sql =
                        "SELECT * FROM pushNotificationCenter"
                                + " WHERE EXPIRY_DATE >= ? AND CATEGORY = ?"
                                + " ORDER BY ENTRY_DATE DESC LIMIT 1";

                Cursor c =
                        db.rawQuery(sql, new String[] { currentDate,
                                category });

                if (null != c) {
                    if (c.moveToFirst()) {
                        do {
                            try {
                                JSONObject recordObject = new JSONObject();

                                recordObject.put("MESSAGE_ID",
                                        c.getString(c
                                                .getColumnIndex("MESSAGE_ID")));
                                recordObject.put("CATEGORY_ID",
                                        c.getString(c
                                                .getColumnIndex("CATEGORY_ID")));
                                recordObject.put("CATEGORY",
                                        c.getString(c
                                                .getColumnIndex("CATEGORY")));
                                recordObject.put("TITLE", c.getString(c
                                        .getColumnIndex("TITLE")));
                                recordObject.put("MESSAGE",
                                        c.getString(c
                                                .getColumnIndex("MESSAGE")));
                                recordObject.put("TEMPLATE_ID",
                                        c.getString(c
                                                .getColumnIndex("TEMPLATE_ID")));
                                recordObject.put("ADDITIONAL_DATA",
                                        c.getString(c
                                                .getColumnIndex("ADDITIONAL_DATA")));
                                recordObject.put("STATUS",
                                        c.getString(c
                                                .getColumnIndex("STATUS")));
                                recordObject.put("ENTRY_DATE",
                                        c.getString(c
                                                .getColumnIndex("ENTRY_DATE")));
                                recordObject.put("EXPIRY_DATE",
                                        c.getString(c
                                                .getColumnIndex("EXPIRY_DATE")));
                                jsonArray.put(recordObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i(TAG,
                                        "getTransactionRecords Exception++++++++"
                                                + e);
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
        } catch (SQLException e) {
            Log.i(TAG, "getTransactionRecords SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "getTransactionRecords Exception++++++++: " + e);
        } finally {
            // Always releases here, whether or not db was null and whether or not an exception
            // occurred.
            PushDatabaseManager.getInstance(context).closeDatabase();
        }
        Log.i(TAG, "getTransactionRecords count++++++ "
                + jsonArray.length());
        return jsonArray;
    }

    /** Method to delete the expired messages from PUSHNOTIFICATIONCENTER */
    public synchronized JSONObject deleteExpiredNotifications(Context context,
            String[] notIds) {

        JSONObject response = new JSONObject();

        try {
            // Starts as false and becomes true only after the DELETE has run.
            response.put("isSuccessful", false);

            Log.i(TAG, "deleteExpiredNotifications++++++++: "
                    + Arrays.toString(notIds));

            // Only numeric ids are placed into the statement
            List<String> safeIds = new ArrayList<String>();
            // Each id is reduced to its numeric value before it can reach SQL: " 17 " becomes
            // "17". Null entries are skipped. A non-numeric id throws before the database is
            // opened, so nothing is deleted and false is returned.
            for (String notId : notIds) {
                if (null != notId) {
                    safeIds.add(String.valueOf(Long.parseLong(notId.trim())));
                }
            }

            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {

                // Removes exactly the listed MESSAGE_IDs, without checking EXPIRY_DATE. With no
                // ids, the list becomes "IN ()", which SQLite accepts and which matches no row.
                db.execSQL(String.format(
                        "DELETE FROM pushNotificationCenter WHERE MESSAGE_ID IN (%s);",
                        TextUtils.join(", ", safeIds)));

                PushDatabaseManager.getInstance(context).closeDatabase();
                response.put("isSuccessful", true);
            }
        } catch (SQLException e) {
            Log.i(TAG, "deleteExpiredNotifications SQLException++++++++: "
                    + e);
        } catch (Exception e) {
            Log.i(TAG, "deleteExpiredNotifications Exception++++++++: " + e);
        }
        return response;
    }

    /**
     * This method will count the unread records of the
     * PUSHNOTIFICATIONCENTER table, with "Transactions" counted separately
     */
    public synchronized JSONObject getUnreadNotificationsCount(Context context) {

        JSONObject response = new JSONObject();
        // Transactions are counted separately and are not included in this total.
        int totalUnreadMsgCount = 0;
        int secure2uUnreadMsgCount = 0;
        try {
            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {
                String sql =
                        "SELECT * FROM PUSHNOTIFICATIONCENTER";

                Cursor c = db.rawQuery(sql, new String[] {});

                if (null != c) {
                    if (c.moveToFirst()) {
                        do {
                            String status =
                                    c.getString(c
                                            .getColumnIndex("STATUS"));
                            String category =
                                    c.getString(c
                                            .getColumnIndex("CATEGORY"));
                            // A row counts as unread only when STATUS is non-null and trims to
                            // empty. A "read" status and a NULL status are both ignored.
                            if (null != status && status.trim().equals("")) {
                                // Category matching ignores case, so "TRANSACTIONS" or
                                // "transactions" both go to the second counter.
                                if (null != category
                                        && category.equalsIgnoreCase("Transactions"))
                                    secure2uUnreadMsgCount++;
                                else
                                    totalUnreadMsgCount++;
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }

                PushDatabaseManager.getInstance(context).closeDatabase();
            }
            // Both counts are added only after the query succeeds. If an exception is thrown
            // first, the returned object has neither key.
            response.put("totalUnreadMSGCount", totalUnreadMsgCount);
            response.put("secure2uUnreadMSGCount", secure2uUnreadMsgCount);
        } catch (SQLException e) {
            Log.i(TAG,
                    "getUnreadNotificationsCount SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "getUnreadNotificationsCount Exception++++++++: " + e);
        }
        Log.i(TAG, "getUnreadNotificationsCount count++++++ "
                + response.toString());
        return response;
    }

    /**
     * This method will set the status of the message in
     * PUSHNOTIFICATIONCENTER table to "read".
     * 
     * @param messageIds
     *        ids of the messages to mark as read
     */
    public synchronized JSONObject updateNotifications(Context context,
            String[] messageIds) {

        JSONObject response = new JSONObject();
        int updatedCount = 0;
        try {
            Log.i(TAG, "updateNotifications ++++++++: "
                    + Arrays.toString(messageIds));
            response.put("isSuccessful", false);

            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {

                // Ids are updated one at a time with no transaction. A bad id stops the loop, but
                // earlier rows stay marked read and isSuccessful stays false.
                for (String messageId : messageIds) {

                    if (null != messageId) {
                        ContentValues contentValues = new ContentValues();
                        int msgId = Integer.parseInt(messageId);
                        contentValues.put("STATUS", "read");
                        // The WHERE clause is built from the parsed int, so only its decimal form,
                        // e.g. "MESSAGE_ID=42", is joined into the SQL.
                        int updatedRows =
                                db.update("pushNotificationCenter",
                                        contentValues, "MESSAGE_ID="
                                                + msgId, null);

                        // Counts only ids that matched exactly one row. The figure is logged but
                        // not returned.
                        if (updatedRows == 1)
                            updatedCount++;
                    }
                }
                // Set once the loop finishes, even if no id matched any row.
                response.put("isSuccessful", true);
            }
        } catch (SQLException e) {
            Log.i(TAG, "updateNotifications SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "updateNotifications Exception++++++++: " + e);
        } finally {
            PushDatabaseManager.getInstance(context).closeDatabase();
        }
        Log.i(TAG, "updateNotifications updated count++++++ " + updatedCount);
        return response;
    }

    /**
     * This method will delete all the records from the
     * PUSHNOTIFICATIONCENTER table
     */
    public synchronized JSONObject deleteAllNotifications(Context context) {

        JSONObject response = new JSONObject();
        Log.i(TAG, "deleteAllNotifications++++++++: ");
        try {
            response.put("isSuccessful", false);
            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();
            if (null != db) {
                // Removes every row but keeps the table itself.
                db.execSQL("DELETE FROM pushNotificationCenter");
                PushDatabaseManager.getInstance(context).closeDatabase();
                response.put("isSuccessful", true);
            }
        } catch (SQLException e) {
            Log.i(TAG, "deleteAllNotifications SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "deleteAllNotifications Exception++++++++: " + e);
        }
        return response;
    }

    /**
     * This method will insert the records in the PN_USER table
     */
    public synchronized JSONObject insertPNUser(Context context,
            JSONObject userData) throws JSONException {

        JSONObject responseObject = new JSONObject();
        long id = 0;
        try {
            responseObject.put("isSuccessful", false);

            // Every key below is read with getString, which throws when a key is missing and turns
            // non-string values into text, e.g. true into "true". A missing key aborts before the
            // database is opened.
            String currentDate = getCurrentDate();
            ContentValues contentValues = new ContentValues();
            contentValues.put("ID", userData.getString("id"));
            contentValues.put("GCIF", userData.getString("gcif"));
            contentValues.put("REGISTRATION_DATE", currentDate);
            contentValues.put("REGISTERED_FROM",
                    userData.getString("registeredFrom"));
            contentValues.put("GCM_REG_Id", userData.getString("GCMId"));
            contentValues.put("PUSH_ENABLED",
                    userData.getString("isPushAgreed"));
            contentValues.put("SYNC_IND", userData.getString("syncInd"));
            contentValues.put("CUSTOMER_KEY",
                    userData.getString("Customer_Key"));

            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {
                // insertWithOnConflict returns the new row id, or -1 on failure. Only a positive
                // id counts as success.
                id =
                        db.insertWithOnConflict("PN_USER", "",
                                contentValues,
                                SQLiteDatabase.CONFLICT_REPLACE);
                Log.i(TAG, "insertPNUser Success++++++++: ");
                PushDatabaseManager.getInstance(context).closeDatabase();
            } else {
                Log.i(TAG, "insertPNUser database Failure++++++++: ");
            }
            if (id > 0) {

                // successfully inserted... set the resultset
                responseObject.put("isSuccessful", true);
            }
        } catch (SQLException e) {
            Log.i(TAG, "insertPNUser SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "insertPNUser Exception++++++++: " + e);
        }
        Log.v(TAG, "insertPNUser+++" + responseObject.toString());
        return responseObject;
    }

    /** This method will retrieve all records from the PN_USER table */
    public synchronized JSONArray getPNUser(Context context) {

        JSONArray jsonArray = new JSONArray();
        try {
            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {
                // No ORDER BY, so the order of rows is whatever SQLite returns.
                String sql =
                        "SELECT * FROM PN_USER";

                Cursor c = db.rawQuery(sql, new String[] {});

                if (null != c) {
                    if (c.moveToFirst()) {
                        do {
                            try {
                                JSONObject recordObject = new JSONObject();

                                recordObject.put("ID",
                                        c.getString(c
                                                .getColumnIndex("ID")));
                                recordObject.put("GCIF", c.getString(c
                                        .getColumnIndex("GCIF")));
                                recordObject.put("GCM_REG_Id",
                                        c.getString(c
                                                .getColumnIndex("GCM_REG_Id")));
                                recordObject.put("REGISTRATION_DATE",
                                        c.getString(c
                                                .getColumnIndex("REGISTRATION_DATE")));
                                recordObject.put("REGISTERED_FROM",
                                        c.getString(c
                                                .getColumnIndex("REGISTERED_FROM")));
                                recordObject.put("PUSH_ENABLED",
                                        c.getString(c
                                                .getColumnIndex("PUSH_ENABLED")));
                                recordObject.put("SYNC_IND",
                                        c.getString(c
                                                .getColumnIndex("SYNC_IND")));
                                recordObject.put("CUSTOMER_KEY",
                                        c.getString(c
                                                .getColumnIndex("CUSTOMER_KEY")));

                                jsonArray.put(recordObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i(TAG, "getPNUser Exception++++++++" + e);
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }

                PushDatabaseManager.getInstance(context).closeDatabase();
            }
        } catch (SQLException e) {
            Log.i(TAG, "getPNUser SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "getPNUser Exception++++++++: " + e);
        }
        return jsonArray;
    }

    /**
     * This method will update the records in the PN_USER table if the user
     * preferences are updated
     */
    public synchronized JSONObject updatePNUser(Context context, JSONObject userData)
            throws JSONException {

        JSONObject responseObject = new JSONObject();
        int success = 0;
        try {

            responseObject.put("isSuccessful", false);

            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {

                if (null != userData) {
                    // The "id" value must parse as an int or the update is aborted. It is not used
                    // to pick rows.
                    int id = Integer.parseInt(userData.getString("id"));

                    ContentValues contentValues = new ContentValues();
                    // ID is overwritten with "newId". Because the update below has a null WHERE
                    // clause, every row in PN_USER receives these values.
                    contentValues.put("ID",
                            userData.getString("newId"));
                    contentValues.put("GCM_REG_Id",
                            userData.getString("GCM_ID"));
                    contentValues.put("GCIF", userData.getString("gcif"));
                    contentValues.put("PUSH_ENABLED",
                            userData.getString("isPushAgreed"));
                    contentValues.put("REGISTERED_FROM",
                            userData.getString("registeredFrom"));
                    contentValues.put("SYNC_IND",
                            userData.getString("syncInd"));
                    contentValues.put("CUSTOMER_KEY",
                            userData.getString("Customer_Key"));
                    // update() returns the number of rows changed. Any positive count marks
                    // success.
                    success =
                            db.update("PN_USER", contentValues,
                                    null, null);
                }

                if (success > 0) {
                    responseObject.put("isSuccessful", true);
                }

            } else {
                Log.i(TAG, "updatePNUser database Failure++++++++: ");
            }
        } catch (SQLException e) {
            Log.i(TAG, "updatePNUser SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "updatePNUser Exception++++++++: " + e);
        } finally {
            PushDatabaseManager.getInstance(context).closeDatabase();
        }
        return responseObject;
    }

    /**
     * This method will update the records in the PN_USER table if the GCM
     * TOKEN is updated
     */
    public synchronized JSONObject updatePNGCMToken(Context context,
            JSONObject userData) throws JSONException {

        JSONObject responseObject = new JSONObject();

        try {

            responseObject.put("isSuccessful", false);

            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();
            if (null != db) {

                if (null != userData) {
                    // getString throws if "newGCMTOKEN" is missing. The catch below logs it and
                    // the response stays false.
                    String gcmToken = userData.getString("newGCMTOKEN");

                    if (null != gcmToken) {

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("GCM_REG_Id", gcmToken);
                        // A null WHERE clause writes the new token into every PN_USER row.
                        db.update("PN_USER", contentValues, null, null);
                    }
                }

            } else {
                Log.i(TAG, "updatePNGCMToken Failure++++++++: ");
            }
            // Reached whenever no exception was thrown, even when db was null. A true result does
            // not by itself mean that a row changed.
            responseObject.put("isSuccessful", true);
        } catch (SQLException e) {
            Log.i(TAG, "updatePNGCMToken SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "updatePNGCMToken Exception++++++++: " + e);
        } finally {
            PushDatabaseManager.getInstance(context).closeDatabase();
        }
        return responseObject;
    }

    /**
     * This method will delete all the records from the PN_USER table
     */
    public void deletePNUser(Context context) {

        Log.i(TAG, "deletePNUser++++++++: ");
        try {
            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {
                // Clears every registration row, after which isPushNotificationEnabled falls back
                // to "true".
                db.execSQL("DELETE FROM PN_USER");
                PushDatabaseManager.getInstance(context).closeDatabase();
            }
        } catch (SQLException e) {
            Log.i(TAG, "deletePNUser SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "deletePNUser Exception++++++++: " + e);
        }
    }

    /**
     * This method is used to copy notification center records from another
     * database into this one.
     * 
     * @param recordList
     *        This is the JSONArray containing all the records from the old
     *        database.
     * @return returns the row ids of the notification records which were
     *         successfully inserted, under "msgIds"
     */
    public synchronized JSONObject copyDB(Context context, JSONArray recordList) {

        JSONObject msgObject = new JSONObject();
        try {
            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            // Collects the row id from each successful insert, in input order.
            JSONArray messageIds = new JSONArray();
            int length = recordList.length();

            for (int i = 0; i < length; i++) {

                // Every field is read with getString, so a record missing any key throws and ends
                // the loop. Rows inserted before that stay in the table, but "msgIds" is never
                // added to the result.
                JSONObject recordObj = recordList.getJSONObject(i);
                String addData =
                        recordObj.getString("ADDITIONAL_DATA");
                String msgId =
                        recordObj.getString("MESSAGE_ID");
                String expiry =
                        recordObj.getString("EXPIRY_DATE");
                String category_id =
                        recordObj.getString("CATEGORY_ID");
                String category =
                        recordObj.getString("CATEGORY");
                String template_id =
                        recordObj.getString("TEMPLATE_ID");
                String body =
                        recordObj.getString("MESSAGE");
                String title =
                        recordObj.getString("TITLE");
                String status =
                        recordObj.getString("STATUS");
                String ent_date =
                        recordObj.getString("ENTRY_DATE");

                ContentValues contentValues = new ContentValues();

                contentValues.put("MESSAGE_ID", Integer.parseInt(msgId));
                contentValues.put("CATEGORY_ID", category_id);
                contentValues.put("CATEGORY", category);
                contentValues.put("TITLE", title);
                contentValues.put("MESSAGE", body);
                contentValues.put("ADDITIONAL_DATA", addData);
                contentValues.put("TEMPLATE_ID", template_id);
                // STATUS and ENTRY_DATE are copied unchanged, so read state and ordering carry
                // over from the source records.
                contentValues.put("STATUS", status);
                contentValues.put("ENTRY_DATE", ent_date);
                contentValues.put("EXPIRY_DATE", expiry);

                if (db != null) {
                    // The returned value is the SQLite row id, which equals MESSAGE_ID only if
                    // that column is the table's integer primary key. Failed inserts give -1 and
                    // are left out.
                    long retVal =
                            db.insertWithOnConflict("pushNotificationCenter",
                                    "", contentValues,
                                    SQLiteDatabase.CONFLICT_REPLACE);
                    if (retVal != -1)
                        messageIds.put(retVal);

                    Log.i(TAG, "copyDB Success++++++++: ");
                } else {
                    Log.i(TAG, "copyDB Failure++++++++: ");
                }
            }

            // openDatabase() above always increments the counter, even when it returns null.
            // Calling closeDatabase() unconditionally in the finally block keeps the pair balanced.
            msgObject.put("msgIds", messageIds);
        } catch (SQLException e) {
            Log.i(TAG, "copyDB SQLException++++++++: " + e);
        } catch (Exception e) {
            Log.i(TAG, "copyDB Exception++++++++: " + e);
        } finally {
            PushDatabaseManager.getInstance(context).closeDatabase();
        }
        return msgObject;

    }

    /**
     * This method is used to check if a particular category is enabled or
     * not in the PN_SETTINGS table. Defaults to "true" when no setting is
     * found.
     * 
     * @param category
     *        name of the notification category, used when categoryId is "0"
     * @param categoryId
     *        id of the notification category
     * @return String boolean value (true/false)
     */
    public String isNotificationCategoryEnabled(Context context,
            String category, String categoryId) {

        // Stays "true" when the database is unavailable, no setting row exists, or an exception
        // occurs.
        String enabled = "true";
        try {
            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {
                String query =
                        "SELECT ENABLED FROM PN_SETTINGS WHERE ID=?";

                // A categoryId of "0" (after trimming) switches the lookup to the category name.
                // For example, ("Offers", "0") queries ID = 'Offers'. A null categoryId throws
                // here, and "true" is returned.
                if (categoryId.trim().equals("0"))
                    categoryId = category;
                // The id is bound as a parameter, so it is passed to SQLite as a value rather than
                // as SQL text.
                Cursor c = db.rawQuery(query, new String[] { categoryId });

                // Only the first matching row is read. With no match, the default "true" is kept.
                if (c.moveToFirst()) {
                    enabled =
                            c.getString(c.getColumnIndex("ENABLED"));
                    Log.i(TAG, "enabled: " + enabled);
                }
                c.close();
            }
        } catch (SQLException e) {
            Log.i(TAG,
                    "isNotificationCategoryEnabled SQLException++++++++: "
                            + e);
        } catch (Exception e) {
            Log.i(TAG,
                    "isNotificationCategoryEnabled Exception++++++++: " + e);
        } finally {
            // The finally block always releases the connection acquired above.
            PushDatabaseManager.getInstance(context).closeDatabase();
        }
        return enabled;
    }

    /**
     * This method is used to check if push notification is enabled/disabled
     * 
     * @return String boolean value (true/false)
     */
    public String isPushNotificationEnabled(Context context) {

        String enabled = "true";
        try {
            SQLiteDatabase db =
                    PushDatabaseManager.getInstance(context).openDatabase();

            if (null != db) {
                String query =
                        "SELECT PUSH_ENABLED FROM PN_USER LIMIT 1";

                Cursor c = db.rawQuery(query, new String[] {});

                if (c.moveToFirst()) {
                    enabled =
                            c.getString(c
                                    .getColumnIndex("PUSH_ENABLED"));
                    Log.i(TAG, "isPushNotificationEnabled: " + enabled);
                } else {
                    Log.i(TAG, "isPushNotificationEnabled Failure++++++++: ");
                }
                c.close();
                PushDatabaseManager.getInstance(context).closeDatabase();
            }
        } catch (SQLException e) {
            Log.i(TAG, "isPushNotificationEnabled SQLException++++++++: "
                    + e);
        } catch (Exception e) {
            Log.i(TAG, "isPushNotificationEnabled Exception++++++++: " + e);
        }
        Log.i(TAG, "isPushNotificationEnabled++++++ " + enabled);
        return enabled;
    }

    /**
     * This method is used to get the current date and time as string in the
     * format yyyy-MM-dd HH:mm:ss
     */
    public String getCurrentDate() {

        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();
        // A new formatter is built on every call, using the default locale and time zone. The
        // zero-padded 24-hour layout makes string order match time order, which the SQL
        // comparisons and sorts rely on.
        SimpleDateFormat dateFormatter =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormatter.format(currentDate);
    }

    /**
     * This method is used to get the current date and time plus four
     * minutes as string in the format yyyy-MM-dd HH:mm:ss
     */
    public String getInboxExpiryDate() {

        Log.i(TAG, "getInboxExpiryDate++++++ ");
        Calendar cal = Calendar.getInstance();
        int interval = 4;
        // Calendar carries the overflow into hour and day: 23:58:30 plus four minutes becomes
        // 00:02:30 on the next day.
        cal.add(Calendar.MINUTE, interval);
        Date expiryDate = cal.getTime();
        SimpleDateFormat dateFormatter =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormatter.format(expiryDate);
    }

    /**
     * Open the database connection.
     */
    public synchronized SQLiteDatabase openDatabase() {

        // Only the call that takes the count from zero to one fetches a connection from the
        // helper. Nested callers get the same mDatabase back.
        mOpenCounter++;
        if (mOpenCounter == 1) {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Close the database if the counter count is zero.
     */
    public synchronized void closeDatabase() {

        // Each call must match one earlier openDatabase(). The count lets nested users share one
        // connection without closing it under each other.
        mOpenCounter--;
        // Only the last release closes the shared connection. The next openDatabase() then fetches
        // a fresh one from the helper.
        // mDatabase is still null when the first open failed.
        if (mOpenCounter == 0 && mDatabase != null) {
            // Closing database
            mDatabase.close();

        }
    }

}
