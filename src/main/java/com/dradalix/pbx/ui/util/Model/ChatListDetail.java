/*
 * A contact entry for a chat list, with its message text and unread count.
 */
package com.dradalix.pbx.ui.util.Model;

public class ChatListDetail extends Contact {
    public String message;
    public Integer unReadCount;
}
