/*
 * A serializable contact record with id, names, phones as string maps, a device list and a
 * last-updated value; the chat and buddy models extend it.
 */
package com.dradalix.pbx.ui.util.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Contact implements Serializable {
    public String id;
    public String firstName;
    public String lastName;
    public ArrayList<HashMap<String,String>> phones;
    public ArrayList<String> devices;
    public Long lastUpdated;
}
