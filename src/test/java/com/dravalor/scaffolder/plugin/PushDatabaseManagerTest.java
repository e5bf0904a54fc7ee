/*
 * Checks PushDatabaseManager against a Robolectric application database: received and transaction
 * notifications, inbox order, unread counts, marking read, deleting, the push user row, bulk copy,
 * per-category switches and schema rebuilds. Every test starts from freshly built singletons. It
 * then fills the inbox either with payloads built by fields and received, or with rows seeded
 * through copyDB from record, and reads them back through the manager's JSON getters. Rows are
 * told apart by their MESSAGE_ID, and ids joins them in returned order, so one string assertion
 * checks both content and order.
 */
package com.dravalor.scaffolder.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushDatabaseManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in newProcess before every test.
     */
    private PushDatabaseManager store;

    /** Each test runs in a new application, as a new process would: the singletons start anew. */
    @Before
    public void newProcess() throws Exception {
        // Both classes keep a static sSingleton that outlives a test; left set, getInstance would
        // hand this test the previous test's helper and connection, so each is cleared by
        // reflection first.
        for (Class<?> singleton : new Class<?>[] {PushDatabaseManager.class, PushDatabaseHelper.class}) {
            Field instance = singleton.getDeclaredField("sSingleton");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        store = PushDatabaseManager.getInstance(context);
    }

    /**
     * Payload fields in the shape insertIntoNotificationCenter reads; msgId also feeds the
     * expected title and body, and the expiry is a date-time of which only the date part is
     * expected back.
     */
    private static JSONObject fields(String msgId, String category) throws Exception {
        return new JSONObject().put("msgId", msgId).put("inbox_expiry", "2030-01-31T10:00:00")
                .put("cat_id", "3").put("cat_name", category).put("template_id", "1")
                .put("full_desc", "Body " + msgId).put("notif_title", "Title " + msgId);
    }

    /**
     * Puts the fields under additionalData, the key the manager takes a received notification
     * from.
     */
    private static JSONObject received(JSONObject additionalData) throws Exception {
        return new JSONObject().put("additionalData", additionalData);
    }

    /**
     * A row in the column-named shape copyDB takes; STATUS and ENTRY_DATE are passed explicitly so
     * a test can fix read state and inbox order.
     */
    private static JSONObject record(String id, String category, String status, String entry, String expiry)
            throws Exception {
        return new JSONObject().put("MESSAGE_ID", id).put("CATEGORY_ID", "3").put("CATEGORY", category)
                .put("TITLE", "T" + id).put("MESSAGE", "M" + id).put("TEMPLATE_ID", "1")
                .put("ADDITIONAL_DATA", "{}").put("STATUS", status).put("ENTRY_DATE", entry)
                .put("EXPIRY_DATE", expiry);
    }

    /**
     * copyDB reports copied ids under msgIds; that key is missing when copying stops at an
     * incomplete record, so this helper is only for complete records.
     */
    private JSONArray copy(JSONObject... records) throws Exception {
        return store.copyDB(context, new JSONArray(records)).getJSONArray("msgIds");
    }

    /**
     * Joins MESSAGE_ID values in returned order, e.g. rows 2, 3 and 1 give "2,3,1".
     */
    private String ids(JSONArray rows) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            ids.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString("MESSAGE_ID"));
        }
        return ids.toString();
    }

    /**
     * Throws AssertionError rather than returning null, so a missing row fails the test at the
     * lookup.
     */
    private static JSONObject findRow(JSONArray rows, String id) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("MESSAGE_ID").equals(id)) return rows.getJSONObject(i);
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void receivedNotificationStoredPlainOrWrappedAndIncompleteOneDropped() throws Exception {
        // Id 1 carries its fields directly, id 2 as a JSON string under jsonData, id 3 as a nested
        // object under jsonData, and id 4 lacks notif_title; only the first three must be stored,
        // each with an empty STATUS and its expiry cut to the date.
        store.insertIntoNotificationCenter(context, received(fields("1", "Promo")));
        JSONObject wrapped = new JSONObject().put("jsonData", fields("2", "Promo").toString());
        store.insertIntoNotificationCenter(context, received(wrapped));
        store.insertIntoNotificationCenter(context, received(new JSONObject().put("jsonData", fields("3", "Promo"))));
        JSONObject incomplete = fields("4", "Promo");
        incomplete.remove("notif_title");
        store.insertIntoNotificationCenter(context, received(incomplete));

        JSONArray all = store.getAllNotifications(context);
        assertEquals(3, all.length());
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            String id = row.getString("MESSAGE_ID");
            assertEquals("Title " + id, row.getString("TITLE"));
            assertEquals("2030-01-31", row.getString("EXPIRY_DATE"));
            assertEquals("", row.getString("STATUS"));
        }
        // For a wrapped payload, the whole additionalData object, including the jsonData string,
        // is what ends up in ADDITIONAL_DATA.
        assertEquals(wrapped.toString(), findRow(all, "2").getString("ADDITIONAL_DATA"));
    }

    @Test
    public void transactionStoredWithDefaultsAndFoundWhileUnexpired() throws Exception {
        // The payload has only msgId and cat_name, so the other columns must fall back to empty
        // strings.
        store.insertIntoNotificationCenterTXN(context,
                received(new JSONObject().put("msgId", "7").put("cat_name", "Transactions")));
        // Row 8 is in the same category but expired in 2000, while its entry date is in 2099; its
        // absence shows that the expiry decides whether a row is found.
        copy(record("8", "Transactions", "", "2099-01-01 00:00:00", "2000-01-01 00:00:00"));

        JSONArray found = store.getTransactionRecords(context, new JSONObject().put("category", "Transactions"));
        assertEquals("7", ids(found));
        JSONObject row = found.getJSONObject(0);
        assertEquals("", row.getString("TITLE"));
        assertEquals("", row.getString("CATEGORY_ID"));
        // The stored expiry must lie 3 or 4 whole minutes ahead of now; the division truncates, so
        // 4 min 59 s counts as 4 and 2 min 59 s counts as 2, which fails.
        long minutes = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(row.getString("EXPIRY_DATE"))
                .getTime() - System.currentTimeMillis()) / 60000;
        assertTrue(String.valueOf(minutes), minutes >= 3 && minutes <= 4);
        assertEquals(0, store.getTransactionRecords(context, new JSONObject().put("category", "Promo")).length());
    }

    @Test
    public void inboxListedNewestFirst() throws Exception {
        // Entry dates are out of id order, so a newest-first listing must give 2 (May 3), then 3
        // (May 2), then 1 (May 1).
        copy(record("1", "Promo", "", "2024-05-01 09:00:00", "2030-01-01"),
                record("2", "Promo", "", "2024-05-03 09:00:00", "2030-01-01"),
                record("3", "Promo", "", "2024-05-02 09:00:00", "2030-01-01"));
        assertEquals("2,3,1", ids(store.getAllNotifications(context)));
    }

    @Test
    public void unreadCountedWithTransactionsApart() throws Exception {
        // Three rows are not marked read: row 1 with an empty STATUS, row 2 with a single space
        // and row 3 in the lower-case transactions category. Row 3 alone makes up the separate
        // count of 1, and the total covers two of the three, so any change to how a blank STATUS
        // or that category is counted shows up here.
        copy(record("1", "Promo", "", "2024-05-01 09:00:00", "2030-01-01"),
                record("2", "Promo", " ", "2024-05-01 09:00:00", "2030-01-01"),
                record("3", "transactions", "", "2024-05-01 09:00:00", "2030-01-01"),
                record("4", "Promo", "read", "2024-05-01 09:00:00", "2030-01-01"));
        JSONObject counts = store.getUnreadNotificationsCount(context);
        assertEquals(2, counts.getInt("totalUnreadMSGCount"));
        assertEquals(1, counts.getInt("secure2uUnreadMSGCount"));
    }

    @Test
    public void markReadDeleteByIdsAndDeleteAll() throws Exception {
        // Entry dates fall as the ids rise, so the inbox lists 1, 2, 3.
        copy(record("1", "Promo", "", "2024-05-01 09:00:03", "2030-01-01"),
                record("2", "Promo", "", "2024-05-01 09:00:02", "2030-01-01"),
                record("3", "Promo", "", "2024-05-01 09:00:01", "2030-01-01"));
        // Marking 1 and 2 read leaves only row 3 unread.
        assertTrue(store.updateNotifications(context, new String[] {"1", "2"}).getBoolean("isSuccessful"));
        assertEquals(1, store.getUnreadNotificationsCount(context).getInt("totalUnreadMSGCount"));

        // One unknown id fails the whole call, and nothing is deleted, not even row 1.
        assertFalse(store.deleteExpiredNotifications(context, new String[] {"1", "x"}).getBoolean("isSuccessful"));
        assertEquals("1,2,3", ids(store.getAllNotifications(context)));
        // " 01 " still removes row 1, so ids are not compared as exact strings, and a null entry
        // does not fail the call.
        assertTrue(store.deleteExpiredNotifications(context, new String[] {" 01 ", null, "3"})
                .getBoolean("isSuccessful"));
        assertEquals("2", ids(store.getAllNotifications(context)));

        assertTrue(store.deleteAllNotifications(context).getBoolean("isSuccessful"));
        assertEquals(0, store.getAllNotifications(context).length());
    }

    @Test
    public void pushUserLifecycle() throws Exception {
        // With no user row stored, push counts as enabled.
        assertEquals("true", store.isPushNotificationEnabled(context));
        JSONObject user = new JSONObject().put("id", "5").put("gcif", "G1").put("registeredFrom", "app")
                .put("GCMId", "tok-1").put("isPushAgreed", "false").put("syncInd", "N").put("Customer_Key", "K1");
        // The insert takes the token as GCMId, but it is read back as GCM_REG_Id; the stored
        // isPushAgreed of false turns push off.
        assertTrue(store.insertPNUser(context, user).getBoolean("isSuccessful"));
        assertEquals("false", store.isPushNotificationEnabled(context));
        assertEquals("tok-1", store.getPNUser(context).getJSONObject(0).getString("GCM_REG_Id"));

        // The update finds the row by id 5 and changes its ID to newId 6; here the token key is
        // GCM_ID, unlike GCMId on insert.
        JSONObject update = new JSONObject().put("id", "5").put("newId", "6").put("GCM_ID", "tok-2")
                .put("gcif", "G2").put("isPushAgreed", "true").put("registeredFrom", "web").put("syncInd", "Y")
                .put("Customer_Key", "K2");
        assertTrue(store.updatePNUser(context, update).getBoolean("isSuccessful"));
        JSONObject row = store.getPNUser(context).getJSONObject(0);
        assertEquals("6", row.getString("ID"));
        assertEquals("K2", row.getString("CUSTOMER_KEY"));
        assertEquals("true", store.isPushNotificationEnabled(context));

        // No user id is given, and the one stored user row gets the new token.
        store.updatePNGCMToken(context, new JSONObject().put("newGCMTOKEN", "tok-3"));
        assertEquals("tok-3", store.getPNUser(context).getJSONObject(0).getString("GCM_REG_Id"));
        store.deletePNUser(context);
        assertEquals(0, store.getPNUser(context).length());
    }

    @Test
    public void copyKeepsStatusAndDateAndStopsAtIncompleteRecord() throws Exception {
        // Two complete records give two copied ids.
        assertEquals(2, copy(record("1", "Promo", "read", "2020-02-02 10:00:00", "2030-01-01"),
                record("2", "Promo", "", "2020-02-01 10:00:00", "2030-01-01")).length());
        // Record 1 lists first because it has the later entry date; it keeps its read STATUS and
        // entry date as given.
        JSONObject first = store.getAllNotifications(context).getJSONObject(0);
        assertEquals("read", first.getString("STATUS"));
        assertEquals("2020-02-02 10:00:00", first.getString("ENTRY_DATE"));

        JSONObject incomplete = record("4", "Promo", "", "2020-02-04 10:00:00", "2030-01-01");
        incomplete.remove("TITLE");
        // Record 3 is complete and record 4 lacks TITLE; the result has no msgIds, yet record 3
        // stays stored and lists first as the newest, so a failing record does not undo earlier
        // ones.
        JSONObject result = store.copyDB(context, new JSONArray()
                .put(record("3", "Promo", "", "2020-02-03 10:00:00", "2030-01-01")).put(incomplete));
        assertFalse(result.has("msgIds"));
        assertEquals("3,1,2", ids(store.getAllNotifications(context)));
    }

    @Test
    public void categorySwitchById() throws Exception {
        // The settings rows are written directly through the manager's connection, and
        // closeDatabase pairs with openDatabase before the manager is called again.
        SQLiteDatabase db = store.openDatabase();
        db.execSQL("INSERT INTO PN_SETTINGS (ID, ENABLED) VALUES ('7', 'false'), ('Promo', 'false')");
        store.closeDatabase();
        // A setting whose ID equals the category id turns the category off whatever its name.
        assertEquals("false", store.isNotificationCategoryEnabled(context, "Other", "7"));
        // No setting has ID 0, so this false comes from the Promo row: with " 0 " the name is
        // looked up, while with id 8 below it is not, and the default true is returned.
        assertEquals("false", store.isNotificationCategoryEnabled(context, "Promo", " 0 "));
        assertEquals("true", store.isNotificationCategoryEnabled(context, "Promo", "8"));
    }

    @Test
    public void schemaCreatedThenRebuiltByReconstructOrDowngrade() throws Exception {
        copy(record("1", "Promo", "", "2020-02-02 10:00:00", "2030-01-01"));
        SQLiteDatabase db = store.openDatabase();
        // After first use, all three tables exist in the database file.
        assertEquals(3, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type='table'"
                + " AND name IN ('PUSHNOTIFICATIONCENTER', 'PN_USER', 'PN_SETTINGS')", null));
        // Rebuilding on the live connection drops the stored data, so the row copied above is gone
        // once the database is reopened.
        PushDatabaseHelper.getInstance(context).reconstruct(db);
        store.closeDatabase();
        assertEquals(0, store.getAllNotifications(context).length());

        copy(record("1", "Promo", "", "2020-02-02 10:00:00", "2030-01-01"));
        // Stamping the file with version 2 outside the manager makes its next open meet that
        // version, and the inbox must come back empty there too.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(context.getDatabasePath("AcmeDB.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        file.setVersion(2);
        file.close();
        assertEquals(0, store.getAllNotifications(context).length());
    }
}
