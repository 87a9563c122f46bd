// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;
    private final CallSetting opt = new CallSetting();

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(pjsip_status_code value) {
        statusCode = value;
    }

    public pjsip_status_code getStatusCode() {
        return statusCode;
    }

    public CallSetting getOpt() {
        return opt;
    }
}
