// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class BuddyConfig {
    private String uri = "";

    public void setUri(String value) {
        uri = value;
    }

    public String getUri() {
        return uri;
    }
}
