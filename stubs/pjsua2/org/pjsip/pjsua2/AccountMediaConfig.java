// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private pjmedia_srtp_use srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED;

    public void setSrtpUse(pjmedia_srtp_use value) {
        srtpUse = value;
    }
}
