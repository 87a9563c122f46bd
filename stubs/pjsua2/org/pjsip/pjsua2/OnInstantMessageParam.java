// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
    private final String fromUri;
    private final String msgBody;

    OnInstantMessageParam(String fromUri, String msgBody) {
        this.fromUri = fromUri;
        this.msgBody = msgBody;
    }

    public String getFromUri() {
        return fromUri;
    }

    public String getMsgBody() {
        return msgBody;
    }
}
