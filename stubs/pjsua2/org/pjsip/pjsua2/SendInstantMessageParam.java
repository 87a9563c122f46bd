// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class SendInstantMessageParam {
    private String content = "";

    public void setContent(String value) {
        content = value;
    }

    String getContent() {
        return content;
    }
}
