/*
 * A minimal contact that holds only an id, a display name and one number as strings.
 */
package com.dradalix.pbx.ui.util.Model;

public class SimpleContact {
    public String id;
    public String name;
    public String number;
}
