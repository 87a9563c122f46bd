/*
 * One chat message tied to a contact id, with a timestamp and remote and read flags.
 */
package com.dradalix.pbx.ui.util.Model;

public class ChatMessage {
    public String contactId;
    public String message;
    public Long date;
    public Boolean isRemote;
    public Boolean isRead;
}
