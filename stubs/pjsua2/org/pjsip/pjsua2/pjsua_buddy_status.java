// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public enum pjsua_buddy_status {
    PJSUA_BUDDY_STATUS_UNKNOWN(0),
    PJSUA_BUDDY_STATUS_ONLINE(1),
    PJSUA_BUDDY_STATUS_OFFLINE(2);

    private final int swigValue;

    pjsua_buddy_status(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
