/*
 * Stores the phone extensions and device ids of each company contact in the DeviceIDS table, where
 * a type column of "extension" or "device" tells the two apart. Contacts are written by
 * saveDeviceIdsInContact and read back by fetchDeviceIdsForContact, which CompanyContactsDBClass
 * calls when saving and listing. Two lookups by id map an extension or device back to its contact
 * id, or to the contact's name within the current domain; both return "" when nothing matches.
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
import java.util.HashMap;

public class DeviceIdsDBClass extends DatabaseHandler {
    private static final String TAG = DeviceIdsDBClass.class.getSimpleName();
    SQLiteDatabase db;
    Context context;
    public DeviceIdsDBClass(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Logs a SQLException instead of rethrowing it, leaving db unchanged.
     */
    public void openDB() throws SQLException {
        try {
            db = getWritableDatabase();
        }
        catch (SQLException mSQLException) {
            Log.e(TAG, mSQLException.getLocalizedMessage());
        }
    }
    /**
     * Each call appends a row; nothing prevents duplicates of the same id, contact and type.
     */
    public void addDeviceId(String id,String contactId,String type){
        openDB();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DKEY_ID,id);
        contentValues.put(DKEY_CONTACT_ID,contactId);
        contentValues.put(DKEY_TYPE,type);
        db.insert(DEVICE_IDS,null,contentValues);
    }


    /**
     * Devices are stored with type "device" and each phone map's "phoneNumber" value with type
     * "extension"; other map entries such as phoneType are not kept. Existing rows are not removed
     * here; addCompanyContact deletes them before calling this.
     */
    public void saveDeviceIdsInContact(Contact contact){
        for(String device:contact.devices){
            addDeviceId(device,contact.id,"device");
        }
        for(HashMap<String,String> phone:contact.phones){
            addDeviceId(phone.get("phoneNumber"),contact.id,"extension");
        }
    }
    /**
     * Replaces contact.phones and contact.devices with lists rebuilt from the table and returns
     * the same object. Extension rows become maps with phoneNumber set to the stored id and
     * phoneType fixed to "Phone"; a contact with no rows ends up with two empty lists.
     */
    public Contact fetchDeviceIdsForContact(Contact contact){
        db = this.getReadableDatabase();
        // Fetching extensions from data base
        String extensionsQuery = "SELECT * FROM " + DEVICE_IDS+" WHERE "+DKEY_CONTACT_ID+" = ? AND "+DKEY_TYPE+" = 'extension'";
        Cursor extensionsCursor = db.rawQuery(extensionsQuery, new String[]{String.valueOf(contact.id)});
        ArrayList<HashMap<String,String>> phoneExtensions = new ArrayList<>();
        if (extensionsCursor.moveToFirst()) {
            do {
                String id = extensionsCursor.getString(extensionsCursor.getColumnIndex(DKEY_ID));
                HashMap<String,String> phoneHashMap = new HashMap<String,String>();
                phoneHashMap.put("phoneNumber",id);
                phoneHashMap.put("phoneType","Phone");
                phoneExtensions.add(phoneHashMap);
            } while (extensionsCursor.moveToNext());
        }
        extensionsCursor.close();
        contact.phones = phoneExtensions;
        // Fetching devices from data base
        String devicesQuery = "SELECT * FROM " + DEVICE_IDS+" WHERE "+DKEY_CONTACT_ID+" = ? AND "+DKEY_TYPE+" = 'device'";
        Cursor devicesCursor = db.rawQuery(devicesQuery, new String[]{String.valueOf(contact.id)});
        ArrayList<String> devices = new ArrayList<>();
        if (devicesCursor.moveToFirst()) {
            do {
                String id = devicesCursor.getString(devicesCursor.getColumnIndex(DKEY_ID));
                devices.add(id);
            } while (devicesCursor.moveToNext());
        }
        devicesCursor.close();
        contact.devices = devices;

        return contact;
    }



    /**
     * Returns the contact id of the first row with this id, regardless of type or domain, or "" if
     * there is none.
     */
    public String getContactIdOfPhone(String id){
        openDB();
        String query = "SELECT "+DKEY_CONTACT_ID+" FROM "+DEVICE_IDS+" WHERE "+DKEY_ID+" = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        String contactId = "";
        if (cursor.moveToFirst()) {
            contactId = cursor.getString(cursor.getColumnIndex(DKEY_CONTACT_ID));
        }
        cursor.close();
        return contactId;
    }
    /**
     * Joins DeviceIDS to CompanyContacts on the contact id, so a name is found only if the device
     * or extension belongs to a contact in the current domain; extension "101" owned by a contact
     * in another domain yields "".
     */
    public String getContactName(String id){
        String domain = ActivityHelper.getDomain();
        openDB();
        String query = "SELECT "+COMPANY_CONTACTS+"."+ CKEY_NAME+" FROM "+DEVICE_IDS+","+COMPANY_CONTACTS+" WHERE "+ COMPANY_CONTACTS +"."+CKEY_ID+ "="+DEVICE_IDS+"."+DKEY_CONTACT_ID+" AND "+DEVICE_IDS+"."+DKEY_ID+"=? AND "+COMPANY_CONTACTS+"."+CKEY_DOMAIN_ID+" = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id), String.valueOf(domain)});
        String name = "";
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(CKEY_NAME));
        }
        cursor.close();
        return name;
    }
}
