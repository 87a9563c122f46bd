// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
// Presence comes from the PBX directory; FarEnd.setPresence changes it and notifies the subscribed buddies.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class Buddy {
    static final List<Buddy> live = new ArrayList<Buddy>();

    private Account acc;
    private String uri = "";
    private boolean valid = false;
    private boolean subscribed = false;
    private PresenceStatus pres = Pbx.presenceOf(null);

    public void create(Account acc, BuddyConfig cfg) throws Exception {
        if (!acc.isValid()) throw new Exception("PJ_EINVAL: the account is not valid");
        this.acc = acc;
        uri = cfg.getUri();
        valid = true;
        live.add(this);
    }

    public void subscribePresence(boolean subscribe) throws Exception {
        checkValid();
        subscribed = subscribe;
        update();
    }

    /** Reads the presence again (unknown when not subscribed) and fires onBuddyState. */
    void update() {
        pres = Pbx.presenceOf(subscribed ? watched() : null);
        onBuddyState();
    }

    Pbx.Person watched() {
        return Pbx.person(Pbx.host(uri), Pbx.user(uri));
    }

    boolean isSubscribed() {
        return subscribed;
    }

    public BuddyInfo getInfo() throws Exception {
        checkValid();
        return new BuddyInfo(uri, new PresenceStatus(pres.getStatus(), pres.getStatusText()));
    }

    /** The far end records the message; a user the PBX does not know gets nothing and this throws. */
    public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
        checkValid();
        if (watched() == null) throw new Exception("Not Found: " + uri);
        FarEnd.received(Pbx.user(uri), prm.getContent());
    }

    public void delete() {
        valid = false;
        live.remove(this);
    }

    private void checkValid() throws Exception {
        if (!valid) throw new Exception("PJ_EINVAL: the buddy is not valid");
    }

    public void onBuddyState() {
    }

    static void deleteAll(Account acc) {
        for (Buddy b : new ArrayList<Buddy>(live)) {
            if (b.acc == acc) b.delete();
        }
    }
}
