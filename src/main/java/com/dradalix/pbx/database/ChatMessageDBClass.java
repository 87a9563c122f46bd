/*
 * Stores and reads chat messages in the ChatMessages table, grouped by contact id. Saving a
 * message first stamps the contact's CompanyContacts row with the message date, then inserts the
 * message. Reads return a contact's messages oldest first, a single message by contact and date,
 * and an unread count, and one call marks a contact's messages read. Each method opens the
 * writable database itself through openDB, so no setup call is needed first.
 */
package com.dradalix.pbx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dradalix.pbx.ui.util.Model.ChatMessage;

import java.util.ArrayList;

public class ChatMessageDBClass extends DatabaseHandler{
    private static final String TAG = ChatMessageDBClass.class.getSimpleName();
    SQLiteDatabase db;
    Context context;
    public ChatMessageDBClass(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Stores the helper's writable database in db; on SQLException it only logs, leaving db as it
     * was.
     */
    public void openDB() {
        try {
            db = getWritableDatabase();
        }
        catch (SQLException mSQLException) {
            Log.e(TAG, mSQLException.getLocalizedMessage());
        }
    }
    public void saveChatMessage(ChatMessage chatMessage){
        openDB();
        // Save Last Updated time for contact
        CompanyContactsDBClass companyContactsDBClass = new CompanyContactsDBClass(this.context);
        // The contact's update_time becomes this message's date, so it follows the most recently
        // saved message; this runs even if the insert below fails.
        companyContactsDBClass.setUpdateTime(chatMessage.contactId, chatMessage.date);
        // Save Chat Message
        ContentValues contentValues = new ContentValues();
        contentValues.put(CMKEY_DATE, chatMessage.date);
        contentValues.put(CMKEY_MESSAGE, chatMessage.message);
        contentValues.put(CMKEY_IS_READ, chatMessage.isRead);
        contentValues.put(CMKEY_IS_REMOTE, chatMessage.isRemote);
        contentValues.put(CMKEY_CONTACT_ID, chatMessage.contactId);
        // date is the table's primary key, so a second message with the same millisecond date is
        // not inserted; SQLiteDatabase.insert reports this by returning -1 rather than throwing.
        db.insert(CHAT_MESSAGES,null,contentValues);
    }

    public ArrayList<ChatMessage> getAllMessagesOf(String contactId){
        openDB();
        ArrayList<ChatMessage> chatMessages = new ArrayList<>();
        // Ascending date order gives the conversation oldest first; an unknown contact yields an
        // empty list.
        String query = "SELECT * FROM " + CHAT_MESSAGES+" WHERE "+CMKEY_CONTACT_ID+" = ? ORDER BY "+CMKEY_DATE+" ASC";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(contactId)});
        if (cursor.moveToFirst()) {
            do {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.contactId = contactId;
                chatMessage.date = cursor.getLong(cursor.getColumnIndex(CMKEY_DATE));
                // Flags are stored as integers; only 1 reads back as true.
                chatMessage.isRead = cursor.getInt(cursor.getColumnIndex(CMKEY_IS_READ)) == 1;
                chatMessage.isRemote = cursor.getInt(cursor.getColumnIndex(CMKEY_IS_REMOTE)) == 1;
                chatMessage.message = cursor.getString(cursor.getColumnIndex(CMKEY_MESSAGE));
                chatMessages.add(chatMessage);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return chatMessages;
    }

    /**
     * With no match it returns a fresh ChatMessage with unset fields, not null.
     */
    public ChatMessage getMessageOf(String contactId, Long date ){
        openDB();
        ChatMessage chatMessage = new ChatMessage();
        String query = "SELECT * FROM " + CHAT_MESSAGES+" WHERE "+CMKEY_CONTACT_ID+" = ? AND "+CMKEY_DATE+" = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(contactId), String.valueOf(date)});
        if (cursor.moveToFirst()) {
            chatMessage.contactId = contactId;
            chatMessage.date = cursor.getLong(cursor.getColumnIndex(CMKEY_DATE));
            chatMessage.isRead = cursor.getInt(cursor.getColumnIndex(CMKEY_IS_READ)) == 1;
            chatMessage.isRemote = cursor.getInt(cursor.getColumnIndex(CMKEY_IS_REMOTE)) == 1;
            chatMessage.message = cursor.getString(cursor.getColumnIndex(CMKEY_MESSAGE));
        }
        cursor.close();
        return chatMessage;
    }

    public int getUnreadCountForContact(String contactId) {
        openDB();
        // Counts this contact's rows whose is_read is 0; whole rows are fetched but only
        // cursor.getCount() is used.
        String query = "SELECT * FROM " + CHAT_MESSAGES+" WHERE "+CMKEY_CONTACT_ID+" = ? AND "+CMKEY_IS_READ  + " = '0'";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(contactId)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    /**
     * Marks every message of the contact as read; the boolean true is stored as 1, so
     * getUnreadCountForContact then returns 0 for that contact.
     */
    public void updateUnreadCountForContact(String contactId) {
        openDB();
        ContentValues data = new ContentValues();
        data.put(CMKEY_IS_READ, true);
        db.update(CHAT_MESSAGES, data, CMKEY_CONTACT_ID + " = ?",
                new String[]{contactId});
    }

}
