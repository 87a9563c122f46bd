package com.dradalix.pbx.ui.util.Model;

import com.dradalix.pbx.util.MyBuddy;

import java.util.ArrayList;

/**
 * A contact with its buddies; buddyList is null until assigned.
 */
public class BuddyContact extends Contact {
    public ArrayList<MyBuddy> buddyList;
}
