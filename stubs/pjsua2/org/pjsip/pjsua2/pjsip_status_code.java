// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_RINGING(180, "Ringing"),
    PJSIP_SC_OK(200, "OK"),
    PJSIP_SC_UNAUTHORIZED(401, "Unauthorized"),
    PJSIP_SC_FORBIDDEN(403, "Forbidden"),
    PJSIP_SC_NOT_FOUND(404, "Not Found"),
    PJSIP_SC_REQUEST_TERMINATED(487, "Request Terminated"),
    PJSIP_SC_BAD_GATEWAY(502, "Bad Gateway"),
    PJSIP_SC_DECLINE(603, "Decline");

    private final int swigValue;
    // The standard reason phrase of the code.
    final String text;

    pjsip_status_code(int swigValue, String text) {
        this.swigValue = swigValue;
        this.text = text;
    }

    public final int swigValue() {
        return swigValue;
    }
}
