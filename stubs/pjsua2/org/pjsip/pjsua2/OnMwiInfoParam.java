// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class OnMwiInfoParam {
    private final SipRxData rdata;

    OnMwiInfoParam(SipRxData rdata) {
        this.rdata = rdata;
    }

    public SipRxData getRdata() {
        return rdata;
    }
}
