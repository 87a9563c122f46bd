/*
 * Holds a contact together with its list of pjsua2 Buddy objects.
 */
package com.dradalix.pbx.ui.util.Model;

import org.pjsip.pjsua2.Buddy;

import java.util.ArrayList;

public class BuddyContact extends Contact {
    public ArrayList<Buddy> buddyList;
}
