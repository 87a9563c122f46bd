// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class AccountInfo {
    private final boolean regIsActive;

    AccountInfo(boolean regIsActive) {
        this.regIsActive = regIsActive;
    }

    public boolean getRegIsActive() {
        return regIsActive;
    }
}
