// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private boolean iceEnabled;

    public void setIceEnabled(boolean value) {
        iceEnabled = value;
    }
}
