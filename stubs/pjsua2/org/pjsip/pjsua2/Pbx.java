// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
// This class is the stand-in's view of the company's PBX: the directory in stubs/pbx-directory.tsv (path from
// the system property pbx.directory), SIP URI parts, and answers that come back from the network later.
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Pbx {

    static final class Person {
        String realm, first, last, extension, presence;
        final Map<String, String> devices = new HashMap<String, String>();
    }

    private static Set<String> realms;
    private static List<Person> people;

    private Pbx() {
    }

    private static void load() {
        if (people != null) return;
        String path = System.getProperty("pbx.directory", "stubs/pbx-directory.tsv");
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the PBX directory " + path, e);
        }
        realms = new HashSet<String>();
        people = new ArrayList<Person>();
        for (String line : lines) {
            String[] f = line.split("\t");
            if (f[0].equals("company")) {
                realms.add(f[2]);
            } else if (f[0].equals("person")) {
                Person p = new Person();
                p.realm = f[1];
                p.first = f[3];
                p.last = f[4];
                p.extension = f[5];
                p.presence = f[6];
                for (String device : f[7].split(",")) {
                    String[] d = device.split(":", 2);
                    p.devices.put(d[0], d[1]);
                }
                realms.add(p.realm);
                people.add(p);
            }
        }
    }

    static boolean hasRealm(String realm) {
        load();
        return realms.contains(realm);
    }

    /** The person at that realm whose extension or device SIP user name is user, or null. */
    static Person person(String realm, String user) {
        load();
        for (Person p : people) {
            if (p.realm.equals(realm) && (p.extension.equals(user) || p.devices.containsKey(user))) return p;
        }
        return null;
    }

    static boolean deviceLogin(String realm, String user, String password) {
        Person p = person(realm, user);
        return p != null && password.equals(p.devices.get(user));
    }

    /** Sets the presence of every person whose extension or device is user; returns them. */
    static List<Person> setPresence(String user, String presence) {
        load();
        List<Person> changed = new ArrayList<Person>();
        for (Person p : people) {
            if (p.extension.equals(user) || p.devices.containsKey(user)) {
                p.presence = presence;
                changed.add(p);
            }
        }
        return changed;
    }

    static PresenceStatus presenceOf(Person p) {
        if (p == null) {
            return new PresenceStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN, "Unknown");
        } else if (p.presence.equals("offline")) {
            return new PresenceStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE, "Offline");
        }
        return new PresenceStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE, p.presence.equals("busy") ? "Busy" : "Online");
    }

    /** Reloads the directory on next use, which drops presence changes. */
    static void forget() {
        people = null;
        realms = null;
    }

    /** "sip:1001@acme" or "\"Name\" <sip:1001@acme;transport=udp>" gives 1001; "" when there is no user part. */
    static String user(String uri) {
        String s = address(uri);
        int at = s.indexOf('@');
        return at < 0 ? "" : s.substring(0, at);
    }

    /** The host part: "sip:1001@acme" and "sip:acme" give acme. */
    static String host(String uri) {
        String s = address(uri);
        return s.substring(s.indexOf('@') + 1);
    }

    private static String address(String uri) {
        int start = uri.indexOf("sip:");
        String s = start < 0 ? uri : uri.substring(start + 4);
        for (char c : new char[] {'>', ';'}) {
            if (s.indexOf(c) >= 0) s = s.substring(0, s.indexOf(c));
        }
        return s;
    }

    /** The remote URI the app sees for number at realm: a name-addr, with the person's name when the directory has one. */
    static String remoteUri(String number, String realm) {
        Person p = person(realm, number);
        String uri = "<sip:" + number + "@" + realm + ">";
        return p == null ? uri : "\"" + p.first + " " + p.last + "\" " + uri;
    }

    /** Runs r later on the calling thread's looper, as an answer from the network would arrive. */
    static void later(Runnable r) {
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(r);
    }
}
