/*
 * Backs the phone's call log and contacts with in-memory SQLite tables that Robolectric registers
 * under the platform authorities, so the app's content resolver queries reach them. Each provider
 * creates its tables in onCreate, which setupContentProvider calls. The call log accepts inserts
 * and passes queries straight through. The contacts provider is filled by addContact and routes
 * queries by the shape of the URI path. Delete and update change nothing and report zero rows.
 */
package com.dradalix.pbx;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The phone's own call log and contacts providers, as the tests need them: SQLite tables with the
 * platform's column names, answering the URIs the app asks.
 */
public class DeviceProviders {

    public static CallLogProvider callLog() {
        // Each call creates a new provider and so new empty tables.
        return Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    public static ContactsProvider contacts() {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    abstract static class TableProvider extends ContentProvider {
        /**
         * Opened by onCreate; subclasses call super.onCreate before creating their tables.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes SQLite keep the database in memory, so it goes away with the
            // provider.
            db = SQLiteDatabase.create(null);
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public static class CallLogProvider extends TableProvider {
        @Override
        public boolean onCreate() {
            super.onCreate();
            // The columns follow the platform's call log names, so the Calls constants used in
            // inserts and in the app's queries map onto them; a column not listed here makes an
            // insert fail.
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
                    + " type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the URI; SQLiteDatabase.insert returns -1 on
            // failure, which then ends the returned URI.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("calls", null, values)));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sort order pass through unchanged, so the app's own sort
            // decides the order the list sees.
            return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }
    }

    public static class ContactsProvider extends TableProvider {
        @Override
        public boolean onCreate() {
            super.onCreate();
            // contacts holds one row per person; data holds one row per phone number, linked by
            // contact_id.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                    + " has_phone_number INTEGER, photo_thumb_uri TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                    + " data1 TEXT, data2 INTEGER, data3 TEXT)");
            return true;
        }

        /** Adds a contact with its phone numbers (type Phone.TYPE_MOBILE); returns its id. */
        public long addContact(String name, String... numbers) {
            ContentValues contact = new ContentValues();
            // The lookup key is built from the name with spaces replaced by '-', so "Zoe Young"
            // gives "key-Zoe-Young".
            contact.put("lookup", "key-" + name.replace(' ', '-'));
            contact.put("display_name", name);
            // has_phone_number is 1 when at least one number is given, else 0.
            contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
            long id = db.insert("contacts", null, contact);
            for (String number : numbers) {
                ContentValues phone = new ContentValues();
                phone.put("contact_id", id);
                phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                phone.put("data1", number);
                phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                db.insert("data", null, phone);
            }
            return id;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts through the resolver are not stored; contacts are added only by addContact.
            return null;
        }

        /** contacts, contacts/lookup/KEY/ID, contacts/lookup/KEY/ID/data and phone_lookup/NUMBER. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> path = uri.getPathSegments();
            // phone_lookup/NUMBER joins each contact to its phone rows and matches data1 exactly,
            // ignoring the projection; "555 0100" finds Zoe only when the number is asked for in
            // that same form.
            if (path.get(0).equals("phone_lookup")) {
                return db.rawQuery("SELECT contacts._id, display_name FROM contacts JOIN data ON contacts._id = contact_id"
                        + " WHERE data1 = ?", new String[] {path.get(1)});
            } else if (path.size() == 1) {
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            } else if (path.size() == 4) {
                // The lookup key segment is not checked; only the trailing id at segment 3 picks
                // the row.
                return db.query("contacts", projection, "_id = ?", new String[] {path.get(3)}, null, null, null);
            }
            // The remaining case, contacts/lookup/KEY/ID/data, returns that contact's data rows;
            // the caller's selection is ANDed after the contact id, and its arguments follow the
            // id to line up with their placeholders.
            String where = "contact_id = ?" + (selection == null ? "" : " AND " + selection);
            List<String> args = new ArrayList<String>(Collections.singletonList(path.get(3)));
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
            return db.query("data", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        }
    }
}
