// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
    private StringVector proxies = new StringVector();
    private String contactParams = "";

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }

    public StringVector getProxies() {
        return proxies;
    }

    public void setProxies(StringVector value) {
        proxies = value;
    }

    public void setContactParams(String value) {
        contactParams = value;
    }
}
