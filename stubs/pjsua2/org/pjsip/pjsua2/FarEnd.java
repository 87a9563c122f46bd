// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
// FarEnd is not in the real library: it plays the far end (the PBX and the people on it) for a run or a test.
// Its actions fire the app's callbacks at once, on the thread that calls it.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FarEnd {
    private static final Map<String, List<String>> messages = new HashMap<String, List<String>>();

    private FarEnd() {
    }

    /** Calls the registered app account from fromNumber; returns the call id. */
    public static int callApp(String fromNumber) {
        return Call.ring(app(), fromNumber);
    }

    /** Answers the app's outgoing call: CONFIRMED with active audio. */
    public static void answer(int callId) {
        Call.find(callId).farAnswer();
    }

    /** Hangs up: a call not yet answered counts as given up (incoming) or declined (outgoing). */
    public static void hangup(int callId) {
        Call.find(callId).farHangup();
    }

    public static void sendMessage(String fromNumber, String text) {
        Account acc = app();
        acc.onInstantMessage(new OnInstantMessageParam("<sip:" + fromNumber + "@" + acc.realm() + ">", text));
    }

    /** The PBX tells the registered app account that a voicemail is waiting. */
    public static void sendMessageWaiting() {
        Account acc = app();
        String uri = "sip:" + acc.regUser() + "@" + acc.realm();
        acc.onMwiInfo(new OnMwiInfoParam(new SipRxData("NOTIFY " + uri + " SIP/2.0\r\n"
                + "To: <" + uri + ">\r\n"
                + "Event: message-summary\r\n"
                + "Content-Type: application/simple-message-summary\r\n"
                + "\r\n"
                + "Messages-Waiting: yes\r\n"
                + "Message-Account: sip:*98@" + acc.realm() + "\r\n")));
    }

    /** presence is online, busy or offline; the app's buddies watching that person are notified. */
    public static void setPresence(String userOrExtension, String presence) {
        if (!presence.matches("online|busy|offline")) throw new IllegalArgumentException("Presence " + presence);
        List<Pbx.Person> changed = Pbx.setPresence(userOrExtension, presence);
        if (changed.isEmpty()) throw new IllegalArgumentException("Not in the PBX directory: " + userOrExtension);
        for (Buddy buddy : new ArrayList<Buddy>(Buddy.live)) {
            if (buddy.isSubscribed() && changed.contains(buddy.watched())) buddy.update();
        }
    }

    /** The messages the app sent to user (the user part of the buddy's URI), oldest first. */
    public static List<String> messagesTo(String user) {
        List<String> list = messages.get(user);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    public static String dtmfReceived(int callId) {
        return Call.find(callId).dtmf.toString();
    }

    /** True when the app's microphone transmits into the call and the call is active: not muted, not held. */
    public static boolean hearsApp(int callId) {
        return Call.find(callId).hearsApp();
    }

    public static boolean isRegistered(String sipUserName) {
        for (Account acc : Account.live) {
            if (sipUserName.equals(acc.regUser())) return true;
        }
        return false;
    }

    /**
     * Forgets all stand-in state: calls end and accounts and buddies go, with no callbacks (objects the app
     * still holds are no longer valid), presence changes and recorded messages are dropped.
     */
    public static void reset() {
        Call.endAll();
        Call.calls.clear();
        for (Account acc : new ArrayList<Account>(Account.live)) {
            acc.delete();
        }
        for (Buddy buddy : new ArrayList<Buddy>(Buddy.live)) {
            buddy.delete();
        }
        AudioMedia.links.clear();
        messages.clear();
        Pbx.forget();
    }

    static void received(String user, String text) {
        List<String> list = messages.get(user);
        if (list == null) {
            list = new ArrayList<String>();
            messages.put(user, list);
        }
        list.add(text);
    }

    private static Account app() {
        Account acc = Account.registered();
        if (acc == null) throw new IllegalStateException("No app account is registered");
        return acc;
    }
}
