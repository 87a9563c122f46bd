// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class PresenceStatus {
    private pjsua_buddy_status status = pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN;
    private String statusText = "";

    public PresenceStatus() {
    }

    PresenceStatus(pjsua_buddy_status status, String statusText) {
        this.status = status;
        this.statusText = statusText;
    }

    public void setStatus(pjsua_buddy_status value) {
        status = value;
    }

    public pjsua_buddy_status getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }
}
