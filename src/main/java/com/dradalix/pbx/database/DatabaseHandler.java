/*
 * Defines the SQLite schema shared by the three table helper classes, which extend it and so all
 * open the same VoifinityStorage database at version 1. It creates the company contacts, device id
 * and chat message tables, and on a version upgrade drops and recreates all three.
 */
package com.dradalix.pbx.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {
        // Database Version
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "VoifinityStorage";
        public static final String COMPANY_CONTACTS = "CompanyContacts";
        public static final String CKEY_ID = "id";
        public static final String CKEY_NAME = "name";
        public static final String CKEY_UPDATE_TIME = "update_time";
        public static final String CKEY_DOMAIN_ID = "domain_id";
    /**
     * The contact id is the primary key, so there is one row per contact; update_time holds the
     * latest activity time as a long and domain_id ties the contact to a domain.
     */
    String CREATE_CONTACTS_TABLE = "CREATE TABLE " + COMPANY_CONTACTS + "("
                + CKEY_ID + " TEXT PRIMARY KEY,"
                + CKEY_NAME + " TEXT,"
                + CKEY_UPDATE_TIME + " INTEGER,"
                + CKEY_DOMAIN_ID +" TEXT"+ ")";



    /**
     * DeviceIDS has no primary key: a contact owns any number of rows, and the same id may appear
     * under several contacts, in which case lookups by id take the first match.
     */
    public static final String DEVICE_IDS = "DeviceIDS";
    public static final String DKEY_ID = "id";
    public static final String DKEY_CONTACT_ID = "contact_id";
    public static final String DKEY_TYPE = "type";
    // type = extension,device
    String CREATE_DEVICE_IDS_TABLE = "CREATE TABLE "+DEVICE_IDS+"("
            +DKEY_ID+ " TEXT" + ","
            +DKEY_CONTACT_ID+ " TEXT"  + ","
            +DKEY_TYPE+ " TEXT" + ")";


    public static final String CHAT_MESSAGES = "ChatMessages";
    public static final String CMKEY_DATE = "date";
    public static final String CMKEY_MESSAGE = "message";
    public static final String CMKEY_IS_READ = "is_read";
    public static final String CMKEY_IS_REMOTE = "is_remote";
    public static final String CMKEY_CONTACT_ID = "contact_id";



    /**
     * date is the primary key, so there is at most one message per millisecond value across all
     * contacts.
     */
    String CREATE_CHAT_MESSAGES_TABLE = "CREATE TABLE "+ CHAT_MESSAGES + "("
                + CMKEY_DATE + " INTEGER PRIMARY KEY,"
                + CMKEY_MESSAGE + " TEXT,"
                + CMKEY_IS_READ + " INTEGER,"
                + CMKEY_IS_REMOTE + " INTEGER,"
                + CMKEY_CONTACT_ID + " TEXT" + ")";

        /**
         * Every subclass passes this fixed name and version; raising DATABASE_VERSION makes
         * existing installs run onUpgrade.
         */
        public DatabaseHandler(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public DatabaseHandler(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creating Tables
            db.execSQL(CREATE_CONTACTS_TABLE);
            db.execSQL(CREATE_DEVICE_IDS_TABLE);
            db.execSQL(CREATE_CHAT_MESSAGES_TABLE);
        }

        /**
         * Upgrading discards all stored contacts, device ids and messages rather than migrating
         * them.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + COMPANY_CONTACTS);
            db.execSQL("DROP TABLE IF EXISTS " + DEVICE_IDS);
            db.execSQL("DROP TABLE IF EXISTS " + CHAT_MESSAGES);
            // Creating tables again
            onCreate(db);
        }


        /**
         * Closes the helper's connection; getReadableDatabase opens it first if it was not already
         * open.
         */
        public void closeDB() {
            SQLiteDatabase db = this.getReadableDatabase();
            if (db != null && db.isOpen())
                db.close();
        }

}
