/*
 * Maintains the CompanyContacts table and, through DeviceIdsDBClass, each contact's device and
 * extension rows. A contact is saved by replacing any existing row with the same id while keeping
 * its update_time. Contacts are listed only for the domain that ActivityHelper.getDomain()
 * currently returns, each with its devices and phones loaded. setUpdateTime is how other tables,
 * such as chat messages, record a contact's latest activity.
 */
package com.dradalix.pbx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.Model.Contact;

import java.util.ArrayList;

public class CompanyContactsDBClass extends DatabaseHandler {
    private static final String TAG = CompanyContactsDBClass.class.getSimpleName();
    SQLiteDatabase db;
    Context context;
    public CompanyContactsDBClass(Context context) {
        super(context);
        this.context = context;
    }
    public void openDB() {
        try {
            db = getWritableDatabase();
        }
        catch (SQLException mSQLException) {
            Log.e(TAG, mSQLException.getLocalizedMessage());
        }
    }
    /**
     * Upsert by delete and insert: the old update_time is read first so replacing a contact keeps
     * its last-activity time, and old device rows are deleted so ids dropped from the contact
     * disappear. A new contact starts with update_time 0, and the row is tagged with the current
     * domain.
     */
    public void addCompanyContact(Contact contact){
        String domain = ActivityHelper.getDomain();
        Long update_time = 0L;
        openDB();
        // fetching if a contact exists for update_time
        String query = "SELECT * FROM " + COMPANY_CONTACTS+" WHERE "+CKEY_ID+" = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(contact.id)});
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            update_time = cursor.getLong(cursor.getColumnIndex(CKEY_UPDATE_TIME));
            // There is already an existing contact about to be updated
            // Cleaning out old device ids. for which the contact id was used
            db.delete(COMPANY_CONTACTS,CKEY_ID+ " = ? ",new String[]{contact.id});
            db.delete(DEVICE_IDS,DKEY_CONTACT_ID+ " = ? ",new String[]{contact.id});
        }
        cursor.close();

//      insert the contact in table
        ContentValues contentValues = new ContentValues();
        contentValues.put(CKEY_ID,contact.id);
        // Stores one combined name: first "Ann" and last "Lee" give "Ann Lee"; an empty last name
        // gives just "Ann".
        contentValues.put(CKEY_NAME,contact.firstName+(contact.lastName.isEmpty()?"":" "+contact.lastName));
        contentValues.put(CKEY_UPDATE_TIME,update_time);
        contentValues.put(CKEY_DOMAIN_ID,domain);
        db.insert(COMPANY_CONTACTS,null,contentValues);
//      insert devices numbers in table
        new DeviceIdsDBClass(context).saveDeviceIdsInContact(contact);
    }

    /**
     * Reads only contacts of the current domain; the stored combined name goes into firstName and
     * lastName is not set.
     */
    public ArrayList<Contact> getAllContacts(){
        String domain = ActivityHelper.getDomain();
        ArrayList<Contact> contacts = new ArrayList<>();
        db = getReadableDatabase();
        String query = "SELECT * FROM " + COMPANY_CONTACTS+" WHERE "+CKEY_DOMAIN_ID+" = ?";
        DeviceIdsDBClass deviceIdsDBClass = new DeviceIdsDBClass(this.context);
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(domain)});
        if (cursor.moveToFirst()) {
            do {
                Contact contact = new Contact();
                contact.id = cursor.getString(cursor.getColumnIndex(CKEY_ID));
                contact.firstName = cursor.getString(cursor.getColumnIndex(CKEY_NAME));
                contact.lastUpdated = cursor.getLong(cursor.getColumnIndex(CKEY_UPDATE_TIME));
                // Fills phones and devices from DeviceIDS; the returned object is this same
                // contact.
                Contact contactWithIds = deviceIdsDBClass.fetchDeviceIdsForContact(contact);
                contacts.add(contactWithIds);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contacts;
    }
    /**
     * Updates the row with this id; if no contact has the id, nothing changes.
     */
    public void setUpdateTime(String id,long date){
        openDB();
        ContentValues data=new ContentValues();
        data.put(CKEY_UPDATE_TIME,date);
        db.update(COMPANY_CONTACTS,data,CKEY_ID +" = ?",
                new String[]{id});
    }





}
