/*
 * Keeps one process-wide helper that opens the push-notification SQLite database and creates its
 * user, inbox and settings tables. getInstance builds the helper lazily, and SQLiteOpenHelper
 * calls onCreate, onUpgrade or onDowngrade when the database is opened. onCreate and reconstruct
 * both go through bootstrapDB, but reconstruct drops every table first so that a downgrade starts
 * from an empty schema.
 */
package com.dravalor.scaffolder.plugin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PushDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "ACMEDatabaseHelper";

    /** Database table names */
    public interface Tables {
        String TABLE_USER = "PN_USER";
        /**
         * The inbox table is created as PUSHNOTIFICATIONCENTER, and SQLite matches table names
         * without regard to ASCII case, so dropping by this name still finds it.
         */
        String TABLE_NOTIFICATION_INBOX = "pushNotificationCenter";
        String TABLE_SETTINGS = "PN_SETTINGS";
    }

    /**
     * Create statements for user table
     */
    private static final String CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS " + Tables.TABLE_USER
            + "(ID INTEGER, GCIF TEXT, CUSTOMER_KEY TEXT, REGISTRATION_DATE TEXT, REGISTERED_FROM TEXT,  GCM_REG_Id TEXT, PUSH_ENABLED TEXT, SYNC_IND TEXT)";

    /**
     * Create statement for the notification category switches
     */
    private static final String CREATE_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS " + Tables.TABLE_SETTINGS
            + "(ID TEXT, ENABLED TEXT)";

    //pushNotificationCenter
    private static final String CREATE_INBOX_TABLE =  "CREATE TABLE IF NOT EXISTS PUSHNOTIFICATIONCENTER"
            + " (MESSAGE_ID INTEGER PRIMARY KEY, CATEGORY_ID INTEGER,CATEGORY TEXT, TITLE TEXT, MESSAGE TEXT, TEMPLATE_ID INTEGER," +
            " ADDITIONAL_DATA TEXT, STATUS TEXT, ENTRY_DATE TEXT, EXPIRY_DATE TEXT, USER_ID TEXT, TRANSACTION_TYPE TEXT)";

    private static final String DATABASE_NAME = "AcmeDB.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: it calls onCreate when
     * there is no file, onUpgrade when the stored version is lower and onDowngrade when it is
     * higher.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared by all callers and guarded by the synchronized getInstance.
     */
    private static PushDatabaseHelper sSingleton = null;


    public static synchronized PushDatabaseHelper getInstance(Context context) {
        Log.i(TAG, "PushDatabaseHelper getInstance");
        if (sSingleton == null) {
            // The application context is kept instead of the caller's, so the long-lived singleton
            // holds no Activity or other short-lived context.
            sSingleton = new PushDatabaseHelper(context.getApplicationContext());
        }
        return sSingleton;
    }

    private PushDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "PushDatabaseHelper onCreate database");
        bootstrapDB(sqLiteDatabase);
    }

    private void bootstrapDB(SQLiteDatabase sqLiteDatabase) {
        // All statements use IF NOT EXISTS, so this also runs without error when the tables
        // already exist.
        sqLiteDatabase.execSQL(CREATE_INBOX_TABLE);
        sqLiteDatabase.execSQL(CREATE_USER_TABLE);
        sqLiteDatabase.execSQL(CREATE_SETTINGS_TABLE);

        Log.i(TAG, "PushDatabaseHelper Bootstrapped database");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i(TAG, "PushDatabaseHelper onUpgrade");
        // initial bootstrap
        if (oldVersion < DATABASE_VERSION) {
            Log.w(TAG, "Detected schema version '" +
                    oldVersion + "'. Index needs to be rebuilt for schema version '" +
                    newVersion + "'.");

        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "PushDatabaseHelper onDowngrade");
        Log.w(TAG, "Detected schema version '" +
                oldVersion + "'. Index needs to be rebuilt for schema version '" +
                newVersion + "'.");
        // For example, a file at version 2 opened by this code at version 1 lands here. Dropping
        // and recreating the tables loses every stored row, but it avoids the exception the
        // default onDowngrade throws.
        reconstruct(db);
    }

    /**
     * Drop all tables and create them again.
     */
    public void reconstruct(SQLiteDatabase db) {
        Log.i(TAG, "PushDatabaseHelper reconstruct");
        // Dropping must come first, because the IF NOT EXISTS creates would otherwise leave the
        // old tables and their rows in place.
        dropTables(db);
        bootstrapDB(db);
    }

    /**
     * Drop all the tables
     */
    private void dropTables(SQLiteDatabase db) {
        Log.i(TAG, "PushDatabaseHelper dropTables");
        db.execSQL("DROP TABLE IF EXISTS " + Tables.TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.TABLE_NOTIFICATION_INBOX);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.TABLE_SETTINGS);
    }
}
