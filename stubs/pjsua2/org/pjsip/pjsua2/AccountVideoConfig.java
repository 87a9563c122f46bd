// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    private boolean autoTransmitOutgoing;
    private boolean autoShowIncoming;

    public void setAutoTransmitOutgoing(boolean value) {
        autoTransmitOutgoing = value;
    }

    public void setAutoShowIncoming(boolean value) {
        autoShowIncoming = value;
    }
}
