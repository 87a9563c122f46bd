// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class BuddyInfo {
    private final String uri;
    private final PresenceStatus presStatus;

    BuddyInfo(String uri, PresenceStatus presStatus) {
        this.uri = uri;
        this.presStatus = presStatus;
    }

    public String getUri() {
        return uri;
    }

    public PresenceStatus getPresStatus() {
        return presStatus;
    }
}
